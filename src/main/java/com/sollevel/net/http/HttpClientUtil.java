/*
 * Static helpers that fetch a URL with a plain HTTP GET, either into a String (HttpGet) or into a
 * file (downloadFile), plus two helpers that drain an InputStream into a String or into a file in
 * an app-private directory. Both GET methods open their own HttpURLConnection with the same
 * connect and read timeouts and copy the body in 4096-element chunks. They report failure by
 * logging and returning null or false instead of throwing. The two stream helpers close the stream
 * they are given, so callers must not reuse it. No state is shared between calls apart from the
 * constants.
 */
package com.sollevel.net.http;

import android.content.Context;

import com.sollevel.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Used to pull content data using HTTP GET request
 */
public class HttpClientUtil
{
    private static final String TAG = "OM.HttpGet";
    /**
     * 20000 ms, or 20 seconds, used for both the connect and the read timeout; the read timeout
     * limits each blocking read, not the whole transfer.
     */
    private static final int SOCKET_TIMEOUT = 20000;

    /**
     * Perform HTTP GET and return data.
     *
     * @param url
     * @return the content retrieved from the url, or null on failure
     */
    public static String HttpGet(String url)
    {
        Log.i(TAG, "HttpGet: " + url);
        String content = null;
        URL myUrl;
        HttpURLConnection con = null;
        BufferedReader input = null;

        // Any exception ends in the catch and yields null: a malformed URL, a scheme whose
        // connection is not an HttpURLConnection (the cast fails), a timeout, or an error status
        // that makes getInputStream throw.
        try {
            myUrl = new URL(url);
            con = (HttpURLConnection) myUrl.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(SOCKET_TIMEOUT);
            con.setReadTimeout(SOCKET_TIMEOUT);

            con.connect();
            StringBuilder response = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default, not with any
            // charset named in the response's Content-Type.
            input = new BufferedReader(new InputStreamReader(con.getInputStream()));
            char buffer[] = new char[4096];
            int charsRead;
            // read returns -1 at end of stream; a Reader returns 0 only for a zero-length buffer,
            // so in practice the loop ends at end of stream.
            while ((charsRead = input.read(buffer)) > 0)
                response.append(buffer, 0, charsRead);
            con.disconnect();
            content = response.toString();
        } catch (Exception e) {
            Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
            // Returning from the catch still runs the finally block, so the reader and connection
            // are released on failure too.
            return null;
        } finally {
            if (input != null)
                try { input.close(); } catch (IOException ignored) { }
            if (con != null)
                con.disconnect();
        }
        return content;
    }

    /**
     * Perform HTTP GET and store data in a file.
     *
     * @param url
     * @return true if the download succeeded, false otherwise
     */
    public static boolean downloadFile(String url, String downloadPath)
    {
        Log.i(TAG, "HttpGetToFile: " + url + " " + downloadPath);
        HttpURLConnection con = null;
        FileOutputStream fos = null;
        BufferedInputStream is = null;
        URL myUrl;

        try {
            myUrl = new URL(url);
            con = (HttpURLConnection) myUrl.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(SOCKET_TIMEOUT);
            con.setReadTimeout(SOCKET_TIMEOUT);

            con.connect();
            // The file is opened only after connect succeeds, and append=false truncates any
            // existing file; if a later read fails, the partly written file stays on disk and
            // false is returned.
            fos = new FileOutputStream(downloadPath, false);
            is = new BufferedInputStream(con.getInputStream());

            int charsRead;
            byte[] buffer = new byte[4096];
            while ((charsRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, charsRead);
            }
            // Closing inside the try means a failed flush or close is caught and returns false;
            // the second close in finally then does nothing that matters and its errors are
            // ignored.
            fos.close();
            is.close();

        } catch (Exception e) {
            Log.e(TAG, String.format("HttpGet url exception %s", e.getMessage()));
            return false;
        } finally {
            if (fos != null)
                try { fos.close(); } catch (IOException ignored) { }
            if (is != null)
                try { is.close(); } catch (IOException ignored) { }
            if (con != null)
                con.disconnect();
        }

        // true only means no exception was thrown; an empty body gives an empty file and still
        // returns true.
        return true;
    }

    /**
     * convert InputStream to String
     * @param is
     * @return
     */
    public static String convertStreamToString(InputStream is)
    {
        InputStreamReader decoder = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(decoder);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine strips line terminators and each line gets "\n", so "a\r\nb" becomes
            // "a\nb\n", with a trailing newline even when the input had none.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * convert InputStream to FileOutputStream
     * @param inputStream
     * @return true if the whole stream was written, false otherwise
     */
    public static boolean convertFromInputStreamToFileOutputStream(InputStream inputStream, Context context, String dirName, String fileName)
    {
        OutputStream outputStream = null;

        // getDir returns this app's private directory with that name, creating it if needed.
        File dir = context.getDir(dirName, Context.MODE_PRIVATE);
        File file = new File(dir, "");
        // A missing directory is only logged; execution continues and the FileOutputStream below
        // then fails, which returns false.
        if(!file.exists()){
            Log.e(TAG, "Failed to create directory" );
        }
        String filePath = file.getAbsolutePath() + "/" + fileName;

        // write the inputStream to a FileOutputStream
        try {
            // FileOutputStream(File) truncates an existing file, so an earlier file with the same
            // name is overwritten.
            outputStream = new FileOutputStream(new File(filePath));
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure part way through returns false but leaves the partly written
            // file in place.
            return false;
        } finally {
            // Closes the caller's input stream as well.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Errors while closing either stream are only printed, so the result stays true once the
        // copy loop reached end of stream.
        return true;
    }

}
