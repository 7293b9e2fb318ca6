/*
 * Walks from the book list through Genesis's chapter list to the verse screen of its second
 * chapter. It checks the title and the three verses, so the chapter tapped in LawSubActivity is
 * the one that appears.
 */
package com.ek.kbibletw;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LawSubActivityTest {
    @Test
    public void choosingABookAndItsSecondChapterShowsThatChaptersVerses() {
        // Positions count from 0, so chapter 1 here is the book's second chapter.
        LawDetailActivity detail = Screens.openChapter(0, 1).get();

        assertEquals("舊約 創世記 - 第2章", detail.getSupportActionBar().getTitle().toString());
        ListView verses = detail.findViewById(R.id.lvLawdetail);
        assertEquals(3, verses.getAdapter().getCount());
        TextView first = verses.getAdapter().getView(0, null, verses).findViewById(R.id.txtDbLawDetailRow_Content_Text);
        assertEquals("天地萬物都造齊了。", first.getText().toString());
    }
}
