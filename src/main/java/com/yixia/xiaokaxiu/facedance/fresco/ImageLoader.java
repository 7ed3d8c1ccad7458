/*
 * Wraps Fresco for two jobs: binding a URI to a SimpleDraweeView through a controller, and
 * fetching a decoded Bitmap outside any view. Bitmap loads go from loadImage to fetchImage, which
 * picks the global pipeline or a per-Bitmap.Config pipeline cached in configPipelines and builds
 * the request. With no callback it only prefetches to disk; otherwise it subscribes an anonymous
 * subscriber. That subscriber pulls a Bitmap from static or animated results, reports to the
 * callback, and releases the image reference either at once or, when a view is passed, when that
 * view detaches. Fresco must be initialised, for example via initFresco, before any of this runs.
 */
package com.yixia.xiaokaxiu.facedance.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yixia.util.RemoteLog;

import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    /**
     * Picks the thread that subscriber callbacks run on, either the fetching caller's thread or
     * the UI thread; null falls back to the caller's thread.
     */
    public static enum ExecutorType {
        CallerThreadExecutorIns,
        UiThreadImmediateExecutorServiceIns
    }

    //加载图片的类型
    public static enum ImageType {
        /**
         * Only AllTypeBitmp changes the request, asking for a preview frame so that animated
         * images also yield a bitmap; CloseableBitmap and null leave the decode defaults.
         */
        CloseableBitmap,
        AllTypeBitmp
    }

    /**
     * The pipelines of loads that ask for a Bitmap.Config, one for each config.
     */
    private static final Map<Bitmap.Config, ImagePipeline> configPipelines = new HashMap<>();

    public static interface ImageLoadCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }

    /**
     * Passing the view's current controller lets Fresco reuse it instead of allocating a new one;
     * animations always autoplay on this path.
     */
    private static DraweeController buildController(SimpleDraweeView draweeView, Uri uri, boolean tapToRetryEnabled) {
        return Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setTapToRetryEnabled(tapToRetryEnabled)
                .setOldController(draweeView.getController())
                .build();
    }

    public static void setImageUri(SimpleDraweeView draweeView, Uri uri) {
        draweeView.setController(buildController(draweeView, uri, false));
    }


    /**
     * Works like the two-argument form but lets the caller switch off tap-to-retry and animation
     * autoplay.
     */
    public static void setImageUri(SimpleDraweeView draweeView, Uri uri, boolean tapToRetryEnabled, boolean autoPlay) {
        draweeView.setController(buildControllerWithAutoPlay(draweeView, uri, tapToRetryEnabled, autoPlay));
    }

    private static DraweeController buildControllerWithAutoPlay(SimpleDraweeView draweeView, Uri uri, boolean tapToRetryEnabled, boolean autoPlay) {
        return Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(autoPlay)
                .setTapToRetryEnabled(tapToRetryEnabled)
                .setOldController(draweeView.getController())
                .build();
    }

    public static void initFresco(Context context) {
        FrescoConfigs.initialize(context);
    }


    /**
     * fetch images, or only prefetch them to the disk cache when there is no callback
     *
     * @param uri url
     */
    private static void fetchImage(Context context, String uri, int width, int height, Bitmap.Config config,
                                  DataSubscriber dataSubscriber, ExecutorType executorType,
                                  ImageType imageType, ImageLoadCallback callback) {
        // An empty or null URI returns silently, so the callback is never invoked for it.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        ImagePipeline imagePipeline = null;
        // A non-null config gets a pipeline of its own, with its own caches apart from the global
        // pipeline; it is built on the first call with that config and kept for the later ones.
        if (config == null) {
            imagePipeline = Fresco.getImagePipeline();
        } else if ((imagePipeline = configPipelines.get(config)) == null) {
            ImagePipelineConfig configImage = ImagePipelineConfig.newBuilder(context.getApplicationContext())
                    .setBitmapsConfig(config)
                    .setDownsampleEnabled(true)
                    .build();
            ImagePipelineFactory imagePipelineFactory = new ImagePipelineFactory(configImage);
            imagePipeline = imagePipelineFactory.getImagePipeline();
            // Entries are never removed, so each config's pipeline, with its caches, lives as long
            // as the process.
            configPipelines.put(config, imagePipeline);
        }

        ImageRequestBuilder imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        if (imageType != null && imageType == ImageType.AllTypeBitmp) {
            imageRequest.setImageDecodeOptions(ImageDecodeOptions.newBuilder()
                    .setDecodePreviewFrame(true).build());
        }
        // A resize is requested only when both sides are positive; the short loadImage passes 0
        // and 0, so it requests none.
        if (width > 0 && height > 0) {
            imageRequest.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = imageRequest.build();

        // With no callback the subscriber is ignored: the image only lands in the disk cache, and
        // nothing is decoded or reported.
        if (callback == null) {
            imagePipeline.prefetchToDiskCache(request, context);
        } else {
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, context.getApplicationContext());
            if (executorType != null && executorType == ExecutorType.UiThreadImmediateExecutorServiceIns) {
                dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance());
            } else {
                dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
            }
        }
    }

    /**
     * 加载Bitmap，不绑定view，回调结束后即释放引用
     *
     * @param uri      url
     * @param executorType  spec
     * @param callback callback
     */
    public static void loadImage(Context context, String uri, ExecutorType executorType,
                                 final ImageLoadCallback callback) {
        // Uses no size, config, image type or view, so it goes through the global pipeline, and
        // the reference is closed as soon as onSuccess returns.
        loadImage(context, uri, 0, 0, null, executorType, null, null, callback);
    }

    /**
     * 加载图片bitmap
     * view不为null时在其detach时释放引用，否则回调结束后即释放
     */
    public static void loadImage(final Context context, String uri, int width, int height,
                                 Bitmap.Config config, ExecutorType executorType,
                                 ImageType imageType, final View view,
                                 final ImageLoadCallback callback) {
        fetchImage(context, uri, width, height, config, new BaseDataSubscriber<CloseableReference<CloseableImage>>() {

            @Override
            public void onFailureImpl(
                    DataSource<CloseableReference<CloseableImage>> dataSource) {
                dataSource.getFailureCause();
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onNewResultImpl(
                    DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Intermediate results are ignored; only the final result is handled.
                if (dataSource.isFinished()) {
                    // The returned reference belongs to this code, hence the close calls below; a
                    // null result ends with neither callback being called.
                    final CloseableReference<CloseableImage> closeableReference = dataSource.getResult();
                    if (closeableReference != null) {
                        RemoteLog.log("fresco return  closeableReference:"+closeableReference.toString());
                        try {
                            Bitmap bmp = null;
                            // Static images give their bitmap directly, while animated ones give
                            // only a preview bitmap, and only if one was decoded, which
                            // ImageType.AllTypeBitmp requests.
                            if (closeableReference.get() instanceof CloseableBitmap) {
                                CloseableBitmap closeableStaticBitmap = (CloseableBitmap) closeableReference.get();
                                bmp = closeableStaticBitmap.getUnderlyingBitmap();
                            } else if (closeableReference.get() instanceof CloseableAnimatedImage) {
                                CloseableAnimatedImage closeableAnimatedImage = (CloseableAnimatedImage) closeableReference.get();
                                if (closeableAnimatedImage != null && closeableAnimatedImage.getImageResult() != null
                                        && closeableAnimatedImage.getImageResult().getPreviewBitmap() != null) {
                                    bmp = closeableAnimatedImage.getImageResult().getPreviewBitmap().get();
                                }
                            }
                            // A recycled bitmap is treated as a failure, so onSuccess never
                            // receives an unusable bitmap.
                            if (bmp != null && !bmp.isRecycled()) {
                                if (callback != null) {
                                    callback.onSuccess(bmp);
                                }
                                // With a view, the reference stays open until that view detaches;
                                // without one, closeOnDetach does nothing and the finally block
                                // closes it.
                                closeOnDetach(view, closeableReference);
                            } else {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                // No bitmap for the view to hold: released here, view or not.
                                closeableReference.close();
                            }
                        } finally {
                            // With a view, ownership of a delivered bitmap's reference passes to
                            // the detach listener instead of being released here.
                            if (view == null) {
                            	closeableReference.close();
                            }
                        }
                    }
                }
            }
        }, executorType, imageType, callback);
    }


    /**
     * Ties the reference's lifetime to the view: it is released on the first detach from the
     * window, and the listener removes itself so it runs once. A view that never detaches keeps
     * the reference open.
     */
    private static void closeOnDetach(final View view, final CloseableReference<CloseableImage> closeableReference) {
        if (view != null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				
				@Override
				public void onViewDetachedFromWindow(View view) {
					view.removeOnAttachStateChangeListener(this);
					CloseableReference.closeSafely(closeableReference);
					RemoteLog.log("fresco detach close ref:"+closeableReference.toString());
				}
				
				@Override
				public void onViewAttachedToWindow(View view) {
				}
			});
        }
    }

    /**
     * Clears only the global pipeline's memory caches; the pipelines held in configPipelines keep
     * theirs.
     */
    public static void clearMemoryCaches() {
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }
}
