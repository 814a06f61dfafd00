package com.sollevel.auth.fhis.data;

import java.util.ArrayList;
import java.util.List;

/**
 * How to log in to one network's captive portal: patterns that recognise its pages, each with the
 * action (a script run in the page) that gets through it.
 */
public class FhisData {

    public static class Entry {
        private final String mRegex;
        private final String mActionId;
        private final String mScript;

        /**
         * @param script JavaScript of the action, null when the action id has none
         */
        public Entry(String regex, String actionId, String script) {
            mRegex = regex;
            mActionId = actionId;
            mScript = script;
        }

        public String getRegex() {
            return mRegex;
        }

        public String getActionId() {
            return mActionId;
        }

        public String getScript() {
            return mScript;
        }
    }

    private final String mSsid;
    private final List<Entry> mEntries = new ArrayList<Entry>();

    public FhisData(String ssid) {
        mSsid = ssid;
    }

    public String getSsid() {
        return mSsid;
    }

    public void addEntry(Entry entry) {
        mEntries.add(entry);
    }

    public List<Entry> getEntries() {
        return mEntries;
    }
}
