/*
 * Shows the app's main list of passages, one row per distinct testament and passage read from the
 * bible table, and opens the passage screen when a row is tapped. onCreate first makes sure the
 * bundled SQLite file has been copied from assets, opens it into AppGlobals.database, and ensures
 * an index and a play-history table exist. Only then does it load the menu rows, so the database
 * must be open before loadMenuItems runs. Rows live in menuItems as HashMaps that MenuAdapter and
 * the click listener both read by position. Banner ads load unless the stored removal setting is
 * "Y", through a one-thread executor that posts the setup back to the main thread.
 */
package com.ek.kbibletw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.selvera.AppGlobals;

public class MainMenuActivity extends AppCompatActivity {

    private AdView adView;
    private MenuAdapter menuAdapter;
    private ListView menuListView;
    /**
     * Each entry is a HashMap keyed menu_id, menu_rowid, menu_testament, menu_passus_no,
     * menu_passus and menu_wish_list, filled by loadMenuItems; list positions match ListView
     * positions.
     */
    private List menuItems = new ArrayList();
    private RelativeLayout relMainMenuAd;
    /**
     * Single-thread pool created in onCreate only when ads are shown, and null otherwise, which
     * onDestroy checks before calling shutdown.
     */
    private ExecutorService executor;
    private Button btnRemoveAd;


    /**
     * Builds a request configuration with a fixed test device list, applies it globally through
     * MobileAds, then loads a banner into the layout's adView. Load failures are only logged under
     * the tag Ads, and exceptions here are caught so ad problems do not stop the screen.
     */
    private void initAds() {
        try{
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = md5Hex(android_id).toUpperCase();
            this.adView = (AdView)findViewById(R.id.adView);
            List testDeviceIds = Collections.singletonList("0204C317B3312D8BA2EA90FA67AAE45E");
            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            builder.setTestDeviceIds(testDeviceIds).build();
            RequestConfiguration config = builder.build();
            MobileAds.setRequestConfiguration(config);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    error.getDomain();
                    error.getCode();
                    error.getMessage();
                    error.getCause();
                    Log.d("Ads", error.toString());
                    return;
                }
            });
        } catch ( Exception ex) {
            String err = ex.getMessage().toString();
        }
    }

    /**
     * Returns the MD5 digest of the message's default-charset bytes as lowercase hex, two
     * characters per byte, so 32 characters for the 16-byte digest; returns an empty string if MD5
     * is not available.
     */
    public static final String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<hash.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than "ffffffff". A byte of 10 gives "a", which the next line pads to "0a"
                // to keep every byte two digits wide.
                String hex = Integer.toHexString(0xFF & hash[i]);
                if(hex.length() == 1) hex = "0" + hex;
                hexString.append(hex);
            }//end for
            return hexString.toString();
        }//end try
        catch (NoSuchAlgorithmException e) {
        }//end catch
        return "";
    }//end md5Hex

    private void setupRemoveAdButton() {
        btnRemoveAd.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private void loadMenuItems(){
        String sql;
        Cursor cur;

        int itm_size;

        // Grouping by testament, passus_no and passus yields one row per passage, while rowid and
        // wish_list are constant 0 columns. The label is three spaces, the testament, a space, the
        // number, a dash and the name, so testament T, number 3 and name N become "   T 3 - N".
        // Rows are ordered by passus_no.
        sql =   " select  _id , 0 as rowid  , " +
                "testament  , passus_no    , " +
                "( '   ' || testament || ' ' || passus_no || ' - ' || passus ) as passus   , " +
                "0 as wish_list" +
                " from bible " +
                " group by testament, passus_no, passus " +
                " order by passus_no ";

        cur = AppGlobals.database.rawQuery(sql, null);
        // The column order in the select fixes the indexes 0 to 5 read below.
        cur.moveToFirst();
        itm_size = cur.getCount();
        // Clearing first keeps a repeated call from appending duplicate rows.
        menuItems.clear();
        // Each row is converted inside its own try, so a failed read of one row is printed and the
        // loop continues with the next.
        do try {
            HashMap map = new HashMap();

            map.put("menu_id", cur.getString(0));
            map.put("menu_rowid", cur.getString(1));
            map.put("menu_testament", cur.getString(2));
            map.put("menu_passus_no", cur.getString(3));
            map.put("menu_passus", cur.getString(4));
            map.put("menu_wish_list", cur.getString(5));

            this.menuItems.add(map);
        } catch (Exception ex) {
            String err = ex.getMessage().toString();
            System.out.println(err);
            ex.getMessage().toString();
        } while (cur.moveToNext());
        cur.close();
    }


    /**
     * Holds the TextViews of one row_menu view; it is stored as the view's tag so a recycled row
     * can be recognised.
     */
    public static class ViewHolder {
        public TextView idText;
        public TextView rowIdText;

        public TextView testamentText;
        public TextView passusNoText;
        public TextView passusText;
        public TextView wishListText;
    }

    /**
     * Feeds menuItems into the ListView through the row_menu layout, showing only the id and the
     * passage label and highlighting the row whose passage number is selected.
     */
    public class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return MainMenuActivity.this.menuItems.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            try {
                String mapIdTxt;
                String mapRowIdTxt;
                String mapTestamentTxt;
                String mapPassusNoTxt;
                String mapPassusTxt;
                String mapWishListTxt;
                // A view without a tag is treated as fresh and inflated; a tagged recycled view
                // goes to the else branch, which rebinds the same fields.
                if ((view == null) || (view.getTag() == null)) {
                    view = this.inflater.inflate(R.layout.row_menu, parent, false);
                    ViewHolder holder = new ViewHolder();
                    RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rlDbMenu);
                    // Keeps each row at least 120 pixels tall.
                    rl.setMinimumHeight(120);
                    holder.idText = ((TextView) view.findViewById(R.id.txtDbMenuID));
                    holder.rowIdText = ((TextView) view.findViewById(R.id.txtDbMenuRowID));

                    holder.testamentText = ((TextView) view.findViewById(R.id.txtDbMenuTestament));
                    holder.passusNoText = ((TextView) view.findViewById(R.id.txtDbMenuPassusNo));
                    holder.passusText = ((TextView) view.findViewById(R.id.txtDbMenuPassus));
                    holder.wishListText = ((TextView) view.findViewById(R.id.txtDbMenuWishList));


                    HashMap map = (HashMap) MainMenuActivity.this.menuItems.get(pos);

                    mapIdTxt = map.get("menu_id").toString();
                    mapRowIdTxt = map.get("menu_rowid").toString();
                    mapTestamentTxt = map.get("menu_testament").toString();
                    mapPassusNoTxt = map.get("menu_passus_no").toString();
                    mapPassusTxt = map.get("menu_passus").toString();
                    mapWishListTxt = map.get("menu_wish_list").toString();

                    holder.idText.setText(mapIdTxt);
                    holder.passusText.setText(mapPassusTxt);

                    // Light blue marks the row whose passus_no equals AppGlobals.selectedPassusNo
                    // and every other row is white; the comparison is on string values, so "3"
                    // matches only "3".
                    rl.setBackgroundColor(AppGlobals.selectedPassusNo.equals(mapPassusNoTxt) ? MainMenuActivity.this.getResources().getColor(R.color.md_light_blue_100) : MainMenuActivity.this.getResources().getColor(R.color.md_white_1000));

                    view.setTag(holder);
                } else {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    vh.idText = ((TextView) view.findViewById(R.id.txtDbMenuID));
                    vh.rowIdText = ((TextView) view.findViewById(R.id.txtDbMenuRowID));

                    vh.testamentText = ((TextView) view.findViewById(R.id.txtDbMenuTestament));
                    vh.passusNoText = ((TextView) view.findViewById(R.id.txtDbMenuPassusNo));
                    vh.passusText = ((TextView) view.findViewById(R.id.txtDbMenuPassus));
                    vh.wishListText = ((TextView) view.findViewById(R.id.txtDbMenuWishList));

                    HashMap map = (HashMap) MainMenuActivity.this.menuItems.get(pos);
                    mapIdTxt = map.get("menu_id").toString();

                    mapRowIdTxt = map.get("menu_rowid").toString();
                    mapTestamentTxt = map.get("menu_testament").toString();
                    mapPassusNoTxt = map.get("menu_passus_no").toString();
                    mapPassusTxt = map.get("menu_passus").toString();
                    mapWishListTxt = map.get("menu_wish_list").toString();

                    vh.idText.setText(mapIdTxt);
                    vh.passusText.setText(mapPassusTxt);

                    // The recycled branch must reset the colour too, otherwise a reused view would
                    // keep the highlight of the row it last showed.
                    view.findViewById(R.id.rlDbMenu).setBackgroundColor(AppGlobals.selectedPassusNo.equals(mapPassusNoTxt) ? MainMenuActivity.this.getResources().getColor(R.color.md_light_blue_100) : MainMenuActivity.this.getResources().getColor(R.color.md_white_1000));
                }
            } catch (Exception ex) {
                String err = ex.getMessage().toString();
                ex.printStackTrace();
            }
            // Errors during binding are printed and whatever view exists at that point is
            // returned.
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        // Reads the ad removal flag from the ek_config preferences, defaulting to "N" when it was
        // never stored; the ad branch below tests it for "Y".
        AppGlobals.removeAdSetting = getSharedPreferences("ek_config", MODE_PRIVATE).getString("law_remove_ad", "N");

        int verNo = getAppVersionCode(this);

        // The copy runs when either the asset or the on-disk file is reported missing, and it then
        // overwrites whatever file is there.
        if ( !isDatabaseCopied(AppGlobals.databaseName) ) {
            try {
                copyDatabaseFromAssets(AppGlobals.databaseName, true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        try {
            String dbPath;

            dbPath = getDatabasePath(AppGlobals.databaseName).getPath();

            AppGlobals.dbPath = dbPath;
            // Opening comes after the copy so the bundled file is read rather than a newly created
            // empty one; the unique index on law_book allows one row per bookmark, passage, law
            // number and sub-number.
            AppGlobals.database = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
            AppGlobals.database.execSQL("Create UNIQUE INDEX if not exists Pri_lawbok "+
                    "ON law_book ([bookmark_id], [PASSUS_NO], [law_number], [law_number_sub]) ");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Creates the play history table if absent; the unique index below allows one history row
        // per testament and passage pair, so a second insert for the same pair conflicts.
        AppGlobals.database.execSQL(
                " CREATE TABLE if not exists [bible_play_his](" +
                        "    [bible_play_his_index] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, " +
                        "    [testament] VARCHAR(20) NOT NULL DEFAULT '', " +
                        "    [passus_no] INTEGER NOT NULL DEFAULT 0, " +
                        "    [passus] VARCHAR(50) NOT NULL DEFAULT '', " +
                        "    [chapter] NVARCHAR(50) NOT NULL, " +
                        "    [chapter_no] INTEGER NOT NULL DEFAULT 0, " +
                        "    [nodus] NVARCHAR(50), " +
                        "    [nodus_no] NVARCHAR(50), " +
                        "    [seek_position] INTEGER NOT NULL DEFAULT 0); "
        );
        AppGlobals.database.execSQL(
                        "   CREATE UNIQUE INDEX if not exists [bph01] ON [bible_play_his](" +
                        "    [testament], " +
                        "    [passus]);"
        );




        int aVersion = getAndroidMajorVersion();


        AppGlobals.androidVersion = aVersion;


        relMainMenuAd = ((RelativeLayout) findViewById(R.id.relMainMenuAd));

        btnRemoveAd = ((Button) findViewById(R.id.btnRemveAd));
        setupRemoveAdButton();
        relMainMenuAd = ((RelativeLayout) findViewById(R.id.relMainMenuAd));


        this.menuListView = ((ListView) findViewById(R.id.lvMainMenu));


        // Rows must be loaded before the adapter is attached, since getCount reads menuItems
        // directly.
        loadMenuItems();

        this.menuAdapter = new MenuAdapter(this);
        this.menuListView.setAdapter(this.menuAdapter);

        // A tap records the chosen testament and passage number in AppGlobals, redraws the list so
        // the highlight moves, opens LawSubActivity and finishes this screen.
        this.menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id_of_row) {
                Intent intent = new Intent();

                HashMap map = (HashMap) MainMenuActivity.this.menuItems.get(position);

                String mapIdTxt = map.get("menu_id").toString();
                String mapRowIdTxt = map.get("menu_rowid").toString();
                String mapTestamentTxt = map.get("menu_testament").toString();
                String mapPassusNoTxt = map.get("menu_passus_no").toString();
                String mapPassusTxt = map.get("menu_passus").toString();
                String mapWishListTxt = map.get("menu_wish_list").toString();

                AppGlobals.selectedTestament = mapTestamentTxt;
                AppGlobals.selectedPassusNo = mapPassusNoTxt;

                MainMenuActivity.this.menuAdapter.notifyDataSetChanged();

                intent.setClass(MainMenuActivity.this, LawSubActivity.class);
                MainMenuActivity.this.startActivity(intent);

                MainMenuActivity.this.finish();
            }
        });

        // With removal set to "Y" the ad container's height is set to 0, and no executor or ad is
        // created.
        if ( AppGlobals.removeAdSetting.equals("Y")) {
            btnRemoveAd.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = relMainMenuAd.getLayoutParams();
            layoutParams.height = 0;
        }
        else {
            try {
                this.executor = Executors.newFixedThreadPool(1);
                initAdsInBackground();
            } catch (Exception ex) {
                String err = ex.getMessage();
                Log.e("error here 1 : ", err);
            }
        } //end else

        // The remove ad button ends up invisible on both branches.
        btnRemoveAd.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs on the executor thread only to post initAds back to the main looper, so the ad setup
     * itself happens on the UI thread.
     */
    private void initAdsInBackground(){
        executor.submit(new Runnable() {
            @Override
            public void run() {
                initAdsOnMainThread("initAd");
            }
        });
    }

    // Ads must be set up on the UI thread
    private void initAdsOnMainThread(String str) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initAds();
            }
        });
    } //end initAdsOnMainThread

    /**
     * Takes the text before the first dot of Build.VERSION.RELEASE and parses it, so a release of
     * "12.1" gives 12.
     */
    public static int getAndroidMajorVersion(){
        String ver = "";
        try {
            ver=String.valueOf(Build.VERSION.RELEASE);
            ver=ver.substring(0,ver.indexOf("."));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return Integer.valueOf(ver);
    } //end getAndroidMajorVersion

    /**
     * Copies the named asset into the app's database path, creating the parent directory first.
     * The directory is found by removing "/" plus the name from the file path, so
     * ".../databases/x.db" becomes ".../databases". Returns false when opening the asset or
     * writing fails, and true otherwise.
     */
    public boolean copyDatabaseFromAssets(String dbName, boolean overwrite)  {
        InputStream inputStream = null;
        AssetManager assetManager = getAssets();

        try {
            inputStream = assetManager.open(dbName);
            String dbFilePath = getDatabasePath(dbName).getPath();
            String dbDirPath = dbFilePath.replace("/" + dbName, "");
            File dbDir = new File(dbDirPath);

            try {
                if (!(dbDir.exists())) {
                    dbDir.mkdir();
                }
            }
            catch (Exception ignored) {
            }
            File dbFile = new File(dbFilePath);

            // With overwrite set the file is replaced from the asset; the later exists check then
            // finds the file and does not copy a second time.
            if (overwrite) {
                AppGlobals.copyStream(inputStream, new FileOutputStream(dbFile));
            }

            if (!(dbFile.exists())) {
                AppGlobals.copyStream(inputStream, new FileOutputStream(dbFile));
            }

            Thread.sleep(100L);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    } //end copyDatabaseFromAssets

    /**
     * Returns the installed versionCode of the context's package, or 0 if the package lookup
     * fails.
     */
    public int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    } //end getAppVersionCode


    // Checks the bundled database asset and whether it already exists on disk
    private boolean isDatabaseCopied(String dbName) {
        // Any exception, such as a missing asset, yields false, which makes onCreate attempt a
        // copy; true needs both the asset to open and the file to exist.
        InputStream inputStream = null;
        AssetManager assetManager = getAssets();

        try {
            inputStream = assetManager.open(AppGlobals.databaseName);
            inputStream.close();
            String dbFilePath = getDatabasePath(AppGlobals.databaseName).getPath();

            File db = new File(dbFilePath);

            return db.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Settings and about are consumed with no further action, exit closes this screen, and
        // other items go to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.action_about) {
            return true;
        }
        if (id == R.id.action_exit) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy(){
        // Stops the ad executor if it was created, drops the menu rows, then detaches the banner
        // from its parent before destroying it. Errors during cleanup are printed so that
        // super.onDestroy still runs.
        if (this.executor != null) this.executor.shutdown();
        try {
            this.menuItems.clear();
            this.menuItems = null;
            try {

                if (this.adView != null && this.adView.getParent() != null) {
                    ((ViewGroup) this.adView.getParent()).removeView(this.adView);
                }
                this.adView.destroy();

                this.adView = null;
            }
            catch (Exception ex) {
                String err = ex.getMessage().toString();
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            String err = ex.getMessage().toString();
            ex.printStackTrace();
        }
        super.onDestroy();
    } //end onDestroy()

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and sends the app to the background
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            moveTaskToBack(true);
            // Returning true stops the default back handling from running as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
