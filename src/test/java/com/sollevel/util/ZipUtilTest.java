/*
 * Round-trips a folder through ZipUtil: two files, one of them in a subfolder, are zipped into a
 * private download folder and extracted into another private folder, then read back.
 * extractZipFile takes folder names and resolves them as the context's private folders. That is
 * why the test builds the zip path itself but passes "download" and "unpacked" as names.
 */
package com.sollevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    private static void write(File file, String text) throws IOException {
        // Creating the missing parent folders lets the nested json file be written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A folder zipped the way the log collector does it comes back whole through the profile unzip. */
    @Test
    public void zipWrittenAndReadBack() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File src = context.getDir("logs", Context.MODE_PRIVATE);
        write(new File(src, "om.log"), "first line\n");
        write(new File(src, "json/connection.json"), "{\"ssid\":\"Cafe\"}");
        File zip = new File(context.getDir("download", Context.MODE_PRIVATE), "logs.zip");

        assertTrue(ZipUtil.addFilesToRootDirectoryOfZipFile(src, zip.getPath()));
        assertTrue(ZipUtil.extractZipFile(context, "download", "logs.zip", "unpacked"));

        File out = context.getDir("unpacked", Context.MODE_PRIVATE);
        assertEquals("first line\n", read(new File(out, "om.log")));
        // The nested path survives, so entries keep their folders relative to the source root.
        assertEquals("{\"ssid\":\"Cafe\"}", read(new File(out, "json/connection.json")));
        // A missing zip yields false, not an exception.
        assertTrue(!ZipUtil.extractZipFile(context, "download", "missing.zip", "unpacked"));
    }
}
