/*
 * Shows the rows of one chapter from the `bible` table, chosen by `AppGlobals.passusNo` and
 * `AppGlobals.chapterNo`, and plays that chapter's MP3 from the APK expansion zip. The fields
 * `mediaPlayer`, `progressTimer` and `seekPosition`, together with the global
 * `AppGlobals.playMode`, carry the playback state. `togglePlayback` either starts through
 * `startPlayback` or stops and releases the player. While audio plays, a 50 ms timer moves the
 * seek bar and can scroll the list to the row that matches the audio position. When a chapter
 * ends, the next chapter is loaded and started. Font size, follow offset, speed and the follow
 * flag persist in the "ek_config" preferences, and `onDestroy` writes the chapter and position to
 * `bible_play_his`, which the previous button reads back.
 */
package com.ek.kbibletw;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.selvera.AppGlobals;

/**
 * Single screen that both lists the passages and controls their audio; every listener runs on the
 * main thread except the progress timer task.
 */
public class LawDetailActivity extends AppCompatActivity {

    private Button slowButton;
    private Button playButton;
    private Button pauseButton;
    private Button fastButton;
    private Button prevButton;
    private TextView   fontSizeText;
    private Button fontAddButton;
    private Button fontSubButton;
    private TextView followText;
    private Button followAddButton;
    private Button followSubButton;
    private CheckBox followCheckBox;
    private MediaPlayer mediaPlayer;
    private EditText speedEdit;
    private SeekBar seekBar;
    /**
     * Playback offset in milliseconds. It is applied with `seekTo` once a new player is prepared,
     * saved when `togglePlayback` stops, restored from history, and reset to 0 when a chapter
     * finishes.
     */
    private int seekPosition;
    /**
     * True while the user drags the seek bar; the timer task skips its updates then, so it does
     * not pull the thumb back to the playing position.
     */
    private boolean seeking;
    /**
     * Created in `onPrepared` for each new player. It is cancelled and set to null wherever the
     * player is released, so at most one polling task runs.
     */
    private Timer progressTimer;
    private ListView listView;
    private RelativeLayout adLayout;
    private PassageAdapter passageAdapter;
    private Toolbar toolbar;
    /**
     * One HashMap per row from `loadPassages`, keyed by column name; `PassageAdapter` and the
     * follow scrolling both index into it.
     */
    private List passages = new ArrayList();

    private String testamentText="";
    private String chapterText="";
    private AdView adView;
    /**
     * Created only when ads are enabled, so it stays null otherwise and `onDestroy` checks it
     * before shutting it down.
     */
    private ExecutorService executor;

    Boolean finished = false;

    int pendingCount = 0;
    int lastIndex = 0;


    /**
     * The ad setup is handed to the single worker thread, and that thread only posts `loadAds`
     * back to the main thread, where view work must run.
     */
    private void initAds()  {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                runAdInitOnMain("initAd");
            }
        });

    }

    /**
     * Posts `loadAds` to the main looper so `findViewById` and `loadAd` run on the UI thread.
     */
    private void runAdInitOnMain(String x)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                    loadAds();
            }
        });
    }


    /**
     * Always returns an empty string; `startPlayback` appends it to the memory log tag.
     */
    private String getTitleSuffix()  {
        String returnText = "";

        return returnText;
    }

    /**
     * Finds the detail banner, registers test device ids in the global request configuration,
     * requests an ad and logs load failures. Any exception is printed and swallowed, so an ad
     * problem does not stop the screen from working.
     */
    private void loadAds()
    {
        try
        {

                adView = (AdView)   findViewById(R.id.adDetailView);

            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            builder.setTestDeviceIds(Collections.singletonList("02BDE0C17DDE6208759330BB7C3AB537")).build();

            // The request configuration is global to MobileAds, so it must be set before `loadAd`
            // for it to apply to this request.
            MobileAds.setRequestConfiguration( builder.build() );

            adView.loadAd((new AdRequest.Builder() ).build());

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    error.getDomain();
                    error.getCode();
                    error.getMessage();
                    error.getCause();
                    Log.d("Ads", error.toString());
                }
            });

        }
        catch (Exception ex)
        {
            ex.getMessage().toString();
            ex.printStackTrace();
        }
    }


    /**
     * Adds one to the follow offset shown in `followText` and persists it as the string "follow".
     * No upper bound is applied here; the timer clamps the resulting row index instead.
     */
    private void bindFollowAddButton() {

        followAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // `parseInt` throws if the text is not an integer. The text starts from the
                    // stored preference, whose default is "4".
                    int currValue = Integer.parseInt( followText.getText().toString() );
                    currValue ++;
                    followText.setText(Integer.toString(currValue));
                    getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("follow", followText.getText().toString()).commit();
                }
            }
        );
    }



    /**
     * Looks up the controls and binds their listeners. `onCreate` calls this before it writes the
     * stored preferences into `fontSizeText`, `followText`, `speedEdit` and `followCheckBox`, so
     * those views must exist by then.
     */
    private void initViews() {


        followAddButton =   (Button) findViewById(R.id.btnFollowAdd);
        bindFollowAddButton();

        followSubButton =  (Button) findViewById(R.id.btnFollowSub);
        bindFollowSubButton();


        followText = (TextView) findViewById(R.id.txtFollow);


       fontAddButton =      (Button) findViewById(R.id.btnFontAdd);
       bindFontAddButton();

       fontSubButton =   (Button) findViewById(R.id.btnFontSub);
       bindFontSubButton();

       fontSizeText = (TextView) findViewById(R.id.txtFontSize);


        // 連續讀
        followCheckBox = (  CheckBox) findViewById(R.id.chkFollow);
        // Persists the checkbox state under the "followText" key. The timer reads the checkbox
        // itself, so the preference only matters when `onCreate` restores it.
        followCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor editor ;
                if (   ((CompoundButton) v).isChecked()) {
                    System.out.println("Checked");
                    editor=   getSharedPreferences("ek_config", MODE_PRIVATE).edit().putBoolean("followText", true) ;
                } else {
                    editor= getSharedPreferences("ek_config", MODE_PRIVATE).edit().putBoolean("followText", false) ;
                }
                editor.commit();
            }
        });


        // Play Button

        playButton = (Button) findViewById(R.id.btnMusicPlay );
        bindPlayButton();

        // Pause Button

        pauseButton = (Button) findViewById(R.id.btnMusicPause);
        bindPauseButton();

       // Prev Button

        prevButton = (Button) findViewById(R.id.btnMusicPrivous);
        bindPrevButton();


        slowButton = (Button) findViewById(R.id.btnSpeedSlow);
        bindSlowButton();

        fastButton = (Button) findViewById(R.id.btnSpeedFast);
        bindFastButton();

        speedEdit = (EditText) this.findViewById(R.id.edtPlaySpeed);

        // `applyPlaybackSpeed` also returns early below version 6, so the speed buttons are
        // disabled there to avoid changing a value that would have no effect.
        if (AppGlobals.androidVersion<6) {
            fastButton.setEnabled(false);
            slowButton.setEnabled(false);
        }

        // Kept read-only, so the speed can change only through the fast and slow buttons, which
        // keep it numeric and within range.
        speedEdit.setEnabled(false);

        /* Initially playMode Ready */
        AppGlobals.playMode = 0;
        // Playback starts in mode 0. `togglePlayback` resumes only from mode 2.
        setPlayMode(AppGlobals.playMode);

    }

    /**
     * Subtracts one from the follow offset and persists it. There is no lower bound, so a negative
     * value makes the list trail the audio; the timer clamps the index at 0.
     */
    private void bindFollowSubButton() {


        followSubButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   int currValue = Integer.parseInt( followText.getText().toString() );
                   currValue --;
                   followText.setText(Integer.toString(currValue));
                   getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("follow", followText.getText().toString()).commit();
               }
           }
        );

    }

    /**
     * Adds one to the font size and persists it as "font_size". The list is then refreshed, so
     * `getView` runs again and applies the new size from `fontSizeText` to each visible row.
     */
    private void bindFontAddButton() {
        fontAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                      int currValue = Integer.parseInt( fontSizeText.getText().toString() );
                      currValue ++;
                      fontSizeText.setText(Integer.toString(currValue));
                      getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("font_size", fontSizeText.getText().toString()).commit();

                    passageAdapter.notifyDataSetChanged();
                    listView.invalidateViews();

                    listView.refreshDrawableState();
                }
            }
        );

    }


    /**
     * Lowers the font size by one and refreshes the list, but only while it is above 14. From 15
     * it goes to 14; at 14 a press does nothing, so 14 is the smallest size reachable with this
     * button.
     */
    private void bindFontSubButton() {

           fontSubButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int currValue = Integer.parseInt( fontSizeText.getText().toString() );

                    if (currValue>14)
                    {
                        currValue --;
                        fontSizeText.setText(Integer.toString(currValue));
                        getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("font_size", fontSizeText.getText().toString()).commit();

                        passageAdapter.notifyDataSetChanged();
                        listView.invalidateViews();

                        listView.refreshDrawableState();

                    }
                }
            }
        );

    }

    /**
     * Pauses the player without releasing it, so its position is kept, and sets mode 2, the only
     * state from which `togglePlayback` resumes that same player.
     */
    private void stopAndResetPlayback() {
        pausePlayback();
        AppGlobals.playMode = 2;
        setPlayMode(2);

    }
    private void bindPauseButton() {
        pauseButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   stopAndResetPlayback();
               }

           }
        );

    }


    /**
     * Takes one of three paths. With no player, it starts a new one. With a playing player, it
     * saves the position, stops the timer and releases the player, so the next press rebuilds it
     * through `startPlayback` and seeks back. With a paused player in mode 2, it resumes. A player
     * that exists but is neither playing nor in mode 2, such as one still preparing, is left as it
     * is.
     */
    private void togglePlayback() {
        try {
            if (mediaPlayer==null) {   // 開始播放

                playButton.setText("停");
                startPlayback();

            } else {  // 暫停
                if  (mediaPlayer.isPlaying()) {

                           // Read before `release`, because a released player can no longer report
                           // its position.
                           seekPosition = mediaPlayer.getCurrentPosition();

                           // The timer is stopped before the player is released, so the polling
                           // task no longer reads from it.
                           progressTimer.purge();
                           progressTimer.cancel();
                           progressTimer = null;

                           mediaPlayer.release();

                           mediaPlayer = null;

                           playButton.setText("播");
                } else if (AppGlobals.playMode == 2) {  // 繼續播放
                           mediaPlayer.start();
                           setPlayMode(1);
                }
            }
        } catch (Exception ex111)
        {
            ex111.getMessage().toString();
            ex111.printStackTrace();
        }

    }

    private void bindPlayButton() {

        playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    togglePlayback();

                }
            }
        );

    }

    /**
     * Asks for confirmation, then restores the chapter and position saved in `bible_play_his` for
     * the current testament and `passusNo`. It then reloads the rows, drops any current player and
     * timer, and starts playback from that spot.
     */
    private void bindPrevButton() {

        prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    String message = getResources().getString(R.string.REQUEST_PRIVOUS_MUSIC_POSITION);

                    new AlertDialog.Builder(   LawDetailActivity.this)
                            .setTitle(R.string.MESSAGE_TITLE_INFO)
                            .setMessage(   message)
                            .setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String    SQLsb =  " select passus_no , chapter_no , seek_position from bible_play_his  where testament = ?  AND passus_no = ?   ";

                                    Cursor c = AppGlobals.database.rawQuery(SQLsb, new String[] {
                                            String.valueOf(AppGlobals.testament), String.valueOf(AppGlobals.passusNo) });
                                    c.moveToFirst();
                                    // No saved record for this book: the user is told, and nothing
                                    // else changes.
                                    if (c.getCount()== 0)
                                    {
                                        Toast toast = Toast.makeText(LawDetailActivity.this, LawDetailActivity.this.getResources().getString(R.string.HAVE_NO_PRIVOUS_RECORD),Toast.LENGTH_SHORT);
                                        toast.show();
                                        c.close();
                                        return;
                                    }

                                    // The body runs once for each matching row, so with several
                                    // rows the last row's chapter and position are the ones left
                                    // in effect.
                                    do {
                                        try {

                                            int which=0;
                                            AppGlobals.passusNo      = c.getString(which++);
                                            AppGlobals.chapterNo     = c.getString(which++);
                                            // `seek_position` is stored as an integer number of
                                            // milliseconds and is parsed back from its text form.
                                            LawDetailActivity.this.seekPosition           = Integer.parseInt(c.getString(which++));
                                            loadPassages();
                                            passageAdapter.notifyDataSetChanged();

                                            if (mediaPlayer != null) {   // stop what plays, so the saved spot plays
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                            }
                                            if (progressTimer != null) {
                                                progressTimer.cancel();
                                                progressTimer = null;
                                            }
                                            // The player was set to null just above, so this call
                                            // takes the start branch and seeks to the restored
                                            // `seekPosition` once prepared.
                                            togglePlayback();

                                        } catch (Exception ex22)
                                        {
                                            ex22.getMessage().toString();
                                            System.out.println(ex22.getMessage().toString());
                                            ex22.getMessage().toString();
                                        }
                                    } while (c.moveToNext());
                                    c.close();


                                }
                            }).show();

                }
            }
        );

    }


    /**
     * Raises the speed by 0.1 up to a limit of 2.0, stores it as "speed" and applies it to a live
     * player. For example, "1.0" becomes 1.1 and is written back as "1.1". A step that would pass
     * 2.0 is dropped, leaving the text unchanged.
     */
    private void bindFastButton() {
        fastButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                      String currValue = speedEdit.getText().toString();
                      if (!AppGlobals.isNumeric(currValue)) return;
                      Double value = Double.valueOf(speedEdit.getText().toString());
                      value += 0.1;
                      if (value>2.0) return;
                      // The "0.0" pattern keeps one decimal place, so repeated 0.1 steps do not
                      // leave long binary fractions in the text or the preference.
                      DecimalFormat dfmt = new DecimalFormat("0.0");
                      String valueStr = dfmt.format(value);
                      speedEdit.setText(valueStr);
                      getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("speed", speedEdit.getText().toString()).commit();
                      applyPlaybackSpeed();
                  }
              }
        );

    }

    /**
     * Lowers the speed by 0.1, ignores a step that would go below 0.1, then stores and applies the
     * new value just as the fast button does. For example, "1.0" becomes "0.9". Non-numeric text
     * makes both buttons do nothing.
     */
    private void bindSlowButton() {


        slowButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  String currValue = speedEdit.getText().toString();
                  if (!AppGlobals.isNumeric(currValue)) return;
                  Double value = Double.valueOf(speedEdit.getText().toString());
                  value -= 0.1;
                  if (value<0.1) return;
                  DecimalFormat dfmt = new DecimalFormat("0.0");
                  String valueStr = dfmt.format(value);
                  speedEdit.setText(valueStr);
                  getSharedPreferences("ek_config", MODE_PRIVATE).edit().putString("speed", speedEdit.getText().toString()).commit();
                  applyPlaybackSpeed();
              }
          }
        );

    }


    /**
     * Accepts only 0, 1 or 2 and leaves `AppGlobals.playMode` unchanged for any other value. As
     * used here, 0 means idle or failed, 1 means a player was created or resumed, and 2 means
     * paused by the pause button.
     */
    private void setPlayMode(int mode) {

        if ( mode == 1 )
        {
            AppGlobals.playMode =   1;
        }

        if ( mode == 2 )
        {
            AppGlobals.playMode =   2;
        }

        if ( mode == 0 )
        {
            AppGlobals.playMode =   0;
        }

    }

    /**
     * Reads every row of the current book and chapter into `passages`, replacing what was there,
     * and sets the toolbar title. It does not notify the adapter itself; callers that already have
     * one call `notifyDataSetChanged`.
     */
    private void loadPassages()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "select _id  , testament  , passus_no  , passus  , chapter  , chapter_no  , nodus  , nodus_text  , content_text  , bookmark  , wish_list  " );
        sb.append( "from bible  where passus_no = ? " );
        sb.append( " AND chapter_no = ? " );
        // Casting sorts `nodus` numerically, so "10" follows "9" rather than "1".
        sb.append( " order by  CAST( nodus AS INTEGER)  " );



        Cursor c = AppGlobals.database.rawQuery(sb.toString(), new String[] {
                String.valueOf(AppGlobals.passusNo), String.valueOf(AppGlobals.chapterNo) });
        c.moveToFirst();
        int count = c.getCount();

        passages.clear();

        // With no matching rows, the do/while still runs once; the first `getString` throws inside
        // the try, the catch prints it, and `passages` stays empty.
        do {
            try {

            int i=0;
            String _id               = c.getString(i++);    // indicate columns 0
            String testament             = c.getString(i++);    // indicate columns 1
            String passus_no      = c.getString(i++);    // indicate columns 2
            String passus      = c.getString(i++);    // indicate columns 3
            String chapter      = c.getString(i++);    // indicate columns 4
            String chapter_no      = c.getString(i++);    // indicate columns 5
                String nodus      = c.getString(i++);    // indicate columns 6
                String nodus_text      = c.getString(i++);    // indicate columns 7
                String content_text      = c.getString(i++);    // indicate columns 8
                String bookmark      = c.getString(i++);    // indicate columns 9
                String wish_list      = c.getString(i++);    // indicate columns 10

                HashMap oLinio = new HashMap();
                oLinio.put("_id"  , _id  );
                oLinio.put("testament"  , testament  );
                oLinio.put("passus_no"  , passus_no  );
                oLinio.put("passus"  , passus  );
                oLinio.put("chapter"  , chapter  );
                oLinio.put("chapter_no"  , chapter_no  );
                oLinio.put("nodus"  , nodus  );
                oLinio.put("nodus_text"  , nodus_text  );
                oLinio.put("content_text"  , content_text  );
                oLinio.put("bookmark"  , bookmark  );
                oLinio.put("wish_list"  , wish_list  );

                passages.add(oLinio);

                // Rewritten for every row from columns 1, 3 and 4, so the title comes from the
                // last row read.
                AppGlobals.titleText =    c.getString(1) +     " " + c.getString(3) + " - " + c.getString(4);

            } catch (Exception ex22)
            {
                ex22.getMessage().toString();
                System.out.println(ex22.getMessage().toString());
                ex22.getMessage().toString();
            }
        } while (c.moveToNext());

        c.close();

        toolbar.setTitle(AppGlobals.titleText);
    }

    /**
     * Does nothing without a player, or below version 6, where `setPlaybackParams` is not
     * available. Otherwise it applies the speed text as a float, for example "1.2" as 1.2f.
     */
    private void applyPlaybackSpeed() {
        if(mediaPlayer==null) return;
        if (AppGlobals.androidVersion<6) return;
        float v = Float.parseFloat(speedEdit.getText().toString());
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Opens the expansion zip and builds the entry path from the book and chapter. For example,
     * `passusNo` "12" and `chapterNo` "7" give "12/12_007.mp3". It then prepares a `MediaPlayer`
     * on that entry's bytes and wires up the progress, follow, completion and error callbacks. Any
     * failure sets mode 0 and shows a toast.
     */
    private void startPlayback()
    {

        try {

            // Both version arguments are 50; a null result means the expansion file could not be
            // opened.
            ZipResourceFile loader = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), 50, 50);
            if (loader == null) {
                Toast.makeText(this, "語音檔案載入錯誤", Toast.LENGTH_SHORT).show();
                return;
            }

            String titleStr = getTitleSuffix();

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Logs the available memory before a new player is created.
            Log.i(" memory free A " + titleStr, "" + mi.availMem  );



            String bookCode = AppGlobals.passusNo;

            int index = Integer.parseInt(AppGlobals.chapterNo);
            String fileName = String.format("%s/%s_%03d.mp3",bookCode, bookCode, index);
            // Used only to check that the entry exists; the stream is closed at once and the file
            // descriptor below is what the player reads.
            InputStream entry = loader.getInputStream(fileName);
            if (entry == null) {
                Toast.makeText(this, "檔案下載錯誤(getInputStream)", Toast.LENGTH_SHORT).show();
            } else {
                entry.close();
                AssetFileDescriptor afd = loader.getAssetFileDescriptor(fileName);
                if ( afd != null )
                {
                    // Mode 1 is set before preparation, so while preparing `togglePlayback`
                    // neither resumes nor treats the player as playing.
                    setPlayMode( 1 );

                    mediaPlayer = new MediaPlayer();
                    // The offset and length limit the player to this entry's bytes inside the zip
                    // file.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The player does not need the descriptor once `setDataSource` has returned.
                    afd.close();
                    applyPlaybackSpeed();
                    // Preparation is asynchronous; `onPrepared` starts playback, seeks to
                    // `seekPosition`, and only then creates the progress timer.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            mp.seekTo(seekPosition);
                            // The seek bar range is in milliseconds, the same unit as
                            // `getCurrentPosition`, so progress and `seekTo` values map one to
                            // one.
                            seekBar.setMax(mediaPlayer.getDuration());
                            progressTimer = new Timer();
                            // Runs every 50 ms, starting at once, on the timer's own thread; list
                            // scrolling is posted back with `runOnUiThread`.
                            progressTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (!seeking) {
                                        try {
                                            if (mediaPlayer!=null) {
                                                seekBar.setProgress(mediaPlayer.getCurrentPosition());

                                                if ( followCheckBox.isChecked() )
                                                {
                                                    // Scroll to the verse matching the playback position, shifted by the follow offset
                                                    Double got = (double) mediaPlayer.getCurrentPosition();
                                                    Double max = (double) mediaPlayer.getDuration();
                                                    Double mod = (double) passages.size();

                                                    // Row index is floor(position / duration * row
                                                    // count) plus the follow offset. For example, 30000
                                                    // ms of 120000 ms with 40 rows gives 10, and the
                                                    // default offset of 4 makes it 14. The result is
                                                    // then clamped to the range 0 to size - 1, and an
                                                    // empty list clamps to 0.
                                                    int correct = (int) (got / max * mod)
                                                            + Integer.valueOf(followText.getText().toString()).intValue();

                                                    if (correct>=passages.size())
                                                        correct = passages.size() -1;

                                                    if (correct<0)
                                                        correct = 0;

                                                    final int target = correct;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listView.setSelection(     target);
                                                            listView.clearFocus();
                                                            listView.smoothScrollToPosition(target);
                                                        }
                                                    });

                                                }
                                            }
                                        } catch (Exception ex1)
                                        {
                                        }
                                    }
                                }
                            }, 0, 50);
                        }
                    });

                    passageAdapter.notifyDataSetChanged();
                    // When a chapter ends, the timer is stopped, the chapter number goes up by one
                    // and the player is released. `seekPosition` is reset to 0, so the next
                    // chapter plays from its start. The rows are reloaded and playback continues.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            Log.d("onCompletion", "CHAPTER_NO" + AppGlobals.chapterNo  );

                            progressTimer.purge();
                            progressTimer.cancel();
                            progressTimer = null;

                            int chapterNo = Integer.parseInt(AppGlobals.chapterNo );
                            chapterNo = chapterNo + 1;
                            AppGlobals.chapterNo = Integer.toString(chapterNo);


                            mediaPlayer.release();

                            mediaPlayer = null;
                            seekPosition = 0;

                            // Wraps back to the first chapter. For example, with `chapterCount`
                            // "50", chapter 50 becomes 51, which is over the count, so it becomes
                            // "1".
                            if (chapterNo>Integer.parseInt(AppGlobals.chapterCount))
                                AppGlobals.chapterNo = "1";

                            loadPassages();
                            listView.setSelection(1);
                            listView.clearFocus();
                            listView.smoothScrollToPosition(1);
                            startPlayback();

                        }
                    });
                    // Returning false makes `MediaPlayer` call the completion listener after an
                    // error, so a failed chapter leads on to the next one.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    // Success returns here, skipping the failure toast and the reset to mode 0
                    // below.
                    return;
                }
                Toast.makeText(this, "檔案下載錯誤(getAssetFileDescriptor)", Toast.LENGTH_SHORT).show();
            }
            // Reached when the entry stream or its file descriptor could not be obtained.
            setPlayMode( 0 );
        }catch (Exception ex111) {
            setPlayMode( 0 );
            Toast.makeText(LawDetailActivity.this,ex111.getMessage().toString() ,Toast.LENGTH_SHORT).show();
            ex111.printStackTrace();
        }
    }

    /**
     * Pauses a playing player and keeps it, along with its position, then blocks the calling
     * thread for one second. With no player, or one that is not playing, it does nothing.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer==null) return;

            if  (mediaPlayer.isPlaying())
            {

                mediaPlayer.pause();
                Thread.sleep(1000);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as `pausePlayback`, but also sets the play button label back to "播".
     */
    public void pauseAndShowPlay() {
        try {
            if (mediaPlayer==null) return;

            if  (mediaPlayer.isPlaying())
            {

                mediaPlayer.pause();
                playButton.setText("播");
                Thread.sleep(1000);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Builds the screen in order: toolbar, then controls, then stored settings with defaults of
     * "18", "4", "1.0" and false. Next come the seek bar, then the rows, which `loadPassages`
     * fills before the adapter is attached so the first layout has data, and finally ads, unless
     * they are switched off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_detail);

        // Toolbar
        toolbar =   (Toolbar) findViewById(R.id.law_detail_toolbar);
        toolbar.setTitle(AppGlobals.titleText);
        setSupportActionBar(toolbar);

        initViews();




        fontSizeText.setText(getSharedPreferences("ek_config", MODE_PRIVATE).getString("font_size", "18"));
        followText.setText(getSharedPreferences("ek_config", MODE_PRIVATE).getString("follow", "4"));
        speedEdit.setText(getSharedPreferences("ek_config", MODE_PRIVATE).getString("speed", "1.0"));
        followCheckBox.setChecked(    getSharedPreferences("ek_config", MODE_PRIVATE).getBoolean("followText", false));


        setTitle("播放畫面"  );

        seekBar = (SeekBar) findViewById(R.id.playSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekListener());

        adLayout = (RelativeLayout) findViewById(R.id.relDetailAd);

        listView = (ListView) findViewById(R.id.lvLawdetail);

        loadPassages();

        passageAdapter =   new PassageAdapter(this);

        listView.setAdapter(passageAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });


        adLayout = (RelativeLayout) findViewById(R.id.relDetailAd);

        // Ads load only when `removeAdSetting` is "N". With any other value, the ad area is
        // collapsed to zero height.
        if (AppGlobals.removeAdSetting.equals("N")) {
            try {

                executor = Executors.newFixedThreadPool(1);
                initAds();

            } catch (Exception ex) {
                Log.e("error here 1 : ", ex.getMessage());
            }
        } else {
            adLayout.getLayoutParams().height = 0;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.law_detail_menu, menu);
        return true;
    }

    /**
     * Saves the current chapter and position to `bible_play_his`, updating the record for this
     * testament and book or inserting one, then releases the player, timer and executor. With no
     * live player, the last stored `seekPosition` is saved instead.
     */
    @Override
    protected void onDestroy() {

        StringBuffer sb = new StringBuffer();
        Object[] bindArgs;
        if (mediaPlayer != null) seekPosition = mediaPlayer.getCurrentPosition();


        String    SQLsb =  " select * from bible_play_his  where testament = ? AND passus_no = ?   ";

        Cursor c = AppGlobals.database.rawQuery(SQLsb, new String[] {
                String.valueOf(AppGlobals.testament), String.valueOf(AppGlobals.passusNo) });
        c.moveToFirst();
        if (c.getCount()== 0)
        {
            sb = new StringBuffer();
            sb.append( "insert into bible_play_his  ( " );
            sb.append( " testament  ," );
            sb.append( " passus_no  ," );
            sb.append( " passus  ," );
            sb.append( " chapter  ," );
            sb.append( " chapter_no  ," );
            sb.append( " nodus  ," );
            sb.append( " nodus_no  ," );
            sb.append( " seek_position  ) " );

            sb.append( " values ( " );
            sb.append( "    ? " );

            sb.append( "  , ? " );
            sb.append( "  , ? " );

            sb.append( "  , ? " );
            sb.append( "  , ? " );

            sb.append( "  , ? " );
            sb.append( "  , ? " );

            sb.append( "  , " + Integer.toString(seekPosition));
            sb.append( " ) " );

            // The seven placeholders take the testament, then `passusNo` for `passus_no` and
            // `passus`, then `chapterNo` for `chapter`, `chapter_no`, `nodus` and `nodus_no`.
            // `seek_position` is written into the SQL as an integer literal.
            bindArgs = new Object[] {
                    String.valueOf(AppGlobals.testament),
                    String.valueOf(AppGlobals.passusNo),
                    String.valueOf(AppGlobals.passusNo),
                    String.valueOf(AppGlobals.chapterNo),
                    String.valueOf(AppGlobals.chapterNo),
                    String.valueOf(AppGlobals.chapterNo),
                    String.valueOf(AppGlobals.chapterNo) };
        } else
        {
            sb = new StringBuffer();
            sb.append( "Update bible_play_his " );

            sb.append( " SET chapter_no = ? "  );
            sb.append( "  , seek_position = " + Integer.toString(seekPosition)  );

            sb.append( " WHERE testament = ? " );
            sb.append( " AND   passus_no = ? " );

            // Order matches the statement: `chapter_no` first, then the two WHERE keys.
            bindArgs = new Object[] {
                    String.valueOf(AppGlobals.chapterNo),
                    String.valueOf(AppGlobals.testament),
                    String.valueOf(AppGlobals.passusNo) };
        }
        c.close();

        // The cursor is closed first, and the single write then runs on the shared database.
        AppGlobals.database.execSQL(sb.toString(), bindArgs);


        if  (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (progressTimer!=null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (executor != null) executor.shutdown();

        super.onDestroy();
    }

    /**
     * Back pauses playback, opens `LawSubActivity` and finishes this screen, returning true so the
     * default back handling does not also run. Other keys go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            pausePlayback();

            Intent intent = new Intent();
            intent.setClass(LawDetailActivity.this   , LawSubActivity.class);
            startActivity(intent);


            finish();

            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }



    /**
     * Move first and settings are consumed with no action. Edit faves pauses, resets to mode 0,
     * opens `LawBookmarkActivity` and finishes. Exit behaves like the back key. Unknown ids go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.action_move_first:
            case R.id.action_settings:
                return true;
            case R.id.action_edit_faves:
                pauseAndShowPlay();
                AppGlobals.playMode = 0;
                setPlayMode(AppGlobals.playMode);
                startActivity(new Intent(LawDetailActivity.this, LawBookmarkActivity.class));
                finish();
                return true;
            case R.id.action_exit:

                pausePlayback();

                Intent intent = new Intent();
                intent.setClass(LawDetailActivity.this   , LawSubActivity.class);
                startActivity(intent);


                finish();



                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only delegates; nothing here pauses playback, so audio keeps playing when the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    /**
     * Only delegates; the player and timer are released in `onDestroy`, not here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
    }





    /**
     * Feeds the `ListView` from `passages`. `getItem` returns null and `getItemId` returns 0, so
     * only `getCount` and `getView` supply data. Each row shows the id, `nodus_text` and
     * `content_text`, with the content sized from the current font text.
     */
    public class PassageAdapter extends BaseAdapter
    {
        int selectedIndex=0;
        private LayoutInflater    inflater;

        /**
         * Keeps an inflater for the given context to build rows from `row_law_detail`.
         */
        public PassageAdapter(Context c)
        {
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // Read on each layout, so `passages` must be filled before the list is laid out or
            // notified.
            return passages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds or reuses a row and fills it from `passages` at `position`. Both branches bind
         * the same fields and reapply the text size, so a font change shows up once the list is
         * refreshed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {




            ViewHolder holder = null;
        try
        {

                // A fresh row is inflated when there is no recycled view, or when it carries no
                // holder tag.
                if ( (convertView == null) || (convertView.getTag()== null))
                {

                    convertView = inflater.inflate(R.layout.row_law_detail, parent, false);
                    holder = new ViewHolder();
                    holder.textId =  (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_id);
                    holder.textTestament =  (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Testament);
                    holder.textPassusNo = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Passus_No);
                    holder.textPassus = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Passus);
                    holder.textChapter = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Chapter);
                    holder.textChapterNo = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Chapter_No);

                    holder.textNodus = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Nodus);
                    holder.textNodusText = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Nodus_Text);
                    holder.textContent = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Content_Text);

                    holder.textBookmark = (TextView)convertView.findViewById(R.id.chkLawDetail_Bookmark);

                    holder.textWishList = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Wish_List);




                    // Each map lookup assumes the key holds a non-null value; a null column makes
                    // `toString` throw, and the catch below prints the exception.
                    HashMap oLinio = (HashMap) passages.get(position);

                    String _id      =  oLinio.get("_id").toString();
                    String testament      =  oLinio.get("testament").toString();
                    String passus_no      =  oLinio.get("passus_no").toString();
                    String passus      =  oLinio.get("passus").toString();
                    String chapter      =  oLinio.get("chapter").toString();
                    String chapter_no      =  oLinio.get("chapter_no").toString();
                    String nodus      =  oLinio.get("nodus").toString();
                    String nodus_text      =  oLinio.get("nodus_text").toString();
                    String content_text      =  oLinio.get("content_text").toString();
                    String bookmark      =  oLinio.get("bookmark").toString();
                    String wish_list      =  oLinio.get("wish_list").toString();

                    holder.textId.setText(_id);
                    holder.textNodusText.setText(nodus_text);
                    holder.textContent.setText(content_text);

                    // Size is in dip, taken straight from the font text; for example "18" gives
                    // 18dip.
                    holder.textContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt( fontSizeText.getText().toString()) );

                    // The holder is stored as the tag, so a recycled row can be told apart from a
                    // new one.
                    convertView.setTag(holder);

                } else{
                    // A recycled row already has its holder, but the views are looked up again
                    // before rebinding.
                    holder = (ViewHolder) convertView.getTag();

                    holder.textId =  (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_id);
                    holder.textTestament =  (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Testament);
                    holder.textPassusNo = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Passus_No);
                    holder.textPassus = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Passus);
                    holder.textChapter = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Chapter);
                    holder.textChapterNo = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Chapter_No);

                    holder.textNodus = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Nodus);
                    holder.textNodusText = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Nodus_Text);
                    holder.textContent = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Content_Text);

                    holder.textBookmark = (TextView)convertView.findViewById(R.id.chkLawDetail_Bookmark);

                    holder.textWishList = (TextView)convertView.findViewById(R.id.txtDbLawDetailRow_Wish_List);




                    HashMap oLinio = (HashMap) passages.get(position);

                    String _id      =  oLinio.get("_id").toString();
                    String testament      =  oLinio.get("testament").toString();
                    String passus_no      =  oLinio.get("passus_no").toString();
                    String passus      =  oLinio.get("passus").toString();
                    String chapter      =  oLinio.get("chapter").toString();
                    String chapter_no      =  oLinio.get("chapter_no").toString();
                    String nodus      =  oLinio.get("nodus").toString();
                    String nodus_text      =  oLinio.get("nodus_text").toString();
                    String content_text      =  oLinio.get("content_text").toString();
                    String bookmark      =  oLinio.get("bookmark").toString();
                    String wish_list      =  oLinio.get("wish_list").toString();

                    holder.textId.setText(_id);
                    holder.textNodusText.setText(nodus_text);
                    holder.textContent.setText(content_text);

                    holder.textContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt( fontSizeText.getText().toString()) );
                }




        }
        catch (Exception e1)
        {
            e1.getMessage().toString();
            e1.printStackTrace();
        }




            return convertView;
        }
    }

    /**
     * Connects the seek bar to the player. While a drag is in progress, the timer stops moving the
     * bar, and on release the player jumps to the chosen millisecond. With no player, releasing
     * the bar has no effect on audio.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the timer task from overwriting the user's drag.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            if  (mediaPlayer!=null) {
               // Progress is in milliseconds because `onPrepared` set the bar's max to the
               // duration.
               mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }


    /**
     * Caches a row's TextViews in its tag; it is static, so it holds no reference to the activity.
     */
    public static class ViewHolder
    {


        public TextView textId;

        public TextView textTestament;
        public TextView  textPassusNo;

        public TextView textPassus;
        public TextView textChapter;
        public TextView textChapterNo;

        public TextView textNodus;
        public TextView textNodusText;

        public TextView  textContent;
        public TextView  textBookmark;


        public TextView  textWishList;

    }


}
