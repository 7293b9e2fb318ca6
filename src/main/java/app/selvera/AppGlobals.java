/*
 * Keeps process-wide state in static fields and runs bookmark and code-numbering queries against
 * one shared SQLite handle. Every query method reads the static database field, so it must be
 * opened and assigned before any of them is called. New bookmarks get their ids from
 * nextCodeSerial, which reads and advances a counter row in CodeRule. insertBookmark then writes
 * the bookmark row and copies the passage's law_detail rows in one transaction. Most methods print
 * exceptions and return a default (empty string, false, zero, null or an empty list) instead of
 * throwing, so callers cannot tell a failure from an empty result.
 */
package app.selvera;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class AppGlobals {
	public static String databaseName = "bible.db";
	public static int databaseVersion = 5;
	public static String currentBible = "";
	/**
	 * Shared handle used by every query below; it stays null until code elsewhere opens the
	 * database and assigns it.
	 */
	public static SQLiteDatabase database;
	public static int currentPosition = 0;
	public static  String passusNo = "";
	public static String lawPassusNo = "";
	public static String dateFormatted = "";
	public static String bookmarkKeyword = "";
	public static String selectedBookmark ="";
	public static String currentPassus = "";
	public static String  selectedFlag = "N";
	public static String removeAdSetting = "N";
	public static String dbPath = "";
	public static int androidVersion = 0;
	public static String selectedTestament = "";
	public static String selectedPassusNo = "";
	public static String testament = "";
	public static String chapterNo = "";
	public static String chapterCount = "";
	public static String titleText = "";
	public static int playMode = 0;

	/**
	 * Copies in 1 KB chunks until end of stream, then closes both. An IOException is printed, not
	 * rethrown; the streams are closed then too.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream){
		byte buffer[] = new byte[1024];
		int len;
		try (inputStream; outputStream) {
			while ((len = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
		}catch (IOException e){
			e.printStackTrace();
		}

	}
	/**
	 * Builds the next code as head code, then a time-based middle code, then a zero-padded serial,
	 * and writes the new middle code and serial back. Example: head BNI, serial length 4, stored
	 * middle code equal to the current minute and stored serial 7 gives BNI, that minute's text,
	 * then 0008. If no rule row matches, reading the cursor throws, the exception is printed and
	 * an empty string is returned.
	 */
	public static String nextCodeSerial(String tabName, String firstCode) {
		String serial = "";
		Cursor c = null;
		try {
			String selectQuery = "select index_id  as id  , type   , headcode  , middleformat  , seriallength  , middlecode  , serialcode , remark  from CodeRule"
					+ " where Type = ? AND headCode = ? ";

			c = database.rawQuery(selectQuery, new String[]{String.valueOf(tabName), String.valueOf(firstCode)});
			if (c != null) {
				c.moveToFirst();
				String fetchMiddleFormat = c.getString(3);
				int fetchSerialLength = c.getInt(4);
				String fetchMiddleCode = c.getString(5);
				int fetchSerialCode = c.getInt(6);

				// The format is compared exactly and case-sensitively. Only these two strings are
				// handled; any other value leaves the result empty and the table unchanged.
				if (fetchMiddleFormat.equals("YYYYMMDDHHMMSS")) {
					String now = formatNow("yyyyMMddHHmmss");
					// the serial restarts whenever the middle code changes
					if (fetchMiddleCode.compareTo(now) != 0) {
						fetchMiddleCode = now;
						fetchSerialCode = 1;
					} else {
						fetchSerialCode = fetchSerialCode + 1;
					}
					// Pads with zeros to the stored length, so length 4 and serial 12 give 0012. A
					// number with more digits than the length is not cut.
					serial = String.format("%0" + Integer.toString(fetchSerialLength) + "d", fetchSerialCode);
					serial = firstCode + fetchMiddleCode + serial;

					// The update filters on type only, so every CodeRule row with this type
					// receives the new middle code and serial.
					String updQry = "UPDATE CodeRule SET MiddleCode =  '" + fetchMiddleCode + "'"
							+ " , SerialCode = " + Integer.toString(fetchSerialCode) + " "
							+ "WHERE TYPE=?";
					database.execSQL(updQry, new Object[]{String.valueOf(tabName)});
				}
				// Uses the same pattern as getCurrentTimestamp, so a code stored from either one
				// compares equal within the same minute.
				if (fetchMiddleFormat.equals("yyyyMMdd_HHmm")) {
					String now = formatNow("yyyyMMdd_HHmm");
					if (fetchMiddleCode.compareTo(now) != 0) {
						fetchMiddleCode = now;
						fetchSerialCode = 1;
					} else {
						fetchSerialCode = fetchSerialCode + 1;
					}
					serial = String.format("%0" + Integer.toString(fetchSerialLength) + "d", fetchSerialCode);
					serial = firstCode + fetchMiddleCode + serial;

					String updQry = "UPDATE CodeRule SET MiddleCode =  '" + fetchMiddleCode + "'  , SerialCode = "
							+ Integer.toString(fetchSerialCode) + " WHERE TYPE = ?   ";
					database.execSQL(updQry, new Object[]{String.valueOf(tabName)});

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return serial;
	}
	/**
	 * Returns true when at least one row has this passage number and this exact name. It returns
	 * false on no match or on any query error.
	 */
	public static boolean bookmarkExists(String passus_no, String bookmark_name){
		String selectQuery;

		Cursor c = null;
		boolean blRecordExists = false;

		try {

			selectQuery = "select * from bookmark_name "
				+ " where 1 = 1 "
				+ " and PASSUS_NO = ? "
				+ " and bookmark_name = ? ";

			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passus_no), String.valueOf(bookmark_name)});
			if (c != null) {
				if (c.getCount() != 0) {
					blRecordExists = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null){
				c.close();
			}
		}
		return blRecordExists;
	}
	/**
	 * Excludes the given bookmark id, so keeping a bookmark's own current name does not count as a
	 * clash. Only another bookmark with the same name under the same passage does.
	 */
	public static boolean bookmarkNameTaken(String passusNo, String bookmarkName, String bookmarkId){
		boolean blBookmarkTaken = false;

		Cursor c = null;
		String selectQuery;


		try {
			selectQuery = "select PASSUS_NO from bookmark_name "
				+ " where 1 = 1 "
				+ " and PASSUS_NO = ? "
				+ " and bookmark_name = ? "
				+ " and bookmark_id <> ? ";

			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passusNo), String.valueOf(bookmarkName), String.valueOf(bookmarkId)});
			if (c != null) {
				int count = c.getCount();
				if (count != 0) {
					blBookmarkTaken = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return blBookmarkTaken;
	}
	/**
	 * Sizes the array to the row count, so a passage with no bookmarks yields an empty array. Null
	 * is returned only when the query fails before the array is made.
	 */
	public static String[] getBookmarkNames(String passusNo) {
		String selectQuery;
		String[] bookmarkNames = null;
		Cursor c = null;
		try {

			selectQuery = "select _id  , bookmark_id  , bookmark_name "
					+ " from bookmark_name "
					+ " Where 1 = 1"
					+ " and PASSUS_NO = ? ";

			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passusNo)});
			if (c != null) {
				c.moveToFirst();
				int bookmarkCount = c.getCount();
				bookmarkNames = new String[bookmarkCount];
				int i = 0;
				if (bookmarkCount > 0) {
					do {
						int fetchId = c.getInt(0);
						String fetchBookmarkId = c.getString(1);
						try {
							String fetchBookmarkName = c.getString(2);
							bookmarkNames[i] = fetchBookmarkName;
						} catch (Exception e) {
							System.out.println(e.getMessage().toString());
						}
						// The index advances even when a name read fails, which leaves that slot
						// null and keeps later names in row order.
						i = i + 1;
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null){
				c.close();
			}
		}
		return bookmarkNames;
	}

	/**
	 * Every matching row overwrites the result, so with duplicate names the id from the last row
	 * the cursor returns wins. No match gives an empty string.
	 */
	public static String getBookmarkId(String passusNo, String bookmarkName) {

		String selectQuery;
		String bookmarkId = "";
		Cursor c = null;
		try {
			selectQuery = "select _id  , bookmark_id  , bookmark_name "
					+ " from bookmark_name "
					+ " Where 1 = 1"
					+ " and PASSUS_NO = ? "
					+ " AND bookmark_name = ?  ";

			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passusNo), String.valueOf(bookmarkName)});
			if (c != null) {
				c.moveToFirst();
				int bookmarkCount = c.getCount();
				if (bookmarkCount > 0) {
					do {
						try {
							bookmarkId = c.getString(1);
						} catch (Exception e) {
							System.out.println(e.getMessage().toString());
						}
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage().toString());
		} finally {
			if (c != null){
				c.close();
			}
		}
		return bookmarkId;
	}
	/**
	 * Formats the current time in the default time zone as year, month and day, an underscore,
	 * then hour and minute.
	 */
	public static String getCurrentTimestamp(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
	/**
	 * Builds a new SimpleDateFormat on each call with the default locale and time zone. An invalid
	 * pattern throws IllegalArgumentException to the caller.
	 */
	public static String formatNow(String dateFormatForm){
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatForm);
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Returns the number of bookmark rows for the passage, or 0 when there are none or the query
	 * fails.
	 */
	public static int countBookmarks(String passusNo){
		String selectQuery;
		int bookmarkCount = 0;
		Cursor c = null;
		try {
			selectQuery = "SELECT bookmark_name "
				+ " from bookmark_name "
				+ " where PASSUS_NO = ? "
				+ "  ";
			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passusNo)});

			if (c != null) {
				c.moveToFirst();
				int count = c.getCount();
				if (count > 0) {
					bookmarkCount = count;
				}
			}
		} catch (Exception e) {
			e.getMessage().toString();
			e.printStackTrace();
		} finally {
			if (c != null){
				c.close();
			}
		}
		return bookmarkCount;
	}
	/**
	 * Sorts by name and reads only the first row, so the list holds either nothing or exactly two
	 * strings: that bookmark's id, then its name.
	 */
	public static ArrayList getBookmarkIdsAndNames(String passusNo){
		String selectQuery;
		String bookmarkId = "";
		String bookmarkName = "";
		ArrayList arrBookmark = new ArrayList();
		Cursor c = null;
		try {
			selectQuery = "SELECT bookmark_id, bookmark_name "
				+ " from bookmark_name "
				+ " where PASSUS_NO = ? order by bookmark_name ";
			c = database.rawQuery(selectQuery, new String[]{String.valueOf(passusNo)});
			if (c != null) {
				c.moveToFirst();
				int count = c.getCount();
				if (count > 0) {
					bookmarkName = c.getString(1);
					bookmarkId = c.getString(0);
					arrBookmark.add(bookmarkId);
					arrBookmark.add(bookmarkName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return arrBookmark;
	}
	/**
	 * Accepts anything Double.parseDouble parses, such as 12, -3.5, 1e3 or NaN, and surrounding
	 * whitespace is allowed. A null argument throws NullPointerException, which is not caught
	 * here.
	 */
	public static boolean isNumeric(String str) {
		try {
			double d = Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	/**
	 * Sets current_select to 1 only on the matching row, leaving the passage's other rows as they
	 * are. It returns true whenever the statement runs, even if no row matched.
	 */
	public static boolean setCurrentBookmark(String passusNo, String bookmarkId){
		String updateQuery = null;
		boolean blUpdateBookmark = false;
		try {
			updateQuery = " update bookmark_name"
					+ " set current_select = "
					+ "1 "
					+ " where 1 = 1 "
					+ " AND PASSUS_NO = ? "
					+ " AND bookmark_id = ? ";
			database.execSQL(updateQuery, new Object[]{String.valueOf(passusNo), String.valueOf(bookmarkId)});
			blUpdateBookmark = true;
		} catch (Exception e) {
			e.printStackTrace();
			blUpdateBookmark = false;
		}
		return blUpdateBookmark;
	}
	public static boolean insertBookmark(String passusNo, String bookmarkName){
		String _bookmark_id = "";
		String insertQuery = "";
		// The id is taken before the transaction, so the CodeRule counter has already advanced
		// even when the inserts below roll back.
		_bookmark_id = nextCodeSerial("bookmark_name", "BNI");
		try {
			// Both inserts share one transaction. If either one throws, setTransactionSuccessful
			// is skipped and endTransaction rolls back both.
			database.beginTransaction();
			insertQuery = " INSERT INTO bookmark_name " +
					" ( PASSUS_NO, bookmark_name, bookmark_id) " +
					" values " +
					"   ( ? " +
					", ? " + // insert bookmark_name into bookmark_name
					", ? " +
					")   ";
			database.execSQL(insertQuery, new Object[]{String.valueOf(passusNo), String.valueOf(bookmarkName), String.valueOf(_bookmark_id)});
			insertQuery = " INSERT INTO law_book " +
					" ( PASSUS_NO, law_name, law_number, law_number_sub, bookmark_id, bookmark) " +
					" SELECT " +
					"     PASSUS_NO " +
					" , law_name " +
					" , law_number " +
					" , law_number_sub " +
					" , ? " +
					" , 1 " +
					" FROM law_detail " +
					" WHERE PASSUS_NO = ? ";
			// Copies the rows of the passusNo passage and tags each with the new id.
			database.execSQL(insertQuery, new Object[]{String.valueOf(_bookmark_id), String.valueOf(passusNo)});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}
}
