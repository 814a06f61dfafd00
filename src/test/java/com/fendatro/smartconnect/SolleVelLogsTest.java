/*
 * Checks the SDK's log handling against the replacement server, in two steps that share one
 * started SDK. Logs are first extracted into a zip whose entries are checked. Then they are
 * uploaded, and the callback is expected to see a cellular prompt, an initial status and a final
 * status carrying a ticket id that the server must have recorded. Each callback result is
 * flattened into a string and pushed onto a queue, which Sdk.next drains while it runs the main
 * looper.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.ISMCLogUploader;
import com.fendatro.smartconnect.log.SMCLogInfo;
import com.sollevel.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import server.RecordService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SolleVelLogsTest {

    @Test
    public void logsAreExtractedAndUploaded() throws Exception {
        // The server must be up before the SDK starts, so the upload has somewhere to go.
        ReplacementServer.ensureStarted();
        Context context = Sdk.start();

        final BlockingQueue<String> extracted = new LinkedBlockingQueue<String>();
        SolleVel.extractLogs(new ISMCLoggerCallback() {
            @Override
            public void onLogExtracted(boolean isSuccess, String zipFilePath) {
                extracted.add(isSuccess + " " + zipFilePath);
            }
        });
        File zip = new File(context.getExternalFilesDir(null), Constants.IPASS_LOGS_ZIP);
        // Extraction reports success together with the zip's path under the app's external files
        // folder, so both are checked in one string.
        assertEquals("true " + zip.getPath(), Sdk.next(extracted));
        List<String> entries = new ArrayList<String>();
        ZipFile zipFile = new ZipFile(zip);
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            entries.add(entry.getName());
        }
        zipFile.close();
        // The entry list is the failure message, so a failed check shows what the zip did hold.
        assertTrue(entries.toString(), entries.contains("app_LOG/log1.json"));

        // Robolectric's device has no /data partition; the check for free internal memory looks
        // there, so it is pointed at the app's data folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", context.getDataDir());
        final BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
        SMCUtil.uploadLogs(new ISMCLogUploadCallback() {
            @Override
            public void onUploadStatus(int status, SMCLogInfo logInfo) {
                // Joins the status and ticket id with a space; a null logInfo leaves the ticket
                // empty, which is where the expected "0 " comes from.
                uploads.add(status + " " + (logInfo == null ? "" : logInfo.getTicketId()));
            }

            @Override
            public void allowOverCellular(ISMCLogUploader uploader) {
                uploads.add("cellular?");
                // Answering the prompt by calling uploadLogs lets the upload go ahead over mobile
                // data.
                uploader.uploadLogs();
            }
        });
        // The device is on mobile data (Robolectric's default network): the app is asked first.
        assertEquals("cellular?", Sdk.next(uploads));
        assertEquals("0 ", Sdk.next(uploads));
        String uploaded = Sdk.next(uploads);
        assertTrue(uploaded, uploaded.startsWith("3 "));
        // Stripping "3 " leaves the ticket id, for example "3 abc" gives "abc", which the server
        // must have stored a log under.
        assertNotNull(RecordService.uploadedLog(uploaded.substring(2)));
    }
}
