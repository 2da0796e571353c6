package com.pelmetra.qmloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmetra.qmloader.Utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The raw bytes of loaded images, one file each in the cache folder. Keys hold URLs, so a file is
 * named by the MD5 of its key. Past the maximum size in bytes the oldest files go.
 */
public class DiskCache {
    private final int maxSize;
    private final File dir;

    public DiskCache(int maxSize, File dir) {
        this.maxSize = maxSize;
        this.dir = dir;
    }

    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean contains(String key) {
        return file(key).isFile();
    }

    public synchronized byte[] getBytes(String key) throws IOException {
        File file = file(key);
        return file.isFile() ? FileUtils.readFileToByteArray(file) : null;
    }

    public Bitmap get(String key) throws IOException {
        byte[] bytes = getBytes(key);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public synchronized void put(String key, byte[] bytes) throws IOException {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(bytes);
        }
        File[] files = dir.listFiles();
        long total = 0;
        for (File file : files) total += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; total > maxSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }
}
