// Stand-in for SnappyDB's DBFactory: opens a small file-backed key-value store in the app's files
// folder ("snappydb", one file per key). Values survive restarts like SnappyDB's own store.
package com.snappydb;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class DBFactory {

    private static final String DEFAULT_DBNAME = "snappydb";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object LOCK = new Object();

    public static DB open(Context context) throws SnappydbException {
        File dir = new File(context.getFilesDir(), DEFAULT_DBNAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SnappydbException("Could not open database folder " + dir);
        }
        return new FileDB(dir);
    }

    private static class FileDB implements DB {

        private final File mDir;

        FileDB(File dir) {
            mDir = dir;
        }

        @Override
        public void put(String key, String value) throws SnappydbException {
            if (value == null) {
                throw new SnappydbException("Value must not be null");
            }
            File file = fileOf(key);
            File tmp = new File(mDir, file.getName() + ".tmp");
            synchronized (LOCK) {
                try {
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(value.getBytes(UTF8));
                    } finally {
                        out.close();
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("rename failed");
                    }
                } catch (IOException e) {
                    tmp.delete();
                    throw new SnappydbException("Failed to put " + key, e);
                }
            }
        }

        @Override
        public void putBoolean(String key, boolean value) throws SnappydbException {
            put(key, String.valueOf(value));
        }

        @Override
        public String get(String key) throws SnappydbException {
            File file = fileOf(key);
            synchronized (LOCK) {
                if (!file.isFile()) {
                    throw new SnappydbException("Failed to get " + key + ": NotFound");
                }
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] data = new byte[(int) file.length()];
                        int read = 0;
                        while (read < data.length) {
                            int n = in.read(data, read, data.length - read);
                            if (n < 0) break;
                            read += n;
                        }
                        return new String(data, 0, read, UTF8);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new SnappydbException("Failed to get " + key, e);
                }
            }
        }

        @Override
        public boolean getBoolean(String key) throws SnappydbException {
            return Boolean.parseBoolean(get(key));
        }

        @Override
        public void del(String key) throws SnappydbException {
            File file = fileOf(key);
            synchronized (LOCK) {
                if (file.exists() && !file.delete()) {
                    throw new SnappydbException("Failed to delete " + key);
                }
            }
        }

        @Override
        public void close() {
            // Nothing is held open between calls.
        }

        /** One file per key, named by the key's UTF-8 bytes in hex so any key is a safe name. */
        private File fileOf(String key) throws SnappydbException {
            if (key == null || key.length() == 0) {
                throw new SnappydbException("Key must not be empty");
            }
            StringBuilder name = new StringBuilder();
            for (byte b : key.getBytes(UTF8)) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(mDir, name.toString());
        }
    }
}
