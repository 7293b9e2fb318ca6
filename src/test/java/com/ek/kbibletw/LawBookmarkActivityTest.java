/*
 * Drives LawBookmarkActivity under Robolectric, opened in @Before from the menu of Genesis's first
 * verse screen. The tests cover the default list made on first opening, filtering by search text,
 * and ticks written to law_book.bookmark. They also cover select and unselect all behind a
 * confirmation, adding, renaming and deleting lists with each refusal message, and back and exit
 * returning to LawDetailActivity. Helpers rebuild row views from the adapter, count rows in
 * AppGlobals.database and confirm the latest dialog.
 */
package com.ek.kbibletw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.selvera.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class LawBookmarkActivityTest {
    private LawBookmarkActivity activity;

    /** Opens the lists of Genesis from its verse screen's menu. */
    @Before
    public void openFromTheVerseScreen() {
        // Book 0 and chapter 0 are Genesis chapter 1 in the book and chapter lists.
        activity = open(Screens.openChapter(0, 0).get());
    }

    private static LawBookmarkActivity open(LawDetailActivity detail) {
        Toolbar toolbar = detail.findViewById(R.id.law_detail_toolbar);
        // performIdentifierAction returns true only when the item is handled. Screens.started then
        // asserts that the started intent names LawBookmarkActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_edit_faves, 0));
        return Screens.started(detail, LawBookmarkActivity.class).get();
    }

    private ListView rows() {
        return activity.findViewById(R.id.lvLawdetail);
    }

    private CheckBox tick(int position) {
        // The row is built fresh with no recycled view, so it reflects the adapter's current data.
        // A click on its checkbox runs the row's own listener, as a tap on screen would.
        return rows().getAdapter().getView(position, null, rows()).findViewById(R.id.chkLawDetail_Bookmark);
    }

    private String listName() {
        return ((TextView) activity.findViewById(R.id.txtLawBookmarkFavesSelected)).getText().toString();
    }

    private static long count(String sql) {
        // longForQuery returns the first column of the first row, here a count.
        return DatabaseUtils.longForQuery(AppGlobals.database, sql, null);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast relies on the activity using AppCompat's
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work that the button queued finish before the next
        // assertion.
        Screens.idle();
    }

    /** Picks a menu item, types the name into its dialog and confirms it. */
    private void enterName(int menuItem, String name) {
        shadowOf(activity).clickMenuItem(menuItem);
        Screens.idle();
        ((EditText) dialog().findViewById(R.id.dialog_input_text)).setText(name);
        ok();
    }

    @Test
    public void theFirstOpeningMakesADefaultListOfTheBooksVersesAllTicked() {
        // The default list's name ends in "_最愛", and exactly one bookmark_name row exists for
        // passus 1.
        assertTrue(listName().endsWith("_最愛"));
        assertEquals(1, count("select count(*) from bookmark_name where PASSUS_NO = 1"));
        // Six rows, one for each Genesis verse in the test database, all ticked on first opening.
        assertEquals(6, rows().getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            assertTrue(tick(i).isChecked());
        }
        TextView content = rows().getAdapter().getView(2, null, rows()).findViewById(R.id.txtDbLawDetailRow_Content_Text);
        assertEquals("神說：「要有光」，就有了光。", content.getText().toString());
    }

    @Test
    public void searchNarrowsTheRows() {
        ((EditText) activity.findViewById(R.id.txtLawBookmarkSearch)).setText("安息");
        // Only two of the six verses contain "安息".
        assertEquals(2, rows().getAdapter().getCount());
    }

    @Test
    public void tickingAndUntickingARowChangesItsMark() {
        tick(1).performClick();
        // Unticking row 1 leaves 5 of the 6 law_book rows with bookmark = 1, and ticking it again
        // restores 6.
        assertEquals(5, count("select count(*) from law_book where bookmark = 1"));
        assertTrue(!tick(1).isChecked());
        tick(1).performClick();
        assertEquals(6, count("select count(*) from law_book where bookmark = 1"));
    }

    @Test
    public void selectAllAndUnselectAllMarkEveryRowOfTheList() {
        activity.findViewById(R.id.btnLawBookmarkUnSelectAll).performClick();
        // Unselect all asks for confirmation first, so nothing changes until ok() presses the
        // positive button.
        ok();
        assertTrue(!tick(0).isChecked());
        assertEquals(0, count("select count(*) from law_book where bookmark = 1"));
        activity.findViewById(R.id.btnLawBookmarkSelectAll).performClick();
        ok();
        assertEquals(6, count("select count(*) from law_book where bookmark = 1"));
    }

    @Test
    public void anAddedListCanBeChosenAndShowsItsOwnMarks() {
        enterName(R.id.law_bookmark_action_append_bookmark, "晨讀");
        // The success message ends with the new list's name.
        assertEquals("新增完成...晨讀", message());
        tick(0).performClick();

        activity.findViewById(R.id.btnLawBookmarkFavesSelected).performClick();
        Screens.idle();
        ListView choices = dialog().getListView();
        // The chooser offers both lists, with the added one at index 1.
        assertEquals(2, choices.getAdapter().getCount());
        shadowOf(choices).performItemClick(1);
        Screens.idle();
        assertEquals("晨讀", listName());
        assertTrue(tick(0).isChecked());
    }

    @Test
    public void addingRefusesAnEmptyNameAndOneAlreadyUsed() {
        enterName(R.id.law_bookmark_action_append_bookmark, "");
        // An empty name is refused, and so is the current list's own name; afterwards
        // bookmark_name still holds only the default list.
        assertEquals("新增失敗，不可以是空白...", message());
        enterName(R.id.law_bookmark_action_append_bookmark, listName());
        assertEquals("相同的選單名稱已經存在...", message());
        assertEquals(1, count("select count(*) from bookmark_name"));
    }

    @Test
    public void renamingChangesTheNameAndRefusesAnEmptyOrUsedOne() {
        enterName(R.id.law_bookmark_action_append_bookmark, "晨讀");
        enterName(R.id.law_bookmark_action_edit_bookmark_name, "");
        // Renaming refuses an empty name and a name that already exists, here the list just added,
        // each with its own message.
        assertEquals("請輸入要修改的名稱 。。。", message());
        enterName(R.id.law_bookmark_action_edit_bookmark_name, "晨讀");
        assertEquals("相同的選單名稱已經存在。。。。。。", message());

        enterName(R.id.law_bookmark_action_edit_bookmark_name, "晚讀");
        assertEquals("晚讀", listName());
        // After the rename, exactly one bookmark_name row carries the new name.
        assertEquals(1, count("select count(*) from bookmark_name where bookmark_name = '晚讀'"));
    }

    @Test
    public void deletingKeepsTheLastList() {
        shadowOf(activity).clickMenuItem(R.id.law_bookmark_action_delete_bookmark);
        // With only one list, delete shows this message instead of asking for confirmation.
        assertEquals("最少要留一個選單，無法全部刪除.。。。", message());

        enterName(R.id.law_bookmark_action_append_bookmark, "晨讀");
        String first = listName();
        shadowOf(activity).clickMenuItem(R.id.law_bookmark_action_delete_bookmark);
        // With two lists, delete asks first; after confirming, the remaining list 晨讀 becomes
        // current.
        ok();
        assertEquals("晨讀", listName());
        assertEquals(0, count("select count(*) from bookmark_name where bookmark_name = '" + first + "'"));
        // law_book still holds six rows, one list's worth of verses.
        assertEquals(6, count("select count(*) from law_book"));
    }

    @Test
    public void backAndExitReturnToTheVerseScreen() {
        // Back returns true and finishes the screen. Reopening through the verse screen it starts
        // shows that the path works again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        LawBookmarkActivity again = open(Screens.started(activity, LawDetailActivity.class).get());

        Toolbar toolbar = again.findViewById(R.id.law_bookmark_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.law_bookmark_action_exit, 0));
        assertTrue(again.isFinishing());
        // Exit also finishes the screen; started asserts that its intent again names
        // LawDetailActivity.
        Screens.started(again, LawDetailActivity.class);
    }
}
