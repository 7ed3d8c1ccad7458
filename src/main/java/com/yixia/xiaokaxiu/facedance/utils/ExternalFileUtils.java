/*
 * Creates directories and files under the external storage root and copies streams and files into
 * them; every path is taken as relative to that root. saveStream makes the directory, creates the
 * file through createExternalFile and writes the stream into it, and importFile uses saveStream to
 * move a file into the xiaokaxiu folder. createExternalFile rethrows IOException unchecked through
 * sneakyThrow, and saveStream's catch-all turns that into a null result.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.os.Environment;

import com.yixia.upload.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExternalFileUtils {
    /**
     * Ends in a slash, so callers pass paths with no leading separator.
     */
    private static String rootPath = Environment.getExternalStorageDirectory() + "/";

    public static File createExternalFile(String path) {
        try {
            File f = new File(rootPath + path);
            if (!f.exists()) {
                f.createNewFile();
            }
            return f;
        } catch (IOException e) {
            // rethrown unchecked, the method declares no exceptions
            throw ExternalFileUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * output must end with a separator because name is appended directly. The stream is read to
     * its end but not closed here. On failure the result is null and no partly written file is
     * left.
     */
    public static File saveStream(String output, String name, InputStream stream) {
        try {
            // available() is only an estimate of the bytes readable without blocking, and it is
            // used here just for the log line.
            Logger.log("test", "inputLength==" + stream.available());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fos = null;
        File f = null;
        try {
            // mkdir creates a single level, so the parent of output must already exist for the
            // file creation below to succeed.
            getOrCreateDir(output);
            f = createExternalFile(output + name);
            fos = new FileOutputStream(f);
            int size = 0;
            int cnt = 0;
            byte buf[] = new byte[1024];
            while ((cnt = stream.read(buf)) != -1) {
                fos.write(buf, 0, cnt);
                size += cnt;
            }
            fos.flush();
            // Closing inside the try lets a failed close reach the catch, which then deletes the
            // file.
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            if (f != null) {
                f.delete();
            }
            f = null;
        }
        return f;
    }

    public static void importFile(File f, String name){
        try {
            FileInputStream in = new FileInputStream(f);
            File saved = saveStream("xiaokaxiu/", name, in);
            in.close();
            // The source is deleted only once saveStream has written all of it.
            if (saved != null) {
                f.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // 判断sdcard是否已经被加载正常
    public static boolean isExternalMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getOrCreateDir(String dir) {
        File f = new File(rootPath + dir);
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }

    public static String getFullPath(String path) {
        return rootPath + path;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
