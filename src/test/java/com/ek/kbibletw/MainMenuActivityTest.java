/*
 * Starts MainMenuActivity and checks what startup leaves behind: bible.db at the app's database
 * path, holding the bible_play_his table and an object named bph01. The book list shows one row
 * per book in the test database, with testament, number and name. A second test checks that the
 * toolbar's exit item finishes the activity.
 */
package com.ek.kbibletw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.selvera.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    @Test
    public void startCopiesOpensTheBibleAndListsItsBooks() {
        MainMenuActivity activity = Robolectric.setupActivity(MainMenuActivity.class);

        assertTrue(activity.getDatabasePath("bible.db").exists());
        // sqlite_master lists tables and indexes alike, so a count of 1 means that object exists
        // in the opened database.
        assertEquals(1, DatabaseUtils.longForQuery(AppGlobals.database,
                "select count(*) from sqlite_master where name = ?", new String[]{"bible_play_his"}));
        assertEquals(1, DatabaseUtils.longForQuery(AppGlobals.database,
                "select count(*) from sqlite_master where name = ?", new String[]{"bph01"}));
        ListView list = activity.findViewById(R.id.lvMainMenu);
        // The leading spaces belong to the displayed text; the test database holds these three
        // books.
        String[] books = {"   舊約 1 - 創世記", "   舊約 19 - 詩篇", "   新約 43 - 約翰福音"};
        assertEquals(books.length, list.getAdapter().getCount());
        for (int i = 0; i < books.length; i++) {
            TextView passus = list.getAdapter().getView(i, null, list).findViewById(R.id.txtDbMenuPassus);
            assertEquals(books[i], passus.getText().toString());
        }
    }

    @Test
    public void theMenusExitClosesTheBookList() {
        MainMenuActivity activity = Robolectric.setupActivity(MainMenuActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.main_menu_toolbar);
        // performIdentifierAction returns true only when the exit item is handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_exit, 0));
        assertTrue(activity.isFinishing());
    }
}
