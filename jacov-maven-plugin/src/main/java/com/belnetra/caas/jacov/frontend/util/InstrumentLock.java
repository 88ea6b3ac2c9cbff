/*
 * Serialises work on one path across processes by holding an operating-system lock on a lock file
 * named after that path in a shared temp directory. lock() retries until it holds the lock or
 * gives up; release() with the same path string unlocks it and closes its file.
 */
package com.belnetra.caas.jacov.frontend.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentLock {
    private static final Logger logger = LoggerFactory.getLogger(InstrumentLock.class);

    private static final String LOCK_DIRECTORY_NAME = ".cvlock";
    private static final String LOCK_FILE_EXTENSION = ".cvlock";
    private static final int CHECK_PERIOD_MS = 500;
    private static final int MAX_CHECK_CNT = 10;
    private static File lockTempDir;

    /**
     * Held locks are keyed by the exact path string passed to lock(), and release() looks them up
     * by that same string.
     */
    private static Map<String, FileLock> fileLockMap = new HashMap<>();

    static {
        // Every process resolves lock files in the same directory under the system temp dir; if it
        // cannot be created, the temp dir itself is used.
        String tmpPath = System.getProperty("java.io.tmpdir");
        lockTempDir= new File(tmpPath, LOCK_DIRECTORY_NAME);
        try {
            FileUtils.forceMkdir(lockTempDir);
        } catch (IOException e) {
            logger.warn("fail to mkdir {}", lockTempDir);
            lockTempDir = new File(tmpPath);
        }
    }

    /**
     * Lock the file path.
     * @param path
     * @return
     */
    public static boolean lock(String path) {
        boolean isLock = false;
        // Hashing gives a fixed-length, file-system-safe name, and the same path always maps to
        // the same lock file.
        String md5Hex = DigestUtils.md5Hex(path.getBytes()).toUpperCase();
        File file = new File(lockTempDir, md5Hex.concat(LOCK_FILE_EXTENSION));

        String lockedFilePath = file.getAbsolutePath();
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel fileChannel = randomAccessFile.getChannel();
            FileLock fileLock = null;

            // check maximum.
            for(int i = 0; i < MAX_CHECK_CNT; i++) {
                // tryLock returns null while another process holds the lock, so each failed try
                // waits 500 ms; after 10 tries, about 5 seconds, lock() returns false.
                fileLock = fileChannel.tryLock();
                if(fileLock != null) {
                    logger.debug("success lock - {} / {}", path, lockedFilePath);
                    fileLockMap.put(path, fileLock);
                    isLock = true;
                    break;
                }

                logger.info("Another process is working on {}. Please wait. - {}", path, i);
                Thread.sleep(CHECK_PERIOD_MS);
            }
        }catch (Exception e) {
            logger.warn("failed to lock the process", e);
        }
        // A held lock keeps its file open until release; any other outcome closes it here.
        if(!isLock) {
            IOUtils.closeQuietly(randomAccessFile);
        }

        return isLock;
    }


    /**
     * release(unlock) lock.
     * @param path
     */
    public static void release(String path){
        // Removing the entry first means a second release of the same path finds nothing and does
        // nothing.
        FileLock fileLock = fileLockMap.remove(path);
        if(fileLock != null){
            try {
                fileLock.release();
                // Closing the channel also closes the file that lock opened.
                fileLock.channel().close();
                logger.debug("success release - {}", path);
            } catch (IOException e) {
                logger.warn("failed to release(unlock) the process", e);
            }
        }
    }
}
