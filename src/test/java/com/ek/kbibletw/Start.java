/*
 * Launches the app's launcher activity under Robolectric, then prints the activity's action bar
 * title and the trimmed text of each row in the main menu list. It finds the launcher through the
 * package manager's launch intent, so it follows whichever activity the manifest marks as the
 * launcher.
 */
package com.ek.kbibletw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher activity under Robolectric and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and becoming visible. The cast
        // and getSupportActionBar() both expect an AppCompatActivity with an action bar.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.lvMainMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each index. Each
            // row's layout must contain txtDbMenuPassus.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.txtDbMenuPassus);
            System.out.println(row.getText().toString().trim());
        }
    }
}
