/*
 * Resolves and creates the app's storage locations: folders on external storage and under DCIM,
 * the app's files directory and its cache directory. It also saves bitmaps, copies files and
 * deletes them. videoDir, coverDir and cameraDir stay null until initDirs runs, so initDirs must
 * be called before they are read. The methods that use getFilesDir depend on AppContextHolder
 * already holding a context.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.base.AppContextHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileUtils {

    public static String videoDir;
    public static String coverDir;
    /**
     * Set only by initDirs, and only when the 相机 folder exists.
     */
    public static String cameraDir;

    private static String storageRoot = Environment.getExternalStorageDirectory() + File.separator;

    public final static String appDir = storageRoot + "facedance" + File.separator;

    public static String crashDir = appDir + "crash" + File.separator;

    public static boolean cameraAvailable = false;
    private final static File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * data must hold width * height * 4 bytes in ARGB_8888 order, so a 2x2 bitmap needs 16 bytes.
     * copyPixelsFromBuffer throws when the buffer is too short.
     */
    public static Bitmap createBitmapFromBytes(int width, int height, byte[] data) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        return bitmap;
    }

    public static File getOrCreateDir(String dir) {
        // mkdir creates only the last level, so a nested dir needs its parent to exist already.
        File f = new File(AppContextHolder.getContext().getFilesDir() + File.separator + dir);
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }

    public static String getCacheDirPath(Context context) {
        String cachePath = "";
        if (context == null) {
            return cachePath;
        }
        // External cache is used when storage is mounted or built in. getExternalCacheDir can
        // still return null there, and then "" is returned instead of falling back to internal
        // cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cachePath = context.getExternalCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    public static String getCachePath(Context context, String fname) {
        return getCacheDirPath(context) + File.separator + fname;
    }

    /**
     * init dirs
     */
    public static void initDirs() {
        if(dcimDir.exists()) {
            videoDir = dcimDir+"/Camera/faceDance/video/";
            coverDir = dcimDir+"/Camera/faceDance/cover/";
        } else {
            // When DCIM is missing, the path is rewritten from /sdcard/ to /sdcard-ext/, and the
            // folders are created there.
            videoDir = dcimDir.getPath().replace("/sdcard/", "/sdcard-ext/")+"/Camera/faceDance/video/";
            coverDir = dcimDir.getPath().replace("/sdcard/", "/sdcard-ext/")+"/Camera/faceDance/cover";
        }
        ensureDirectory(videoDir);
        ensureDirectory(coverDir);

        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/相机/");
        if (file.exists()) {
            cameraAvailable = true;
            cameraDir = file.getPath() + File.separator;
        }
    }

    /**
     * Returns false for an empty path. A null bitmap is replaced by a black pixel, and any
     * existing file is deleted first. The bitmap is recycled after writing, so the caller must
     * not use it afterwards. An exception while writing is logged and returns false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String dstPath, Bitmap.CompressFormat format,
                                     int quality) {
        if (TextUtils.isEmpty(dstPath)) {
            return false;
        }
        if (bitmap == null) {
            // R.color.black is a colour, not a picture: one pixel is filled with it.
            Bitmap bp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bp.eraseColor(AppContextHolder.getContext().getResources().getColor(R.color.black));
            bitmap = bp;
        }
        File dstFile = new File(dstPath);
        if (dstFile.exists()) {
            dstFile.delete();
        }
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(dstFile);
            if (fOut == null) {
                return false;
            }
            // For PNG, compress ignores quality.
            bitmap.compress(format, quality, fOut);
            fOut.flush();
            fOut.close();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * If StringUtils.isNotEmpty rejects either path, nothing is copied and false is returned. Any
     * exception during the copy returns false.
     */
    public static boolean copyFile(String fromFile, String toFile) {
        boolean flag = true;
        if (!org.apache.commons.lang3.StringUtils.isNotEmpty(fromFile) || !org.apache.commons.lang3.StringUtils.isNotEmpty(toFile)) {
            return false;
        }
        File oldFile = new File(fromFile);
        File newFile = new File(toFile);
        try {
            // For a bare file name, getParent returns null. ensureDirectoryIfValid treats that as
            // success, so the copy goes ahead.
            ensureDirectoryIfValid(newFile.getParent());
            FileInputStream fosfrom = new FileInputStream(oldFile);
            BufferedInputStream bis = new BufferedInputStream(fosfrom, 2024);
            FileOutputStream fosto = new FileOutputStream(newFile);
            BufferedOutputStream bos = new BufferedOutputStream(fosto, 2024);
            int c;
            // Copies one byte at a time through 2024-byte buffers.
            while ((c = bis.read()) != -1)
                bos.write(c);
            bis.close();
            fosfrom.close();
            bos.close();
            fosto.close();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    public static boolean copyFileReplacing(String fromFile, String toFile, boolean override) {
        boolean flag = false;
        if (!org.apache.commons.lang3.StringUtils.isNotEmpty(toFile)) {
            return false;
        }
        File oldFile = new File(toFile);
        // Without override, copyFile still truncates and rewrites an existing target. With
        // override, the old target is gone even when the copy then fails.
        if (override) {
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        flag = copyFile(fromFile, toFile);
        return flag;
    }

    /**
     * createNewFile needs the parent directory to exist; an IOException from it reaches the
     * caller.
     */
    public static File createFile(String path) throws IOException {
        File f = new File(AppContextHolder.getContext().getFilesDir() + File.separator + path);
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    public static String getRecognizeDir() {
        // Ends with a separator, so callers append names such as "3.png".
        return AppContextHolder.getContext().getFilesDir() + File.separator + "recognize" + File.separator;
    }
    public static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) ? new File(path).exists() : false;
    }

    public static boolean deleteFile(String path) {
        boolean rs = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // Directories are not deleted and give false.
            if (file.isFile() && file.exists()) {
                rs = file.delete();
            }
        }
        return rs;
    }

    /**
     * mkdirs also creates missing parents. Any existing entry at path counts as success, even a
     * plain file.
     */
    public static boolean ensureDirectory(String path) {
        File d = new File(path);
        if (d.exists()) {
            return true;
        }
        return d.mkdirs();
    }

    /**
     * A path rejected by StringUtils.isNotEmpty counts as success, without touching the disk.
     */
    public static boolean ensureDirectoryIfValid(String path) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(path)) {
            File d = new File(path);
            if (!d.exists()) {
                // False when the directories could not be created.
                return d.mkdirs();
            }
            return true;
        }
        return true;
    }
}
