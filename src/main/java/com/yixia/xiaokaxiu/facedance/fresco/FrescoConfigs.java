/*
 * Sets up Fresco for the app, choosing between Fresco's defaults and a tuned pipeline by whether
 * external storage is mounted. When storage is mounted, initialize builds two disk cache configs
 * rooted at the external storage directory: one for small images and one size-capped main cache.
 * It hands both to Fresco in a pipeline config that enables downsampling and decodes to RGB_565.
 * MemoryCacheParamsSupplier feeds that config its bitmap memory cache limits, sized from the app's
 * memory class through an ActivityManager. Callers must run initialize before any Fresco view or
 * pipeline is used.
 */
package com.yixia.xiaokaxiu.facedance.fresco;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.yixia.xiaokaxiu.facedance.utils.ActivityManagerUtil;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

/**
 * 此类封装Fresco的一些初始化参数变量
 */

public class FrescoConfigs {

    /**
     * These directory names are appended under the external storage root and are used only when
     * storage is mounted.
     */
    public static String imageCachePath = "/facedance/image_cache";

    public static String smallImageCachePath = "/facedance/s_image_cache";

    /**
     * 初始化Fresco
     * 外部存储可用时，小图片做一次单独缓存
     */
    public static void initialize(Context context) {
        boolean isExternalMounted = FileUtils.isExternalMounted();
        if (!isExternalMounted) {
            // Without external storage, Fresco keeps its defaults, so neither cache path nor the
            // memory supplier takes effect.
            Fresco.initialize(context.getApplicationContext());
        } else {
            // The small-image cache sets no size limits, so Fresco's default sizes apply to it.
            DiskCacheConfig smallImageDiskCacheConfig = DiskCacheConfig.newBuilder(context.getApplicationContext())
                    .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
                    .setBaseDirectoryName(smallImageCachePath).build();
            //默认40兆
            DiskCacheConfig mainDiskConfig = DiskCacheConfig.newBuilder(context.getApplicationContext())
                    .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
                    .setBaseDirectoryName(imageCachePath)
                    .setMaxCacheSize(40 * ByteConstants.MB)
                    .setMaxCacheSizeOnLowDiskSpace(10 * ByteConstants.MB)
                    .setMaxCacheSizeOnVeryLowDiskSpace(2 * ByteConstants.MB).build();

            // RGB_565 takes two bytes per pixel instead of four, halving decoded bitmap memory but
            // dropping alpha.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context.getApplicationContext())
                    .setDownsampleEnabled(true)
                    .setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier(
                            ActivityManagerUtil.getActivityManager(context.getApplicationContext())))
                    .setMainDiskCacheConfig(mainDiskConfig)
                    .setSmallImageDiskCacheConfig(smallImageDiskCacheConfig).setBitmapsConfig(Bitmap.Config.RGB_565).build();
            Fresco.initialize(context.getApplicationContext(), config);
        }
    }

    /**
     * Fresco 内存缓存参数
     */
    public static class MemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {

        private final ActivityManager activityManager;

        public MemoryCacheParamsSupplier(ActivityManager am) {
            this.activityManager = am;
        }

        /**
         * The memory class is the per-app heap limit in megabytes. For example, class 24 gives 4
         * MB, class 48 gives 6 MB, and class 128 gives 128 MB / 5, about 25.6 MB.
         */
        private int computeMemoryCacheSize() {
            int maxMemory = activityManager.getMemoryClass() * ByteConstants.MB;

            if (maxMemory < 32 * ByteConstants.MB) {
                return 4 * ByteConstants.MB;
            } else if (maxMemory < 64 * ByteConstants.MB) {
                return 6 * ByteConstants.MB;
            } else {
                return maxMemory / 5;
            }
        }

        /**
         * The arguments are, in order: max cache bytes, max cache entries, max eviction-queue
         * bytes, max eviction-queue entries and max single-entry bytes. From Lollipop up the cache
         * holds at most 56 entries with 5 queued evictions; below Lollipop it holds 128 entries
         * with an unlimited queue.
         */
        public MemoryCacheParams createMemoryCacheParams() {
            MemoryCacheParams result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                result = new MemoryCacheParams(
                        computeMemoryCacheSize(),
                        56,
                        Integer.MAX_VALUE,
                        5,
                        Integer.MAX_VALUE);
            } else {
                result = new MemoryCacheParams(computeMemoryCacheSize(), 128, Integer.MAX_VALUE,
                        Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            return result;
        }

        @Override
        public MemoryCacheParams get() {
            // Fresh params are built on each call, so the size is recomputed from the memory class
            // every time Fresco asks.
            return createMemoryCacheParams();
        }
    }
}
