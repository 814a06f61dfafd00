package com.sollevel.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    private static final String TAG = "OM.ZipUtil";

    /**
     * Extracts <code>zipFileName</code> from the app-private directory <code>srcAppDirName</code>
     * into the app-private directory <code>dstAppDirName</code>, keeping the zip's folders and
     * replacing files of the same name. The zip itself is left in place.
     */
    public static boolean extractZipFile(Context context, String srcAppDirName, String zipFileName,
            String dstAppDirName)
    {
        File zipFile = new File(context.getDir(srcAppDirName, Context.MODE_PRIVATE), zipFileName);
        File dstDir = context.getDir(dstAppDirName, Context.MODE_PRIVATE);
        try
        {
            InputStream in = new FileInputStream(zipFile);
            try
            {
                unzip(in, dstDir);
            } finally
            {
                in.close();
            }
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "extractZipFile", zipFileName, e.getMessage());
            return false;
        }
    }

    /**
     * Extracts the zip held in raw resource <code>rawResId</code> into the directory of
     * <code>destPath</code> (the path the zip would have there), creating that directory.
     */
    public static boolean extractZipResource(Context context, int rawResId, String destPath)
    {
        File dstDir = new File(destPath).getParentFile();
        try
        {
            InputStream in = context.getResources().openRawResource(rawResId);
            try
            {
                unzip(in, dstDir);
            } finally
            {
                in.close();
            }
            return true;
        } catch (Exception e)
        {
            Log.e(TAG, "extractZipResource", destPath, e.getMessage());
            return false;
        }
    }

    /**
     * GZIP of the UTF-8 bytes of <code>data</code>.
     */
    public static byte[] compress(String data)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(data.getBytes(Charset.forName("UTF-8")));
            gzip.close();
        } catch (IOException e)
        {
            // not thrown by an in-memory stream
            Log.e(TAG, "compress", e.getMessage());
        }
        return bytes.toByteArray();
    }

    /**
     * Writes every file below <code>srcDir</code> into a new zip at <code>zipPath</code>, named
     * relative to srcDir (so its top-level files sit at the root of the zip).
     */
    public static boolean addFilesToRootDirectoryOfZipFile(File srcDir, String zipPath)
    {
        try
        {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
            try
            {
                addDir(zos, srcDir, "", null, null);
            } finally
            {
                zos.close();
            }
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "addFilesToRootDirectoryOfZipFile", zipPath, e.getMessage());
            return false;
        }
    }

    /**
     * Zips the given paths into <code>destZip</code>. A file is stored under its name; a
     * directory's files are stored under "dirname/". Subdirectories are only taken when their
     * name is in <code>includeDirs</code>, and files named in <code>exclude</code> are left out.
     * Missing paths are skipped.
     *
     * @return true when the zip was written.
     */
    public static boolean zip(String[] dirs, String destZip, String[] exclude, String[] includeDirs)
    {
        List<String> excluded = Arrays.asList(exclude);
        List<String> included = Arrays.asList(includeDirs);
        try
        {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destZip));
            try
            {
                for (String path : dirs)
                {
                    File file = new File(path);
                    if (file.isDirectory())
                    {
                        addDir(zos, file, file.getName() + "/", excluded, included);
                    } else if (file.isFile() && !excluded.contains(file.getName()))
                    {
                        addFile(zos, file, file.getName());
                    }
                }
            } finally
            {
                zos.close();
            }
            return true;
        } catch (IOException e)
        {
            Log.e(TAG, "zip", destZip, e.getMessage());
            return false;
        }
    }

    /**
     * Adds the files of <code>dir</code> under <code>prefix</code>. With a null
     * <code>includedDirs</code> every subdirectory is taken; a null <code>excluded</code> leaves
     * nothing out.
     */
    private static void addDir(ZipOutputStream zos, File dir, String prefix, List<String> excluded,
            List<String> includedDirs) throws IOException
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            String name = child.getName();
            if (child.isDirectory())
            {
                if (includedDirs == null || includedDirs.contains(name))
                {
                    addDir(zos, child, prefix + name + "/", excluded, includedDirs);
                }
            } else if (excluded == null || !excluded.contains(name))
            {
                addFile(zos, child, prefix + name);
            }
        }
    }

    private static void addFile(ZipOutputStream zos, File file, String entryName) throws IOException
    {
        zos.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try
        {
            copy(in, zos);
        } finally
        {
            in.close();
        }
        zos.closeEntry();
    }

    private static void unzip(InputStream in, File dstDir) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null)
        {
            File out = new File(dstDir, entry.getName());
            String outPath = out.getCanonicalPath();
            String dstPath = dstDir.getCanonicalPath();
            if (!outPath.equals(dstPath) && !outPath.startsWith(dstPath + File.separator))
            {
                throw new IOException("entry outside target directory: " + entry.getName());
            }
            if (entry.isDirectory())
            {
                mkdirs(out);
            } else
            {
                mkdirs(out.getParentFile());
                OutputStream os = new FileOutputStream(out);
                try
                {
                    copy(zis, os);
                } finally
                {
                    os.close();
                }
            }
            zis.closeEntry();
        }
    }

    private static void mkdirs(File dir) throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("cannot create " + dir);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
    }
}
