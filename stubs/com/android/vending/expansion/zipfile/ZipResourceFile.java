// Stand-in for the expansion files' entries (not served): it reads the zip central directories itself,
// so that a stored entry can be handed to MediaPlayer as a range of its zip file.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int STORED = 0;

    private static final class Entry {
        File file;
        int method;
        long headerOffset;
        long size;
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /** Adds the entries of a zip file; an entry of a later file replaces one of the same path. */
    void addZipFile(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ByteBuffer end = read(raf, Math.max(0, raf.length() - 0xFFFF - 22), (int) Math.min(raf.length(), 0xFFFF + 22));
            int pos = end.limit() - 22;
            while (pos >= 0 && end.getInt(pos) != END_SIGNATURE) {
                pos--;
            }
            if (pos < 0) {
                throw new IOException("not a zip file: " + file);
            }
            int count = end.getShort(pos + 10) & 0xFFFF;
            ByteBuffer dir = read(raf, end.getInt(pos + 16) & 0xFFFFFFFFL, end.getInt(pos + 12));
            int at = 0;
            for (int i = 0; i < count; i++) {
                if (dir.getInt(at) != CENTRAL_SIGNATURE) {
                    throw new IOException("bad central directory: " + file);
                }
                int nameLength = dir.getShort(at + 28) & 0xFFFF;
                Entry entry = new Entry();
                entry.file = file;
                entry.method = dir.getShort(at + 10) & 0xFFFF;
                entry.size = dir.getInt(at + 20) & 0xFFFFFFFFL;
                entry.headerOffset = dir.getInt(at + 42) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                dir.position(at + 46);
                dir.get(name);
                entries.put(new String(name, "UTF-8"), entry);
                at += 46 + nameLength + (dir.getShort(at + 30) & 0xFFFF) + (dir.getShort(at + 32) & 0xFFFF);
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The entry's bytes, or null when no file holds the path. */
    public InputStream getInputStream(String path) throws IOException {
        Entry entry = entries.get(path);
        if (entry == null) {
            return null;
        }
        ZipFile zip = new ZipFile(entry.file);
        return zip.getInputStream(zip.getEntry(path));
    }

    /** The entry's bytes inside its zip file, or null when none is stored uncompressed under the path. */
    public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException {
        Entry entry = entries.get(path);
        if (entry == null || entry.method != STORED) {
            return null;
        }
        long dataOffset;
        try (RandomAccessFile raf = new RandomAccessFile(entry.file, "r")) {
            ByteBuffer header = read(raf, entry.headerOffset, 30);
            dataOffset = entry.headerOffset + 30 + (header.getShort(26) & 0xFFFF) + (header.getShort(28) & 0xFFFF);
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, dataOffset, entry.size);
    }
}
