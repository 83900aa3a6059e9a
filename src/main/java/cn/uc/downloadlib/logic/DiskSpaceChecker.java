package cn.uc.downloadlib.logic;

import android.os.Build;
import android.os.StatFs;

import cn.uc.downloadlib.util.DownloadLog;

import java.io.File;

/**
 * Checks the free space in the filesystem.
 */
public final class DiskSpaceChecker {

    public static long minFreeSpace = 10485760L;
    long cachedSpace;

    /**
     * Checks whether there is free space available on the filesystem to write a new file of a
     * given size.
     * 
     * @param file a file in the target filesystem
     * @param newFileSize the size of the new file
     * @return false only if the available space is known and smaller than the file size
     */
    synchronized boolean hasEnoughSpace(final File file, final long newFileSize) {
        long freeSpace = availableBytes(file);
        // Unknown space (-1) is treated as enough, so only a known shortfall blocks the download.
        if (freeSpace != -1L && freeSpace < newFileSize) {
            DownloadLog.error("Download#not enough free space in the filesystem rooted at: " + file);
            return false;
        }
        return true;
    }

    /**
     * Returns the number of bytes available on the filesystem
     * 
     * @param file a file in the target filesystem. It doesn't have to already exist.
     * @return the available bytes, or -1 if they cannot be determined
     */
    private static long availableBytes(File file) {
        long available;
        try {
            StatFs stat = new StatFs(file.getAbsolutePath());
            long blockSize;
            long availableBlocks;
            // The long getters exist from API 18. The product is taken in long, e.g. 1,000,000
            // blocks × 4096 = 4,096,000,000, which exceeds int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } else {
                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            }
            available = availableBlocks * blockSize;
        } catch (Exception e) {
            DownloadLog.errorTrace(e);
            available = -1L;
        }
        return available;
    }


}
