package com.sollevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A File whose delete() also removes a directory's contents, with copy helpers that write into
 * this path.
 */
public class iPassFile extends File
{
    public iPassFile(String path)
    {
        super(path);
    }

    /**
     * Deletes this file, or this directory with everything below it.
     *
     * @return true when this path existed and is now gone, as for File.delete.
     */
    @Override
    public boolean delete()
    {
        boolean existed = exists();
        deleteTree(this);
        return existed && !exists();
    }

    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        // File.delete, not this class's override, so the recursion stays here.
        new File(file.getPath()).delete();
    }

    /**
     * Copies the content of <code>src</code> into this file, creating the parent directory and
     * replacing any previous content.
     */
    public void copyFile(File src) throws IOException
    {
        copy(src, this);
    }

    /**
     * Copies the directory <code>srcDir</code> with all its files and subdirectories into this
     * directory, which is created if needed.
     */
    public void copyDir(File srcDir) throws IOException
    {
        copyTree(srcDir, this);
    }

    private static void copyTree(File src, File dst) throws IOException
    {
        if (src.isDirectory())
        {
            if (!dst.isDirectory() && !dst.mkdirs())
            {
                throw new IOException("cannot create " + dst);
            }
            File[] children = src.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    copyTree(child, new File(dst, child.getName()));
                }
            }
        } else
        {
            copy(src, dst);
        }
    }

    private static void copy(File src, File dst) throws IOException
    {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("cannot create " + parent);
        }
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
    }
}
