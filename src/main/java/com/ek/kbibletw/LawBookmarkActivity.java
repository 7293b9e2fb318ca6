/*
 * Lets the user edit named bookmark lists over the laws of the current passus
 * (AppGlobals.passusNo). It shows every law joined with its flag in the selected list, lets the
 * user tick rows one by one or all at once, and adds, deletes, renames or switches lists through
 * dialogs. The rows list, the id label bookmarkIdText and the name label favesSelectedText are the
 * state everything shares: loadLawRows reads the id and the search text to rebuild rows. Every
 * write to law_book or change of selection is followed by loadLawRows and notifyDataSetChanged so
 * LawRowAdapter redraws. Back and the exit menu item both open LawDetailActivity and finish this
 * screen.
 */
package com.ek.kbibletw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.selvera.AppGlobals;

public class LawBookmarkActivity extends AppCompatActivity {

    /**
     * One Map<String, String> per law, keyed by column name, filled only by loadLawRows and read
     * live by LawRowAdapter by position; after each reload the adapter must be told with
     * notifyDataSetChanged or it will draw from the new contents with stale counts.
     */
    private List rows = new ArrayList();
    private ListView lawListView;
    private ImageButton selectAllButton;
    private ImageButton unselectAllButton;
    private ImageButton favesSelectedButton;
    private TextView favesSelectedText;
    private TextView bookmarkIdText;
    private EditText searchField;
    private LawRowAdapter lawAdapter;
    /**
     * Law number and sub-number of the row to tint in getView; a row is highlighted only when both
     * match, so with the initial empty strings no real law row is tinted.
     */
    private String selectedLawNumber = "";
    private String selectedLawNumberSub = "";
    private AdView bannerAdView;

    /**
     * Rebuilds rows from one query: every law_detail row of the current passus, left-joined to the
     * law_book rows that belong to the bookmark id shown in bookmarkIdText. The inner join to
     * bookmark_name yields a null PASSUS_NO for law_book rows of other lists, so those never match
     * the outer ON clause and only the selected list's flags attach. ifnull turns a missing match
     * into '' or 0, so getView can parse bookmark and play_now without meeting null. A list
     * created by showAddBookmarkDialog has one law_book row per law, so each law appears once.
     */
    private void loadLawRows() {
        String sQuery = "";
        sQuery = " SELECT " +
                "  law_detail._id" +
                "  ,law_detail.PASSUS_NO" +
                "  ,law_detail.law_name" +
                "  ,law_detail.chapter_layer_1" +
                "  ,law_detail.chapter_layer_2" +
                "  ,law_detail.chapter_layer_3" +
                "  ,law_detail.law_number" +
                "  ,law_detail.law_number_sub" +
                "  ,law_detail.law_number_text" +
                "  ,law_detail.law_content" +
                "  ,ifnull(bookmark.bookmark_id, '') AS bookmark_id" +
                "  ,ifnull(bookmark.bookmark_name, '') AS bookmark_name" +
                "  ,ifnull(bookmark.bookmark, 0) AS bookmark" +
                "  ,ifnull(bookmark.play_now, 0) AS play_now" +
                "  ,ifnull(law_book_id, 0) AS law_book_id " +

                "  FROM law_detail " +
                " LEFT OUTER JOIN " +
                "(SELECT" +
                "          bookmark_name.bookmark_name" +
                "          ,bookmark_name.bookmark_id" +
                "          ,bookmark_name.PASSUS_NO" +
                "          ,law_book.law_number" +
                "          ,law_book.law_number_sub" +
                "          ,law_book.bookmark" +
                "          ,law_book.play_now" +
                "          ,law_book._id as law_book_id" +
                "          FROM law_book" +
                "          LEFT OUTER JOIN bookmark_name" +
                "         ON bookmark_name.bookmark_id = law_book.bookmark_id" +
                "          AND bookmark_name.bookmark_id = '" + bookmarkIdText.getText() + "'" +
                "          AND law_book.PASSUS_NO = '" + AppGlobals.passusNo + "'" +
                " ) AS bookmark " +
                " ON law_detail.PASSUS_NO = bookmark.PASSUS_NO " +
                " AND law_detail.law_number = bookmark.law_number " +
                " AND law_detail.law_number_sub = bookmark.law_number_sub " +
                " WHERE (law_detail.PASSUS_NO = '" + AppGlobals.passusNo + "' ) ";


        // The search text is bound twice as a parameter; an empty field gives '%%', which matches
        // every non-null content or number text, so clearing the search shows all laws again.
        // Typing "abc" keeps rows whose content or number text contains "abc".
        sQuery += " AND (     law_detail.law_content like '%' || ? || '%'" +
                "         or law_detail.law_number_text like '%' || ? || '%' ) ";


        // Sorting by number then sub-number keeps the list in law order, which the select-all and
        // checkbox updates do not change.
        sQuery = sQuery + " order by law_detail.law_number, law_detail.law_number_sub ";
        Cursor cursor = AppGlobals.database.rawQuery(sQuery,
                new String[]{searchField.getText().toString(), searchField.getText().toString()});
        // With an empty result moveToFirst leaves no current row, so the first getString inside
        // the loop throws, the catch swallows it, the following moveToNext fails and rows is left
        // empty.
        cursor.moveToFirst();

        StringBuffer sbTemp = null;
        rows.clear();
        // Column positions below follow the SELECT list order exactly; adding or moving a column
        // in the query means shifting every index here.
        do {
            try {

                Map<String, String> row = new HashMap<>();

                row.put("_id", cursor.getString(0));
                row.put("PASSUS_NO", cursor.getString(1));
                row.put("law_name", cursor.getString(2));
                row.put("chapter_layer_1", cursor.getString(3));

                row.put("chapter_layer_2", cursor.getString(4));
                row.put("chapter_layer_3", cursor.getString(5));
                row.put("law_number", cursor.getString(6));
                row.put("law_number_sub", cursor.getString(7));
                row.put("law_number_text", cursor.getString(8));

                row.put("law_content", cursor.getString(9));
                row.put("bookmark_id", cursor.getString(10));
                row.put("bookmark_name", cursor.getString(11));

                String strBookmark = cursor.getString(12);
                strBookmark = (strBookmark.equals("1")) ? "1" : "0";
                row.put("bookmark", cursor.getString(12));
                row.put("play_now", cursor.getString(13));
                row.put("law_book_id", cursor.getString(14));

                rows.add(row);
            } catch (Exception e) {
                sbTemp = new StringBuffer().append(e.getMessage().toString());
                System.out.println(e.getMessage().toString());
                sbTemp.setLength(0);
            } finally {
            }

            // The loop ends only when the cursor has no further row; a row that fails to read is
            // skipped but does not stop the loop.
            if (!cursor.moveToNext()) {
                break;
            }
        } while (true);
        // The cursor is closed here only after the loop ends normally; an exception outside the
        // per-row try would leave it open.
        cursor.close();
    }

    /**
     * Asks for a new list name, refuses an empty name or one that AppGlobals.bookmarkExists
     * reports for this passus, then creates the list. The new list gets a law_book row for every
     * law of the passus with bookmark set to 1, so a new list starts with everything ticked. The
     * current selection and the shown rows are not changed; the user switches to the new list
     * through the play button.
     */
    private void showAddBookmarkDialog() {
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_input, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\u8acb\u8f38\u5165\u65b0\u589e\u7684\u9078\u55ae\u540d\u7a31\u3002\u3002\u3002")
                .setView(dialogView)
                .setPositiveButton(R.string.btn_text_ok,
                        (dialog1, which) -> {
                            String str = ((EditText) dialogView.findViewById(R.id.dialog_input_text)).getText().toString();

                            AlertDialog dialog2;
                            if(str.length() == 0) {
                                dialog2 = new AlertDialog.Builder(LawBookmarkActivity.this)
                                        .setTitle("\u8a0a\u606f...")
                                        .setMessage("\u65b0\u589e\u5931\u6557\uff0c\u4e0d\u53ef\u4ee5\u662f\u7a7a\u767d...")
                                        .setPositiveButton(R.string.btn_text_ok, (dialog3, which2) -> dialog3.dismiss())
                                        .show();
                                return;
                            }

                            AppGlobals.bookmarkKeyword = str;
                            // The name is also stored in AppGlobals.bookmarkKeyword before the
                            // duplicate check, so it stays there even when the add is refused.
                            boolean isDuplicated =
                                    AppGlobals.bookmarkExists(AppGlobals.passusNo, AppGlobals.bookmarkKeyword);

                            if(isDuplicated) {
                                dialog2 = new AlertDialog.Builder(LawBookmarkActivity.this)
                                        .setTitle("\u65b0\u589e-\u63d0\u793a...")
                                        .setMessage("\u76f8\u540c\u7684\u9078\u55ae\u540d\u7a31\u5df2\u7d93\u5b58\u5728...")
                                        .setPositiveButton(R.string.btn_text_ok, (dialog4, which3) -> dialog4.dismiss())
                                        .show();                                return;
                            }

                            // 產生新的ID號碼。
                            String bookmarkID = AppGlobals.nextCodeSerial("bookmark_name", "BNI");
                            // Both inserts run in one transaction: if either throws,
                            // setTransactionSuccessful is skipped and the endTransaction in
                            // finally rolls both back, so a list name is never left without its
                            // law_book rows.
                            try {
                                AppGlobals.database.beginTransaction();
                                StringBuffer sbTemp = new StringBuffer();

                                sbTemp.append(" INSERT INTO bookmark_name "
                                        + " ( PASSUS_NO, bookmark_name, bookmark_id) "
                                        + " values   "
                                        + " ( '" + AppGlobals.passusNo.toString() + "' , ? , '" + bookmarkID.toString() + "' )   ");
                                AppGlobals.database.execSQL(sbTemp.toString(), new Object[]{str});
                                sbTemp.setLength(0);

                                // INSERT ... SELECT copies PASSUS_NO, name and both law numbers
                                // from every law_detail row of the passus, tagging each copy with
                                // the new id and bookmark = 1. For a passus of 300 laws this
                                // writes 300 law_book rows.
                                sbTemp.append(" INSERT INTO law_book "
                                        + " ( PASSUS_NO, law_name, law_number, law_number_sub, bookmark_id, bookmark) "
                                        + " SELECT     "
                                        + " PASSUS_NO "
                                        + " , law_name "
                                        + " , law_number "
                                        + " , law_number_sub "
                                        + " , '" + bookmarkID + "' "
                                        + " , 1 "
                                        + " FROM law_detail "
                                        + " WHERE PASSUS_NO = '" + AppGlobals.passusNo.toString() + "' ");
                                AppGlobals.database.execSQL(sbTemp.toString());

                                // Marked successful only after both statements ran; the
                                // confirmation dialog below is shown before endTransaction
                                // actually commits.
                                AppGlobals.database.setTransactionSuccessful();

                                String msg = "\u65b0\u589e\u5b8c\u6210..." + str;

                                new AlertDialog.Builder(LawBookmarkActivity.this).setTitle("\u8a0a\u606f...").setMessage(msg)
                                        .setPositiveButton(R.string.btn_text_ok, (dialog5, which4) -> dialog5.dismiss())
                                        .show();
                            } catch (Exception e) {
                                String strTemp = e.getMessage().toString();
                                new AlertDialog.Builder(LawBookmarkActivity.this).setTitle("\u932f\u8aa4...").setMessage(strTemp)
                                        .setPositiveButton(R.string.btn_text_ok, (dialog6, which5) -> dialog6.dismiss())
                                        .show();
                            } finally {
                                // Runs on success and failure alike, so the transaction opened
                                // above is always closed before the handler returns.
                                AppGlobals.database.endTransaction();
                            }

                        })
                .setNegativeButton(R.string.btn_text_cancel,
                        (dialog7, which6) -> dialog7.dismiss())
                .show();
    }

    /**
     * Deletes the list whose id is in bookmarkIdText, but only after confirmation and only when
     * AppGlobals.countBookmarks reports more than one list for the passus, so the last list can't
     * be removed. The list name and all its law_book rows go in one transaction, and the screen
     * then falls back to whatever AppGlobals.getBookmarkIdsAndNames returns.
     */
    private void showDeleteBookmarkDialog() {
        try {
            int iCount = AppGlobals.countBookmarks(AppGlobals.passusNo);

            // Only a count of exactly 1 is refused; any other count goes on to the confirmation
            // dialog.
            if(iCount == 1) {
                new AlertDialog.Builder(this).setTitle(R.string.MESSAGE_TITLE_INFO).setMessage("\u6700\u5c11\u8981\u7559\u4e00\u500b\u9078\u55ae\uff0c\u7121\u6cd5\u5168\u90e8\u522a\u9664.\u3002\u3002\u3002")
                        .setPositiveButton(R.string.btn_text_ok, (dialog9, which8) -> dialog9.dismiss())
                        .show();
                return;
            }

            AlertDialog deleteAsk = new AlertDialog.Builder(this)
                    .setTitle("\u522a\u9664\u63d0\u793a...")
                    .setMessage("\u78ba\u5b9a\u8981\u79fb\u9664???")
                    .setPositiveButton("\u78ba\u5b9a", (dialog10, which9) -> {
                        try {
                            AppGlobals.database.beginTransaction();
                            StringBuffer sbTemp = new StringBuffer();
                            // Removes the bookmark_name row first; the law_book delete below uses
                            // the same id text, which is still unchanged at this point because the
                            // labels are reset only in finally.
                            sbTemp.append(" delete from bookmark_name  where 1 = 1 "
                                    + " AND PASSUS_NO = '" + AppGlobals.passusNo.toString() + "' "
                                    + " AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
                            AppGlobals.database.execSQL(sbTemp.toString());
                            sbTemp.setLength(0);

                            sbTemp.append(" delete from law_book  where 1 = 1 "
                                    + " AND PASSUS_NO = '" + AppGlobals.passusNo + "' "
                                    + " AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
                            AppGlobals.database.execSQL(sbTemp.toString());

                            AppGlobals.database.setTransactionSuccessful();
                        } catch (Exception e) {
                            String strTemp = e.getMessage().toString();
                            new AlertDialog.Builder(LawBookmarkActivity.this).setTitle("\u932f\u8aa4...").setMessage(strTemp)
                                    .setPositiveButton(R.string.btn_text_ok, (dialog11, which10) -> dialog11.dismiss())
                                    .show();
                        } finally {
                            // The selection reset and reload run even when the delete failed and
                            // was rolled back. Index 0 of the returned list is taken as the id and
                            // index 1 as the name, the same pairing onCreate uses.
                            AppGlobals.database.endTransaction();
                            // 重新設定選單。
                            ArrayList<String> preAndNextBookmarkID
                                    = AppGlobals.getBookmarkIdsAndNames(AppGlobals.passusNo);
                            bookmarkIdText.setText(preAndNextBookmarkID.get(0));
                            favesSelectedText.setText(preAndNextBookmarkID.get(1));

                            // The reload must come after bookmarkIdText is reset, since
                            // loadLawRows joins on that id.
                            loadLawRows();
                            lawAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton("\u53d6\u6d88", (dialog12, which11) -> dialog12.dismiss())
                    .show();
        } catch (Exception e) {
            String strTemp = e.getMessage().toString();
            new AlertDialog.Builder(this).setTitle("\u932f\u8aa4...").setMessage(strTemp)
                    .setPositiveButton(R.string.btn_text_ok, (dialog13, which12) -> dialog13.dismiss())
                    .show();
            e.printStackTrace();
        } finally {
        }
    }

    /**
     * Renames the list in bookmarkIdText after checking that the new name is not empty and that
     * AppGlobals.bookmarkNameTaken, given the current id, does not report it as taken in this
     * passus. The id is read once when the dialog opens and passed to the check, while the UPDATE
     * reads the label again when OK is pressed. A single UPDATE runs with no transaction, and the
     * name label changes only after it succeeds.
     */
    private void showRenameBookmarkDialog() {
        String bookmarkId = bookmarkIdText.getText().toString();
        String preBookmarkName = favesSelectedText.getText().toString();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(
                R.layout.dialog_input, null);

        AlertDialog renameDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.message_title_info)
                .setView(dialogView)
                .setPositiveButton(R.string.btn_text_ok,
                        (dialog, which) -> {
                            String strBuff = ((EditText) dialogView.findViewById(R.id.dialog_input_text))
                                    .getText().toString();

                            // An empty name shows a message and returns, leaving the stored name
                            // and the label unchanged.
                            if (strBuff.length() == 0) {
                                new AlertDialog.Builder(LawBookmarkActivity.this).setTitle(R.string.MESSAGE_TITLE_INFO)
                                        .setMessage("\u8acb\u8f38\u5165\u8981\u4fee\u6539\u7684\u540d\u7a31 \u3002\u3002\u3002").setPositiveButton(R.string.btn_text_ok, (dialog1, which1) -> dialog1.dismiss())
                                        .show();
                                return;
                            }

                            AppGlobals.bookmarkKeyword = strBuff;
                            // Unlike the add dialog, the current id is passed to the check as
                            // well.
                            boolean isDuplicated =
                                    AppGlobals.bookmarkNameTaken(AppGlobals.passusNo, AppGlobals.bookmarkKeyword
                                            , bookmarkId);

                            if (isDuplicated) {
                                new AlertDialog.Builder(LawBookmarkActivity.this).setTitle("\u4fee\u6539-\u63d0\u793a...")
                                        .setMessage("\u76f8\u540c\u7684\u9078\u55ae\u540d\u7a31\u5df2\u7d93\u5b58\u5728\u3002\u3002\u3002\u3002\u3002\u3002")
                                        .setPositiveButton(R.string.btn_text_ok, (dialog2, which2) -> dialog2.dismiss())
                                        .show();
                                return;
                            }

                            // The new name is bound as a parameter; id and passus are part of the
                            // statement text.
                            try {
                                StringBuffer sbTemp = new StringBuffer();
                                sbTemp.append(" update bookmark_name set bookmark_name = ? "
                                        + " where 1 = 1  "
                                        + " AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' "
                                        + " AND PASSUS_NO = '" + AppGlobals.passusNo.toString() + "' ");
                                AppGlobals.database.execSQL(sbTemp.toString(), new Object[]{strBuff});
                                favesSelectedText.setText(strBuff);
                            } catch (Exception e) {
                                String strTemp = e.getMessage().toString();
                                new AlertDialog.Builder(LawBookmarkActivity.this).setTitle("\u932f\u8aa4...").setMessage(strTemp)
                                        .setPositiveButton(R.string.btn_text_ok, (dialog3, which3) -> dialog3.dismiss())
                                        .show();
                            } finally {
                            }
                        })
                .setNegativeButton(R.string.btn_text_cancel, (dialog4, which4) -> dialog4.dismiss())
                .show();
    }


    /**
     * Draws one row per entry in rows, reading the Map for the position on each call. Each row's
     * checkbox writes bookmark for its law_book row straight to the database and then reloads, so
     * the list always reflects the stored flags.
     */
    public class LawRowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public LawRowAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The count comes straight from rows, which is why every reload is followed by
         * notifyDataSetChanged.
         */
        public int getCount() {
            return rows.size();
        }

        /**
         * The adapter exposes no item objects or ids; getView and the click listener read rows by
         * position instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Binds the Map at position to a freshly inflated row layout; convertView is replaced
         * rather than reused, so each call builds a new view and RowHolder is only a local
         * grouping of the views found in it. Any exception while binding is printed and the partly
         * filled view is still returned.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowHolder holder = new RowHolder();
            convertView = inflater.inflate(R.layout.row_law_bookmark, null);
            try {
                RelativeLayout rlLayout = (RelativeLayout) convertView.findViewById(R.id.rlDbLawdetail);
                // Minimum height is set in pixels, so on dense screens the row looks shorter than
                // 120 dp.
                rlLayout.setMinimumHeight(120);

                holder.idText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_id);
                holder.nodusView = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Nodus);
                holder.bookmarkText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Bookmark);
                holder.nodusTextView = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Nodus_Text);
                holder.testamentText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Testament);
                holder.passusNoText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Passus_No);
                holder.contentText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_Content_Text);
                holder.lawBookIdText = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
                holder.bookmarkCheckBox = (CheckBox) convertView.findViewById(R.id.chkLawDetail_Bookmark);
                holder.playNowCheckBox = (CheckBox) convertView.findViewById(R.id.chkLawDetail_Play_Now);
                // The play-now checkbox is bound and filled below but kept invisible, and its
                // click listener does nothing.
                holder.playNowCheckBox.setVisibility(View.INVISIBLE);

                // Uses the same view id as lawBookIdText, so the later setText with law_book_id
                // overwrites the bookmark id written a few lines earlier and the view ends up
                // showing law_book_id.
                holder.lawBookIdLabel = (TextView) convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);

                // Each toString here throws on a missing key; the query always supplies every key,
                // and the ifnull defaults keep the bookmark columns non-null.
                Map<String, String> row = (Map) rows.get(position);
                StringBuffer sbID = new StringBuffer().append(row.get("_id").toString());
                StringBuffer sbPassurNo = new StringBuffer().append(row.get("PASSUS_NO").toString());
                StringBuffer sbLawName = new StringBuffer().append(row.get("law_name").toString());
                String sChapter1 = row.get("chapter_layer_1").toString();
                String sChapter2 = row.get("chapter_layer_2").toString();
                String sChapter3 = row.get("chapter_layer_3").toString();
                String sLawNumber = row.get("law_number").toString();
                String sLawNumberSub = row.get("law_number_sub").toString();
                StringBuffer sbLawNumberText = new StringBuffer().append(row.get("law_number_text").toString());
                StringBuffer sbLawContent = new StringBuffer().append(row.get("law_content").toString());
                StringBuffer sbBookmarkID = new StringBuffer().append(row.get("bookmark_id").toString());
                StringBuffer sbBookmarkName = new StringBuffer().append(row.get("bookmark_name").toString());
                String sBookmark = row.get("bookmark").toString();
                String sPlayNow = row.get("play_now").toString();
                String sLawBookID = row.get("law_book_id").toString();

                holder.idText.setText(sbID);
                holder.nodusView.setText(sbPassurNo);
                holder.bookmarkText.setText(sbLawName);
                holder.nodusTextView.setText(sbLawNumberText);
                // The field names do not match what is shown: this view gets law_number and
                // passusNoText gets law_number_sub.
                holder.testamentText.setText(sLawNumber);
                holder.passusNoText.setText(sLawNumberSub);
                holder.contentText.setText(sbLawContent);
                holder.lawBookIdText.setText(sbBookmarkID);

                // bookmark is "1" or "0" in practice (0 from ifnull when no law_book row matched),
                // so "1" checks the box and anything else leaves it unchecked; a non-numeric value
                // would throw and end binding for this row.
                int intTemp = Integer.valueOf(sBookmark);
                holder.bookmarkCheckBox.setChecked(intTemp == 1);

                intTemp = Integer.valueOf(sPlayNow);
                holder.playNowCheckBox.setChecked(intTemp == 1);
                holder.lawBookIdLabel.setText(sLawBookID);

                // Tints the row light blue only when both law number and sub-number equal the
                // selected pair, otherwise paints it white, so a recycled background never carries
                // over.
                rlLayout.setBackgroundColor((selectedLawNumber.equals(sLawNumber)) && (selectedLawNumberSub.equals(sLawNumberSub)) ? getResources().getColor(R.color.md_light_blue_100) : getResources().getColor(R.color.md_white_1000));
                holder.bookmarkCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // view is the clicked checkbox itself, so this lookup returns the same
                        // box, whose checked state has already been toggled by the click.
                        CheckBox chkInvset = (CheckBox) view.findViewById(R.id.chkLawDetail_Bookmark);

                        // position is captured when the row is bound; the click reads rows at
                        // click time, which matches as long as each reload is followed by
                        // notifyDataSetChanged and a rebind.
                        Map<String, String> row = (Map) rows.get(position);

                        StringBuffer sbID = new StringBuffer().append(row.get("_id").toString());
                        StringBuffer sbLawBookID = new StringBuffer().append(row.get("law_book_id").toString());

                        StringBuffer sbTemp = new StringBuffer();
                        // The new checked state is written to the single law_book row by its _id;
                        // a row with no law_book match has law_book_id 0.
                        if (chkInvset.isChecked()) {
                            sbTemp.append("Update law_book set bookmark = 1 Where _id = " + sbLawBookID + "  ");
                            AppGlobals.database.execSQL(sbTemp.toString());
                        } else {
                            sbTemp.append("Update law_book set bookmark = 0 Where _id = " + sbLawBookID + "  ");
                            AppGlobals.database.execSQL(sbTemp.toString());
                        }
                        // Reloading after the write makes the checkbox show the stored value
                        // rather than only the toggled widget state.
                        loadLawRows();
                        lawAdapter.notifyDataSetChanged();
                    }
                });

                holder.playNowCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
            } catch (Exception e) {
                StringBuffer sbTemp = new StringBuffer().append(e.getMessage().toString());
                sbTemp.setLength(0);
                e.printStackTrace();
            } finally {
            }
            return convertView;
        }
    }

    /**
     * Plain holder for the views of one row; getView creates a new one on every call and does not
     * attach it to the view as a tag.
     */
    public final class RowHolder {
        public TextView bookmarkText;
        public CheckBox bookmarkCheckBox;
        public TextView contentText;
        public TextView idText;
        public TextView lawBookIdLabel;
        public TextView lawBookIdText;
        public TextView nodusTextView;
        public TextView nodusView;
        public TextView passusNoText;
        public CheckBox playNowCheckBox;
        public TextView testamentText;

        public RowHolder() {
        }
    }


    /**
     * Wires the list button: it offers every list name from AppGlobals.getBookmarkNames in a
     * single-choice dialog. Picking one resolves the name to an id, stores it through
     * AppGlobals.setCurrentBookmark and updates both labels. The rows are then reloaded for the
     * new id. Mapping name to id works because the add and rename dialogs keep names unique within
     * a passus.
     */
    private void bindPlayButton() {
        View.OnClickListener selectLaw =
                new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            String[] bookmarkArray = AppGlobals.getBookmarkNames(AppGlobals.passusNo);
                            AlertDialog.Builder dialog = new AlertDialog.Builder(LawBookmarkActivity.this);
                            // -1 tells setSingleChoiceItems that no entry starts checked, so even
                            // the current list must be tapped to select it.
                            int selectedItem = -1;
                            dialog.setTitle("\u8acb\u9078\u64c7\u64ad\u653e\u9078\u55ae").setSingleChoiceItems(bookmarkArray
                                    , selectedItem
                                    , (dialog1, which) -> {
                                        String chooseName = bookmarkArray[which].toString();
                                        String chooseID = AppGlobals.getBookmarkId(AppGlobals.passusNo, chooseName.toString());
                                        AppGlobals.setCurrentBookmark(AppGlobals.passusNo, chooseID);

                                        bookmarkIdText.setText(chooseID);
                                        favesSelectedText.setText(chooseName);

                                        // The labels must be set before the reload because
                                        // loadLawRows reads bookmarkIdText to pick the list.
                                        loadLawRows();
                                        lawAdapter.notifyDataSetChanged();
                                        dialog1.dismiss();
                                    })
                                    .setNegativeButton(R.string.btn_text_cancel
                                            ,(dialog12, which12) -> {
                                                dialog12.dismiss();
                                            });
                            dialog.show();
                        } catch (Exception e) {
                            StringBuffer sbTemp = new StringBuffer().append(e.getMessage().toString());
                            e.printStackTrace();
                            sbTemp.setLength(0);
                        } finally {
                        }
                    }
                };
        favesSelectedButton.setOnClickListener(selectLaw);
    }


    /**
     * Reruns the query on every keystroke, so the list narrows as the user types.
     */
    private void bindSearchWatcher() {
        TextWatcher searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Needs lawAdapter to exist; onCreate creates it after bindViews, and only text typed
            // after that reaches this listener.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loadLawRows();
                lawAdapter.notifyDataSetChanged();
            }
        };
        searchField.addTextChangedListener(searchWatcher);
    }

    /**
     * Looks up the toolbar buttons, labels and search field, attaching each listener as its view
     * is found. All of these must run before loadLawRows, which reads bookmarkIdText and
     * searchField. The button listeners read the labels only when clicked, so binding them before
     * the labels are found is fine.
     */
    private void bindViews() {
        selectAllButton = (ImageButton) findViewById(R.id.btnLawBookmarkSelectAll);
        bindSelectAllButton();
        unselectAllButton = (ImageButton) findViewById(R.id.btnLawBookmarkUnSelectAll);
        bindUnselectAllButton();
        favesSelectedButton = (ImageButton) findViewById(R.id.btnLawBookmarkFavesSelected);
        bindPlayButton();
        favesSelectedText = (TextView) findViewById(R.id.txtLawBookmarkFavesSelected);
        bookmarkIdText = (TextView) findViewById(R.id.txtLawBookmarkID);
        searchField = (EditText) findViewById(R.id.txtLawBookmarkSearch);
        bindSearchWatcher();
    }

    /**
     * Registers test device ids with the mobile ads SDK, requests a banner for adView and logs
     * load failures under the tag "Ads". Any exception during setup is printed and ignored, so the
     * screen works without the banner.
     */
    private void setupAds() {
        try{
            bannerAdView = (AdView) findViewById(R.id.adView);

            RequestConfiguration.Builder adTestDevice = new RequestConfiguration.Builder();
            // build() is called here and again below; only the second result is passed to
            // setRequestConfiguration.
            adTestDevice.setTestDeviceIds(Collections.singletonList("YOUR_TEST_DEVICE_ID")).build();

            MobileAds.setRequestConfiguration(adTestDevice.build());

            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);

            // The listener is attached after loadAd has been called.
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // Code to be executed when an ad request fails.
                    error.getDomain();
                    error.getCode();
                    error.getMessage();
                    error.getCause();
                    Log.d("Ads", error.toString());
                }
            });
        }catch (Exception e) {
            StringBuffer sbTemp = new StringBuffer().append(e.getMessage().toString());
            e.printStackTrace();
            sbTemp.setLength(0);
        }finally {
        }
    }

    /**
     * Wires the select-all button: after confirmation it sets bookmark = 1 on every law_book row
     * of the current list and passus in one UPDATE, then reloads. When the name label still equals
     * the fixed literal compared below, a message is shown and nothing is written.
     */
    private void bindSelectAllButton() {
        View.OnClickListener preference = new View.OnClickListener() {
            public void onClick(View view) {
                String str1 = getResources().getString(R.string.btn_text_ok);
                // compareTo returning 0 means the label text equals the literal exactly; any other
                // name, including the list names onCreate loads, goes on to the confirmation.
                if(favesSelectedText.getText().toString().compareTo("\u8acb\u9078\u64c7\u64ad\u653e\u9078\u55ae") == 0) {
                    AlertDialog dialog1 = new AlertDialog.Builder(LawBookmarkActivity.this)
                            .setTitle(R.string.message_title_info)
                            .setMessage("\u8acb\u5148\u589e\u52a0\u9078\u55ae")
                            .setNegativeButton(R.string.btn_text_ok, (dialog, which) -> dialog.dismiss())
                            .show();
                    return;
                }
                try{
                    AlertDialog dialog2 = new AlertDialog.Builder(LawBookmarkActivity.this)
                            .setTitle("\u63d0\u793a...")
                            .setMessage("\u78ba\u5b9a\u8981\u5168\u9078???")
                            .setPositiveButton(str1,
                                    (dialog, which) -> {
                                        // The id is read from the label when OK is pressed, so it
                                        // targets whichever list is selected at that moment.
                                        StringBuffer sbTemp = new StringBuffer().append(" update law_book set"
                                                + " bookmark = 1 "
                                                + " where 1 = 1 "
                                                + " AND PASSUS_NO = '" + AppGlobals.passusNo + "' "
                                                + " AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
                                        AppGlobals.database.execSQL(sbTemp.toString());

                                        loadLawRows();
                                        lawAdapter.notifyDataSetChanged();
                                    })
                            .setNegativeButton(getResources().getString(R.string.btn_text_cancel),
                                    (dialog, which) -> dialog.dismiss())
                            .show();
                }catch(Exception e) {
                    StringBuffer sbTemp = new StringBuffer().append(e.getMessage().toString());
                    e.printStackTrace();
                    sbTemp.setLength(0);
                }finally {
                }
            }
        };
        selectAllButton.setOnClickListener(preference);
    }

    /**
     * Wires the unselect-all button: after confirmation it sets bookmark = 0 on every law_book row
     * of the current list and passus, then reloads. Unlike select-all it does not check the name
     * label first.
     */
    private void bindUnselectAllButton() {
        View.OnClickListener preference = new View.OnClickListener() {
            public void onClick(View view) {
                try{
                    AlertDialog dialog3 = new AlertDialog.Builder(LawBookmarkActivity.this)
                            .setTitle("\u63d0\u793a...")
                            .setMessage("\u78ba\u5b9a\u8981\u5168\u90e8\u53d6\u6d88???")
                            .setPositiveButton(getResources().getString(R.string.btn_text_ok),
                                    (dialog2, which2) -> {
                                        StringBuffer sbTemp = new StringBuffer();
                                        sbTemp.append(" update law_book set"
                                                + " bookmark = 0 "
                                                + " where 1 = 1 "
                                                + " AND PASSUS_NO = '" + AppGlobals.passusNo.toString() + "' "
                                                + " AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
                                        AppGlobals.database.execSQL(sbTemp.toString());

                                        loadLawRows();
                                        lawAdapter.notifyDataSetChanged();
                                    })
                            .setNegativeButton(getResources().getString(R.string.btn_text_cancel),
                                    (dialog1, which1) -> dialog1.dismiss())
                            .show();
                }catch(Exception e) {
                    StringBuffer sbTemp = new StringBuffer().append(e.getMessage().toString());
                    e.printStackTrace();
                    sbTemp.setLength(0);
                }finally {
                }
            }
        };
        unselectAllButton.setOnClickListener(preference);
    }

    /**
     * Builds the screen in a fixed order: views and listeners first, then a default list when the
     * passus has none, then the stored selection into the labels, and only then the first query
     * and the adapter. Swapping the last two steps would query with an empty id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_bookmark);
        setSupportActionBar((Toolbar) findViewById(R.id.law_bookmark_toolbar));
        bindViews();
        setTitle("\u9078\u55ae\u7de8\u4fee\u756b\u9762");

        // These placeholder values are overwritten a few lines below by the stored selection.
        bookmarkIdText.setText("");
        favesSelectedText.setText(getResources().getString(R.string.txt_please_select_bookmark));
        // 產生預設的選單。
        if (AppGlobals.countBookmarks(AppGlobals.passusNo) == 0) {
            String defaultBookmarkName = AppGlobals.getCurrentTimestamp() + "_\u6700\u611b";
            AppGlobals.insertBookmark(AppGlobals.passusNo, defaultBookmarkName);
        }
        // 將儲存的bookmark_id, bookmark_name放入txtLawBookmarkID, txtLawBookmarkFavesSelected.
        ArrayList<String> preAndNextBookmarkID = AppGlobals.getBookmarkIdsAndNames(AppGlobals.passusNo);
        bookmarkIdText.setText(preAndNextBookmarkID.get(0));
        favesSelectedText.setText(preAndNextBookmarkID.get(1));

        lawListView = (ListView) findViewById(R.id.lvLawdetail);
        // rows must be filled before the adapter is set, because setAdapter asks for getCount at
        // once.
        loadLawRows();
        lawAdapter = new LawRowAdapter(this);
        lawListView.setAdapter(lawAdapter);
        // Tapping a row does nothing; rows change only through their checkbox and the toolbar
        // buttons.
        lawListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        setupAds();
    }

    /**
     * The inflated menu supplies the delete, add, rename and exit items that onOptionsItemSelected
     * handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.law_bookmark_menu, menu);
        return true;
    }

    /**
     * Back is consumed: instead of the default pop, LawDetailActivity is started and this screen
     * finished, matching the exit menu item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mIntent = new Intent();
            mIntent.setClass(this, LawDetailActivity.class);
            startActivity(mIntent);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each handled item returns true; any other id falls through to the superclass.
        if (id == R.id.law_bookmark_action_delete_bookmark) {
            showDeleteBookmarkDialog();
            return true;
        } else if (id == R.id.law_bookmark_action_append_bookmark) {
            showAddBookmarkDialog();
            return true;
        } else if (id == R.id.law_bookmark_action_edit_bookmark_name) {
            showRenameBookmarkDialog();
            return true;
        } else if (id == R.id.law_bookmark_action_exit) {
            // Same navigation as the back key, kept here so the menu and the key behave alike.
            Intent mIntent = new Intent();
            mIntent.setClass(this, LawDetailActivity.class);
            startActivity(mIntent);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
