package nornetia.com.wonderfi.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads queued map packages one at a time over HTTP on a worker thread, resuming partly
 * downloaded files, then installs each into its maps folder: zip files are unzipped there, the
 * other files moved there. Everything is reported to the listener from the worker thread, except
 * the cancellations made by cancelDownload / cancelAllDownloads for items not being downloaded,
 * which are reported from the calling thread.
 *
 * Pausing (or a failed connection) stops the whole process and empties the queue; the caller
 * starts it again with its queue.
 */
public class SKToolsDownloadManager {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 15000;
    /** Least time between two progress reports of one item, in ms. */
    static final long PROGRESS_INTERVAL = 500;

    static final int STOP_PAUSE = 1;
    static final int STOP_CANCEL_ALL = 2;

    private static SKToolsDownloadManager sInstance;

    private volatile SKToolsDownloadListener mListener;
    private final List<SKToolsDownloadItem> mQueue = new ArrayList<>();
    /** The worker serving the queue; null while no download process runs. */
    private Worker mWorker;
    /** The latest worker started; a new one waits for it to end first. */
    private Worker mLastWorker;

    /** The single manager, now reporting to this listener. */
    public static synchronized SKToolsDownloadManager getInstance(SKToolsDownloadListener listener) {
        if (sInstance == null) sInstance = new SKToolsDownloadManager();
        sInstance.mListener = listener;
        return sInstance;
    }

    /** Queues the items not queued yet (by code) and starts the process if it is not running. */
    public synchronized void startDownload(List<SKToolsDownloadItem> items) {
        for (SKToolsDownloadItem item : items) {
            if (find(item.getItemCode()) == null) mQueue.add(item);
        }
        if (mWorker == null && !mQueue.isEmpty()) {
            mWorker = new Worker(mLastWorker);
            mLastWorker = mWorker;
            mWorker.start();
        }
    }

    public synchronized boolean isDownloadProcessRunning() {
        return mWorker != null;
    }

    /** Pauses the item being downloaded (reported through onDownloadPaused) and ends the process. */
    public synchronized void pauseDownloadThread() {
        if (mWorker != null) {
            mWorker.mStop = STOP_PAUSE;
            mWorker = null;
            mQueue.clear();
        }
    }

    /**
     * Cancels a queued item and deletes its files; onDownloadCancelled follows. Returns false when
     * the item is not queued, or is being installed.
     */
    public synchronized boolean cancelDownload(String code) {
        SKToolsDownloadItem item = find(code);
        if (item == null || item.getDownloadState() == 5) return false;
        if (mWorker != null && mWorker.mCurrent == item) {
            mWorker.mCancelCode = code;
        } else {
            mQueue.remove(item);
            deleteFiles(item);
            mListener.onDownloadCancelled(code);
        }
        return true;
    }

    /**
     * Cancels the whole queue and deletes its files; onAllDownloadsCancelled follows. Returns false
     * when nothing was queued.
     */
    public synchronized boolean cancelAllDownloads() {
        if (mWorker == null && mQueue.isEmpty()) return false;
        SKToolsDownloadItem current = null;
        if (mWorker != null) {
            mWorker.mStop = STOP_CANCEL_ALL;
            current = mWorker.mCurrent;
            mWorker = null;
        }
        for (SKToolsDownloadItem item : mQueue) {
            if (item != current) deleteFiles(item);
        }
        mQueue.clear();
        mListener.onAllDownloadsCancelled();
        return true;
    }

    private SKToolsDownloadItem find(String code) {
        for (SKToolsDownloadItem item : mQueue) {
            if (item.getItemCode().equals(code)) return item;
        }
        return null;
    }

    /** The next item for this worker, or null when it is to end. */
    private synchronized SKToolsDownloadItem next(Worker worker) {
        worker.mCurrent = null;
        if (mWorker != worker) return null;
        if (mQueue.isEmpty()) {
            mWorker = null;
            return null;
        }
        worker.mCurrent = mQueue.get(0);
        return worker.mCurrent;
    }

    private synchronized void dequeue(SKToolsDownloadItem item) {
        mQueue.remove(item);
    }

    /** Ends the process after a failure of this worker's item. */
    private synchronized void endProcess(Worker worker) {
        if (mWorker == worker) {
            mWorker = null;
            mQueue.clear();
        }
    }

    static void deleteFiles(SKToolsDownloadItem item) {
        for (SKToolsDownloadItem.DownloadStep step : item.mSteps) {
            new File(step.mDestinationPath).delete();
        }
    }

    static boolean isComplete(SKToolsDownloadItem.DownloadStep step) {
        return new File(step.mDestinationPath).length() >= step.mSize;
    }

    /** A download refused by the server. */
    static class HttpStatusException extends IOException {
        HttpStatusException(int code) {
            super("HTTP " + code);
        }
    }

    /** Not enough free space for a file. */
    static class NoSpaceException extends IOException {
    }

    class Worker extends Thread {
        final Thread mPrevious;
        volatile int mStop;
        volatile String mCancelCode;
        volatile SKToolsDownloadItem mCurrent;

        Worker(Thread previous) {
            super("SKToolsDownload");
            mPrevious = previous;
        }

        @Override
        public void run() {
            if (mPrevious != null) {
                try {
                    mPrevious.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            SKToolsDownloadItem item;
            while ((item = next(this)) != null) {
                process(item);
            }
        }

        boolean stopRequested(SKToolsDownloadItem item) {
            return mStop != 0 || item.getItemCode().equals(mCancelCode);
        }

        void process(SKToolsDownloadItem item) {
            List<SKToolsDownloadItem.DownloadStep> steps = item.mSteps;
            // Starts at the item's step, or at an earlier one whose file is not complete.
            int start = Math.min(item.getCurrentStepIndex(), steps.size());
            for (int i = 0; i < start; i++) {
                if (!isComplete(steps.get(i))) {
                    start = i;
                    break;
                }
            }
            item.setNoDownloadedBytes(downloadedBytes(item));
            item.setDownloadState((byte) 2);
            mListener.onDownloadProgress(item);

            try {
                for (int i = start; i < steps.size(); i++) {
                    item.setCurrentStepIndex((byte) i);
                    if (!downloadStep(item, steps.get(i))) {
                        stopped(item);
                        return;
                    }
                }
            } catch (NoSpaceException e) {
                item.setDownloadState((byte) 3);
                endProcess(this);
                mListener.onNotEnoughMemoryOnCurrentStorage(item);
                mListener.onDownloadPaused(item);
                return;
            } catch (IOException e) {
                if (stopRequested(item)) {
                    stopped(item);
                    return;
                }
                // Reported as paused too, so the item can be resumed.
                item.setDownloadState((byte) 3);
                endProcess(this);
                mListener.onInternetConnectionFailed(item, !(e instanceof HttpStatusException));
                mListener.onDownloadPaused(item);
                return;
            }

            boolean stop;
            synchronized (SKToolsDownloadManager.this) {
                stop = stopRequested(item);
                if (!stop) {
                    item.setDownloadState((byte) 4);
                    dequeue(item);
                }
            }
            if (stop) {
                stopped(item);
                return;
            }
            mListener.onDownloadProgress(item);

            item.setDownloadState((byte) 5);
            mListener.onInstallStarted(item);
            try {
                install(item);
            } catch (IOException e) {
                deleteFiles(item);
                item.setDownloadState((byte) 0);
                mListener.onDownloadCancelled(item.getItemCode());
                return;
            }
            item.setDownloadState((byte) 6);
            mListener.onInstallFinished(item);
        }

        void stopped(SKToolsDownloadItem item) {
            if (item.getItemCode().equals(mCancelCode)) {
                mCancelCode = null;
                dequeue(item);
                deleteFiles(item);
                item.setDownloadState((byte) 0);
                mListener.onDownloadCancelled(item.getItemCode());
            } else if (mStop == STOP_PAUSE) {
                item.setDownloadState((byte) 3);
                mListener.onDownloadPaused(item);
            } else {
                deleteFiles(item);
            }
        }

        long downloadedBytes(SKToolsDownloadItem item) {
            long bytes = 0;
            for (SKToolsDownloadItem.DownloadStep step : item.mSteps) {
                bytes += Math.min(new File(step.mDestinationPath).length(), step.mSize);
            }
            return bytes;
        }

        /** Downloads one file, resuming a partial one. False when stopped on request. */
        boolean downloadStep(SKToolsDownloadItem item, SKToolsDownloadItem.DownloadStep step) throws IOException {
            if (isComplete(step)) return true;
            File file = new File(step.mDestinationPath);
            file.getParentFile().mkdirs();
            long have = file.length();
            long before = downloadedBytes(item) - Math.min(have, step.mSize);
            if (file.getParentFile().getUsableSpace() < step.mSize - have) throw new NoSpaceException();

            HttpURLConnection connection = (HttpURLConnection) new URL(step.mUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
            try {
                int status = connection.getResponseCode();
                boolean append = status == HttpURLConnection.HTTP_PARTIAL;
                if (!append && status != HttpURLConnection.HTTP_OK) throw new HttpStatusException(status);
                if (!append) have = 0;

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long lastReport = System.currentTimeMillis();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        have += read;
                        item.setNoDownloadedBytes(before + have);
                        if (stopRequested(item)) return false;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now;
                            mListener.onDownloadProgress(item);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return true;
        }

        void install(SKToolsDownloadItem item) throws IOException {
            File installDir = new File(item.mInstallPath);
            installDir.mkdirs();
            for (SKToolsDownloadItem.DownloadStep step : item.mSteps) {
                File file = new File(step.mDestinationPath);
                if (step.mUnzip) {
                    unzip(file, installDir);
                    file.delete();
                } else {
                    File target = new File(installDir, file.getName());
                    target.delete();
                    if (!file.renameTo(target)) throw new IOException("Cannot move " + file + " to " + target);
                }
            }
        }

        void unzip(File zip, File dir) throws IOException {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            try {
                byte[] buffer = new byte[16 * 1024];
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File target = new File(dir, entry.getName());
                    String base = dir.getCanonicalPath();
                    String path = target.getCanonicalPath();
                    if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                        throw new IOException("Zip entry outside " + dir + ": " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
        }
    }
}
