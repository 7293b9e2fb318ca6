/*
 * Lists the chapters of the book picked on the previous screen and opens the verse screen for the
 * tapped one. onCreate reads one row per chapter of AppGlobals.selectedPassusNo from the bible
 * table and fills two parallel lists. It titles the toolbar with the testament and book name, then
 * backs the ListView with the chapter texts. A tap copies the chapter choice into shared
 * AppGlobals fields before starting LawDetailActivity. The back key starts MainMenuActivity rather
 * than returning through the stack.
 */
package com.ek.kbibletw;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.selvera.AppGlobals;

public class LawSubActivity extends AppCompatActivity {

    /**
     * Kept parallel with chapters: index i of both lists comes from the same cursor row, so a list
     * position also picks its chapter number.
     */
    private List chapterNos = new ArrayList();
    private List chapters = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_sub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.law_sub_toolbar);

        String sql = " select chapter_no , chapter , passus from bible " +
                " where passus_no = ? " +
                " group by chapter_no , chapter , passus " +
                " order by chapter_no ";
        // AppGlobals.selectedPassusNo and AppGlobals.database must be set before this activity
        // starts. The group by folds the verse rows into one row per chapter, ordered by
        // chapter_no.
        Cursor cur = AppGlobals.database.rawQuery(sql, new String[]{String.valueOf(AppGlobals.selectedPassusNo)});
        while (cur.moveToNext()) {
            chapterNos.add(cur.getString(0));
            chapters.add(cur.getString(1));
            // Set again for every row, so the last row's passus text stays; if the book has no
            // rows the toolbar keeps the layout's title.
            toolbar.setTitle(AppGlobals.selectedTestament + " " + cur.getString(2));
        }
        cur.close();
        // Installed after the loop, so the bar shows the title already set on the toolbar.
        setSupportActionBar(toolbar);

        ListView listView = (ListView) findViewById(R.id.lvLawSub);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, chapters));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppGlobals.testament = AppGlobals.selectedTestament;
                AppGlobals.passusNo = AppGlobals.selectedPassusNo;
                // The adapter is backed by chapters, whose order matches chapterNos, so position
                // indexes the matching chapter number.
                AppGlobals.chapterNo = chapterNos.get(position).toString();
                // The number of chapters in this book as a string, for example "2" when the query
                // returned two chapter rows.
                AppGlobals.chapterCount = Integer.toString(chapterNos.size());

                startActivity(new Intent(LawSubActivity.this, LawDetailActivity.class));
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here by starting MainMenuActivity and finishing this screen; returning
        // true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(LawSubActivity.this, MainMenuActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
