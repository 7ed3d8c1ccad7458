/*
 * Builds an animated webp cover from six JPEG frames grabbed a short stretch into an MP4 through
 * the native edit interface. generate returns at once if the webp exists. Otherwise extractFrames
 * opens the thumbnail getter and saves frames next to the video, and on success encodeWebp feeds
 * them to the webp encoder, writes the webp, releases the getter and deletes the frames. Frame and
 * webp names all derive from the video path minus its .mp4 suffix, so each step finds the other's
 * files only through that shared prefix.
 */
package com.yixia.xiaokaxiu.facedance.videoedit;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.yixia.videoedit.nativeAPI.YXVideoEditInterface;
import com.yixia.xiaokaxiu.facedance.utils.FaceLog;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class CoverGenerator {

    /**
     * Native singleton; the thumbnail getter opened in extractFrames stays live in it until
     * encodeWebp or a failed extraction releases it.
     */
    private YXVideoEditInterface videoInterface;

    private String videoPath;

    private String webpPath;

    /**
     * For "/x/clip.mp4" the prefix is "/x/clip", giving frames "/x/clip0.jpg" to "/x/clip5.jpg"
     * and the default webp "/x/clip.webp".
     */
    private String framePrefix;

    /**
     * Frames are grabbed and bitmaps built at 368 by 640; the frame buffer size and toBitmap both
     * depend on this pair.
     */
    private int thumbWidth = 368;

    private int thumbHeight = 640;

    /**
     * A non-positive value is replaced by 60 when encoding starts.
     */
    private float quality;

    public CoverGenerator(int width, int height, String video) {
        videoInterface = YXVideoEditInterface.getInstance();
        videoPath = video;
        framePrefix = computeFramePrefix();
        // setWebpPath can replace this default before generate runs.
        webpPath = framePrefix + ".webp";
    }

    // 按固定顺序把截取的帧编码成webp动图，然后删除这些帧
    private boolean encodeWebp() {
        boolean ret = false;
        if (TextUtils.isEmpty(webpPath)) {
            return ret;
        }
        if (FileUtils.fileExists(webpPath)) {
            return true;
        }
        if (quality <= 0) {
            quality = 60;
        }
        videoInterface.initWebpEncoder(quality);
        // Nine entries play the frames forward and back, so the animation ends near where it
        // began; at 111 ms each the loop lasts about 999 ms.
        int[] frames = new int[]{
                0, 1, 2,
                3, 5, 4,
                3, 2, 1};
        for (int i = 0; i < frames.length; i++) {
            String file = framePrefix + frames[i] + ".jpg";
            // A missing frame is skipped, so the webp may hold fewer than nine images.
            if (FileUtils.fileExists(file)) {
                videoInterface.addOneJpgFrame(file, 111);
                FaceLog.error("add addOneJpgFrame" + file + ";interval=111");
            }
        }
        videoInterface.encodeAndReleaseWebPEncoder(webpPath);
        // Closes the getter opened in extractFrames, so this method must only follow a successful
        // extraction.
        videoInterface.releaseThumbnailGetter();
        // The first six entries are 0, 1, 2, 3, 5, 4, which names each frame file exactly once.
        for (int i = 0; i < 6; i++) {
            FileUtils.deleteFile(framePrefix + frames[i] + ".jpg");
        }

        return true;
    }

    private String computeFramePrefix() {
        String framePrefix = "";
        // Only a path ending in ".mp4" yields a prefix; any other path gives an empty one.
        if (videoPath != null && videoPath.endsWith(".mp4")) {
            framePrefix = videoPath.substring(0, videoPath.length() - 4);
        }
        return framePrefix;
    }

    /**
     * 获取webp封面时用
     *
     * @param timeUs 起始截图时间，单位 us，为0时取视频时长的三分之一
     */
    private boolean extractFrames(long timeUs) {
        boolean ret = false;
        if (TextUtils.isEmpty(videoPath) || !FileUtils.fileExists(videoPath)) {
            return ret;
        }
        long startTime = System.currentTimeMillis();
        // 368 × 640 × 4 = 942,080 bytes, one ARGB_8888 frame.
        int size = thumbWidth * thumbHeight * 4;
        byte[] frameData = new byte[size];
        if (!videoInterface.initThumbnailGetter(videoPath, thumbWidth, thumbHeight)) {
            return ret;
        }
        long duration = videoInterface.getThumbnailVideoDuration();
        // Zero means one third of the clip; a 9,000,000 us duration gives 3,000,000 us.
        if (timeUs == 0) {
            timeUs = duration / 3;
        }
        if (timeUs >= duration) {
            timeUs = duration;
        }
        String outputFrameName;
        for (int i = 0; i < 6; i++) {
            // Each step adds about 83,333 us before fetching, so the first frame lies one step
            // past timeUs and six steps reach roughly 500,000 us past it, clamped to the duration.
            timeUs = (long) (timeUs + 83333.336F);
            if (timeUs >= duration) {
                timeUs = duration;
            }
            // Same prefix-plus-index name that encodeWebp looks up and later deletes.
            outputFrameName = framePrefix + i + ".jpg";
            // Frames that already exist are kept and not fetched again, and count as fetched.
            if (FileUtils.fileExists(outputFrameName)) {
                ret = true;
                continue;
            }
            ret = videoInterface.getThumbnailEx(frameData, timeUs);
            // ret reflects the last frame, whether it was fetched now or already there.
            if (ret) {
                saveBitmap(toBitmap(frameData), outputFrameName, Bitmap.CompressFormat.JPEG, 70);
            }
        }
        // Without frames no webp is encoded, and encodeWebp's release of the getter never runs.
        if (!ret) {
            videoInterface.releaseThumbnailGetter();
        }
        long endTime = System.currentTimeMillis();
        FaceLog.info("getCurrentThumbTime" + (endTime - startTime));
        FaceLog.info("saveCurrentThumbTime" + (System.currentTimeMillis() - endTime));
        return ret;
    }

    private Bitmap toBitmap(byte[] data) {
        Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // The array must hold at least width × height × 4 bytes, in the layout getThumbnailEx
        // fills.
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    public void setWebpPath(String webpPath) {
        this.webpPath = webpPath;
    }

    public boolean generate(long timeUs) {
        boolean ret = false;
        if (TextUtils.isEmpty(webpPath)) {
            return ret;
        }
        if (FileUtils.fileExists(webpPath)) {
            return true;
        }
        // Encoding only follows a successful extraction, whose getter encodeWebp then releases.
        if (extractFrames(timeUs)) {
            ret = encodeWebp();
        }
        return ret;
    }

    protected boolean saveBitmap(Bitmap b, String strFileName, Bitmap.CompressFormat format, int quality) {
        boolean bRet = false;
        if (TextUtils.isEmpty(strFileName) || b == null) {
            return bRet;
        }
        FileOutputStream fos = null;
        File myCaptureFile = new File(strFileName);
        // An existing file is removed first so the compressed image is written fresh.
        if (myCaptureFile.exists()) {
            myCaptureFile.delete();
        }
        try {
            fos = new FileOutputStream(myCaptureFile);
            if (null == fos) return bRet;
            b.compress(format, quality, fos);
            fos.flush();
            fos.close();
            if (b != null) {
                // The bitmap is recycled on both success and failure, so callers must not use it
                // afterwards.
                b.recycle();
            }
            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            b.recycle();
        }
        return bRet;
    }
}
