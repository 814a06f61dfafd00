package nornetia.com.wonderfi.download.database;

import com.skobbler.ngx.SKMaps;

import nornetia.com.wonderfi.download.SKToolsDownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An offline map package (a region, country or city) of the maps catalogue. Its files are
 * <packagesUrl><code>.skm, .zip and .txg; a file of size 0 is not part of the package.
 */
public class MapDownloadResource extends DownloadResource {
    String name;
    /** "" for a top-level region. */
    String parentCode;
    String packagesUrl;
    long skmFileSize;
    long zipFileSize;
    long txgFileSize;

    public String getName() {
        return name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public long getSkmAndZipFilesSize() {
        return skmFileSize + zipFileSize;
    }

    public long getTXGFileSize() {
        return txgFileSize;
    }

    /**
     * Downloads the files into the download path, in the order skm, zip, txg; they are installed
     * into the Skobbler maps folder, the zip unzipped there.
     */
    @Override
    public SKToolsDownloadItem toDownloadItem() {
        List<SKToolsDownloadItem.DownloadStep> steps = new ArrayList<>();
        addStep(steps, ".skm", skmFileSize, false);
        addStep(steps, ".zip", zipFileSize, true);
        addStep(steps, ".txg", txgFileSize, false);
        return new SKToolsDownloadItem(code, steps, SKMaps.getInstance().getMapInitSettings().getMapsPath(),
                downloadState, noDownloadedBytes);
    }

    private void addStep(List<SKToolsDownloadItem.DownloadStep> steps, String extension, long size, boolean unzip) {
        if (size > 0) {
            steps.add(new SKToolsDownloadItem.DownloadStep(packagesUrl + code + extension, downloadPath + code + extension, size, unzip));
        }
    }
}
