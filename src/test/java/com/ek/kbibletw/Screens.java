package com.ek.kbibletw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Walks the screens as a user does: the book list, a book's chapters, the verse screen. */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a row of the activity's list, then starts the screen that the click asked for. */
    static <T extends Activity> ActivityController<T> choose(Activity from, int listId, int position, Class<T> next) {
        shadowOf((ListView) from.findViewById(listId)).performItemClick(position);
        return started(from, next);
    }

    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup();
    }

    /** Starts the app and opens the verse screen of a book's chapter, both counted from 0. */
    static ActivityController<LawDetailActivity> openChapter(int book, int chapter) {
        MainMenuActivity main = Robolectric.setupActivity(MainMenuActivity.class);
        LawSubActivity sub = choose(main, R.id.lvMainMenu, book, LawSubActivity.class).get();
        return choose(sub, R.id.lvLawSub, chapter, LawDetailActivity.class);
    }

    /**
     * Writes the OBB that the audio reader opens, each entry stored uncompressed and holding its own
     * path and a line end, and lets MediaPlayer play an entry's bytes for durationMs.
     */
    static void writeAudio(Context context, int durationMs, String... paths) throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = new File(context.getObbDir(), "main.50." + context.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String path : paths) {
                byte[] bytes = (path + "\n").getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(path);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
        // A source is known by the line that starts at its offset, so only the right bytes play.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer bytes = ByteBuffer.allocate(64);
            try {
                new FileInputStream(fd).getChannel().read(bytes, offset);
            } catch (IOException e) {
                return "unreadable";
            }
            String text = new String(bytes.array(), 0, bytes.position(), StandardCharsets.UTF_8);
            return text.substring(0, Math.max(0, text.indexOf('\n')));
        });
    }
}
