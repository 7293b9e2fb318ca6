// Stand-in for the reader of the app's audio expansion files (not served): it opens the main and patch
// zip files of the app's OBB folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    /**
     * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb from the app's OBB
     * folder; a patch entry wins over a main one. Null when neither file exists or one can't be read.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) {
        File obbDir = context.getObbDir();
        String packageName = context.getPackageName();
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (!main.exists() && !patch.exists()) {
            return null;
        }
        try {
            ZipResourceFile files = new ZipResourceFile();
            for (File file : new File[]{main, patch}) {
                if (file.exists()) {
                    files.addZipFile(file);
                }
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
