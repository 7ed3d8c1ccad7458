/*
 * Records the screen into an MP4 file through a media projection and a native video interface,
 * keeping all state in static fields. onCreate prepares the output folder, the native engine and
 * the projection manager. start builds the file path and, unless a capture loop is already
 * running, asks the user for screen-capture consent. onActivityResult turns the granted result
 * into a projection that renders into an RGBA ImageReader. The first image stores a frame loop in
 * ScreenService.callbackRun and starts ScreenService. The loop polls frames at a fixed rate,
 * strips row padding and writes timestamped frames to the native recorder until stop clears its
 * flags.
 */
package com.yixia.videoedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.yixia.videoedit.Service.YXServiceConnection;
import com.yixia.videoedit.capture.CallBackInterface;
import com.yixia.videoedit.capture.ScreenService;
import com.yixia.videoedit.listener.OnScreenRecordListener;
import com.yixia.videoedit.nativeAPI.YXVideoEditInterface;

import java.io.File;
import java.nio.ByteBuffer;

public class ScreenRecordManager {
	/**
	 * The activity must pass its results to onActivityResult, which acts only when this code comes
	 * back.
	 */
	public static final int REQUEST_RECORD_CODE = 0;
	/**
	 * Set when the frame loop begins and cleared by stop; while set, start skips the consent
	 * request.
	 */
	private static boolean mCaptureLoopStarted = false;
    /**
     * Zero means no frame has been written yet, so the next frame starts a native recording and
     * becomes time zero.
     */
    private static long mStartTime = 0L;

    private static YXVideoEditInterface editInterface;
    private static MediaProjectionManager mMediaProjectionManager = null;
    private static ImageReader mImageReader;
    private static VirtualDisplay mVirtualDisplay;
    private static MediaProjection mMediaProjection;
    /**
     * Width and height size both the ImageReader and the virtual display.
     */
    private static int width = 540;
    private static int height = 960;
    /**
     * Sets the loop's sleep: 1000 / 20 gives 50 ms per frame.
     */
    private static int fps = 20;
    private static boolean isImageAvailable = false;
    /**
     * These two flags are volatile so the frame loop sees changes made by start and stop.
     */
    private static volatile boolean isThreadRun = false;
    private static volatile boolean isRecordScreen = false;
    private static ByteBuffer currentBuffer = null;
    private static ImageReader mReader;
    
	private static String filePath; // 录制视频路径
	private static String cachePath; // 录制视频目录
	private static final File DOCUMENT_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	
	/**
	 * 缓存目录
	 */
	private static void createCacheVideoPath() {
		// When DCIM is missing, the path is rewritten only if it contains "/sdcard/"; otherwise it
		// is used unchanged.
		if (DOCUMENT_PATH.exists())
		{
			cachePath = DOCUMENT_PATH + "/Camera/faceDance/";
		} else {
			cachePath = DOCUMENT_PATH.getPath().replace("/sdcard/", "/sdcard-ext/") + "/Camera/faceDance/";
		}
		File cacheFolder = new File(cachePath);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
	}
	
	/**
	 * An interrupt is printed and swallowed, so the loop keeps running until isThreadRun is
	 * cleared.
	 */
	private static void delay(int ms) {
	      try {
	          Thread.sleep(ms);
	      } catch (InterruptedException e) {
	      	e.printStackTrace();
	      }
    }
	
    /**
    * activity onResult 接收录屏回调
    * @param activity
    * @param requestCode
    * @param resultCode
    * @param data
    */
	public static void onActivityResult(Activity activity,int requestCode,int resultCode,Intent data,final OnScreenRecordListener listener){
    	if(requestCode == REQUEST_RECORD_CODE){
    		long start = System.currentTimeMillis();
    		// mMediaProjectionManager must already have been set by onCreate or start, or this
    		// call fails.
    		MediaProjection mediaProjection =  mMediaProjectionManager.getMediaProjection(resultCode, data);
		    if (mediaProjection == null){
		      Log.e("@@", "media projection is null");
		      return;
		    }
		    mMediaProjection = mediaProjection;
		    long end = System.currentTimeMillis();
		    Log.e("TAG",end-start+"------");
		    // The reader holds up to 15 images; the loop takes only the newest and closes each
		    // one.
		    mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 15);
		    // Not needed at target 22 on a device, but Robolectric (the host) refuses a virtual display
		    // before a callback is registered whatever the target (Android 14's rule).
		    mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
		    mVirtualDisplay = mediaProjection.createVirtualDisplay("gamerecord", width, height, 1, 1, mImageReader.getSurface(), null, null);
		    long end2 = System.currentTimeMillis();
		    Log.e("TAG",end2-end+"------");
		    mStartTime = 0l;
		    // new Handler() binds to the calling thread's looper, so image callbacks arrive on
		    // that thread.
		    mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
										            @Override
										            public void onImageAvailable(ImageReader reader) {
										                // Only the first available image sets up the capture
										                // thread. start() clears isImageAvailable, so each
										                // recording sets it up again.
										                if(!isImageAvailable){
										                	mReader = reader;
										                	isImageAvailable = true;
										                	ScreenService.callbackRun = new CallBackInterface(){
										                		@Override 
																public void run() {
											                		// Integer division: an fps above 1000 would make the
											                		// sleep 0 ms.
											                		int interval = 1000 / fps;
											                		mCaptureLoopStarted = true;
											                		// stop() clears isThreadRun, which ends this loop,
											                		// finishes the native recording, releases the capture
											                		// and reports filePath to the listener.
											                		while (isThreadRun){
																	     delay(interval);
																	     // While recording is paused the loop keeps sleeping
																	     // without reading images.
																	     if (mReader == null || !isRecordScreen) {
																	          continue;
																	     }
																	     // acquireLatestImage returns the newest image and
																	     // drops older ones; null means no new frame arrived.
																	     Image image = mReader.acquireLatestImage();
																	     if (image == null) {
																	          continue;
																	     }

																	     Image.Plane[] planes = image.getPlanes();
																	     ByteBuffer tempByteBuffer = planes[0].getBuffer();
																	     int width = image.getWidth();
																	     int height = image.getHeight();
																	     int pixelStride = planes[0].getPixelStride();
																	     int rowStride = planes[0].getRowStride();
																	     // With width 540 and 4-byte pixels a row holds 2160
																	     // bytes; a rowStride of 2176 leaves 16 bytes of
																	     // padding, 4 pixels, so rows are copied.
																	     int rowPadding = rowStride - pixelStride * width;
																	     // 行有填充时，逐行拷贝去掉填充
																	     if ((rowPadding / pixelStride) > 0)
																	     {
																	          // The packed buffer holds 2160 × 960 = 2073600 bytes
																	          // at the default size.
																	          byte[] temp = new byte[pixelStride * width * height];
																	          byte[] remainingBytes = new byte[tempByteBuffer.remaining()];
																	          tempByteBuffer.get(remainingBytes, 0, remainingBytes.length);
																	          if(remainingBytes.length==0)
																	          {
																	             System.out.println("buffer_remaining:"+tempByteBuffer.remaining());
																	             image.close();
																	             continue;
																	          }
																	          for (int processingRow = 0; processingRow < height; processingRow++) {
																	               // Each row is read at rowStride × row and written at
																	               // 2160 × row, dropping the padding bytes.
																	               int srcColumnIncrement = rowStride * processingRow;
																	               int destColumnIncrement = pixelStride * width * processingRow;
																	               System.arraycopy(remainingBytes, srcColumnIncrement, temp, destColumnIncrement, pixelStride
																	                         * width);
																	          }
																	          tempByteBuffer = ByteBuffer.wrap(temp);
																	     }
																	     // Without padding, the plane buffer is passed on as
																	     // is.
																	     currentBuffer = tempByteBuffer;
																	     byte[] frameBytes = new byte[currentBuffer.remaining()];
																	     currentBuffer.get(frameBytes, 0, frameBytes.length);
																	     if (mStartTime == 0l) {
																	         mStartTime = System.currentTimeMillis();
																	         // The native recording uses the image's own
																	         // dimensions and the filePath set by start.
																	         editInterface.startRecordScreen(filePath, width, height);
																	     }
																	     // The length is width × height × 4 (2073600 at 540 ×
																	     // 960); the timestamp turns milliseconds into
																	     // microseconds, so 50 ms gives 50000.
																	     editInterface.writeScreenData(frameBytes, width * height * 4, 0,
																	    		 (System.currentTimeMillis() - mStartTime) * 1000, width, height);
																	     // Closing the image returns its slot to the reader;
																	     // without it the reader would run out of its 15
																	     // images.
																	     image.close();
																	}
																	// Reached only after stop clears isThreadRun, so the
																	// native file is finished once per recording.
																	editInterface.stopRecordScreen();
																	// The next start asks for a new projection, so this
																	// one, its display and its reader go with the recording.
																	mVirtualDisplay.release();
																	mReader.close();
																	mMediaProjection.stop();
																	if(listener != null){
																		listener.onRecordFinish(filePath);
																	}
																}
											                	};
												                // The service is started only from the first image
												                // of each recording, after callbackRun holds the
												                // loop.
												                Intent serviceintent = new Intent(activity, ScreenService.class);
												                activity.startService(serviceintent);
										                }
										            }
								        		}, new Handler());
		 }
	}
    
    /**
     * 外部调用onCreate
     * @param activity
     */
    public static void onCreate(Activity activity){
    	// Must run before start, which needs cachePath for filePath and editInterface for the
    	// frame loop.
    	createCacheVideoPath();
    	
    	editInterface = new YXVideoEditInterface();
	    editInterface.init();
	    editInterface.initEngine(false);
	    YXServiceConnection.initService(activity);
	    mMediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	    isRecordScreen = true;
    }
    
    /**
     * 开始录制
     * @param context
     */
	public static void start(Context context) {
		// The file name uses the millisecond clock, so each start writes a new file in the cache
		// folder.
		filePath = cachePath + "face_dance_" + System.currentTimeMillis() + ".mp4";
		isThreadRun = true;
		isRecordScreen = true;
		mStartTime = 0;
		// Clearing this lets the first image of the new projection install a fresh frame loop.
		isImageAvailable = false;
		// If a loop is still running, no consent is asked; with mStartTime at 0 its next frame
		// starts a native recording at the new path.
		if (!mCaptureLoopStarted){
			if (mMediaProjectionManager == null) {
				mMediaProjectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			}
			// The context must be an Activity, since the consent screen is started for a result.
			Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
			((Activity)context).startActivityForResult(intent, REQUEST_RECORD_CODE);
		}
	}
	
	/**
	 * 停止录制
	 * @param activity
	 */
	public static void stop(Activity activity){
		// Clearing isThreadRun ends the loop after its current sleep; clearing mCaptureLoopStarted
		// makes the next start ask for consent again.
		isRecordScreen = false;
		mStartTime = 0;
		isThreadRun = false;
		Intent stopIntent = new Intent(activity, ScreenService.class);
		activity.stopService(stopIntent);
		mCaptureLoopStarted = false;
	}
}
