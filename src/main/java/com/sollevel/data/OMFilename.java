package com.sollevel.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Name of a configuration file: a base name and an extension. Files are matched on the exact base
 * name with the extension in any case, e.g. ("PreAuthV2", "XML") finds PreAuthV2.xml.
 */
public class OMFilename
{
    private final String mName;
    private final String mExtension;

    public OMFilename(String name, String extension)
    {
        mName = name;
        mExtension = extension;
    }

    /**
     * Looks in the directory <code>dirPath</code> (ending with a separator) for this file.
     *
     * @return the file found, or null if the directory has none
     */
    public File searchIgnoringExtnCase(String dirPath)
    {
        File[] files = new File(dirPath).listFiles();
        if (files == null)
        {
            return null;
        }
        String prefix = mName + ".";
        for (File file : files)
        {
            String name = file.getName();
            if (file.isFile() && name.startsWith(prefix)
                    && name.substring(prefix.length()).equalsIgnoreCase(mExtension))
            {
                return file;
            }
        }
        return null;
    }

    /**
     * The names this file may have in the app's resources or assets: with the extension as given,
     * in lower and upper case, and without extension (resource names carry none).
     */
    public List<String> getFileNamesWithVariedExtn()
    {
        List<String> names = new ArrayList<String>();
        addOnce(names, mName + "." + mExtension);
        addOnce(names, mName + "." + mExtension.toLowerCase(Locale.US));
        addOnce(names, mName + "." + mExtension.toUpperCase(Locale.US));
        addOnce(names, mName);
        addOnce(names, mName.toLowerCase(Locale.US));
        return names;
    }

    private static void addOnce(List<String> names, String name)
    {
        if (!names.contains(name))
        {
            names.add(name);
        }
    }

    @Override
    public String toString()
    {
        return mName + "." + mExtension;
    }
}
