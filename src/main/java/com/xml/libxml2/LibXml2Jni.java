package com.xml.libxml2;

import com.sollevel.util.Log;

/**
 * JNI wrapper of libxml2's HTML parser and XPath evaluation. When the library did not load, both
 * queries throw IllegalStateException.
 */
public class LibXml2Jni
{
    private static final String TAG = "OM.LibXml2Jni";
    private static boolean sLibraryLoaded;

    static {
        try {
            System.loadLibrary("xml2jni");
            sLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Unable to load libxml2 library - xpath conditions will not match");
            sLibraryLoaded = false;
        }
    }

    public static boolean isLibraryLoaded() {
        return sLibraryLoaded;
    }

    /**
     * @return true if the xPath selects at least one node of the html page
     */
    public static boolean getIsHtmlNodeExists(String html, String xPath) {
        checkLoaded();
        return isHtmlNodeExists(html, xPath);
    }

    /**
     * @return true if the xPath selects a node of the html page whose content equals value
     */
    public static boolean getIsHtmlNodeWithValueExists(String html, String xPath, String value) {
        checkLoaded();
        return isHtmlNodeWithValueExists(html, xPath, value);
    }

    private static void checkLoaded() {
        if (!sLibraryLoaded) {
            throw new IllegalStateException("libxml2 library not loaded");
        }
    }

    private static native boolean isHtmlNodeExists(String html, String xPath);

    private static native boolean isHtmlNodeWithValueExists(String html, String xPath, String value);
}
