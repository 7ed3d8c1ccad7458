/*
 * Wraps one android.hardware.Camera so native code can capture from it. open() builds the wrapper,
 * which reads supported sizes, applies a preview fps range near 25, and wires frame delivery by
 * data type: byte-buffer preview callbacks, an external OES texture whose frame listener notifies
 * native code, or buffer callbacks that also carry the texture ID. startCapture() chooses and
 * applies the preview size, focus mode and exposure, reports the sizes to native code and starts
 * preview; stopCapture() stops it. releaseDevice() tears down callbacks, texture and camera and
 * leaves the object invalid. Each native notification declared here takes the camera ID.
 */
package com.yixia.videoedit.capture;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YXAndroidCamera implements Camera.AutoFocusCallback, Camera.ErrorCallback {
	private static final String TAG ="Camera";
	/**
	 * Cleared when texture setup fails in the constructor or by releaseDevice(). open() returns
	 * null for an invalid object, and startCapture, stopCapture, toggleFlash and the focus and
	 * scene methods return early while it is false.
	 */
	private boolean m_bValid = true;  // 是否能正常使用
	private int m_nCameraID = -1;
	private Camera m_camera = null;
	private OrientationEventListener m_orientationEventListener;
	private boolean m_bSupportedFlash = false;
	/**
	 * Set only in startCapture(), after preview starts, when the focus modes include auto;
	 * openAutoFocus() refuses until then.
	 */
	private boolean m_bSupportedAutoFocus = false;
	private List<Size> m_lstSupportedPreviewSizes; // 预览尺寸
	private List<Size> m_lstSupportedVideoSizes;  // 视频尺寸
	private List<int[]> m_lstSupportedFPS; // 支持的fps范围
    /**
     * OES texture name, where 0 means no texture; cleanUp() deletes it only when positive.
     */
    private int m_texID = 0;
    private SurfaceTexture m_surfaceTexture = null;
    private YXAndroidCameraSurfaceTextureListener m_surfaceListener;
    private float[] m_texMatrix;

    private boolean m_bCapturing = false;
    private boolean m_bRecording = false;
    private boolean m_firstFrameGenerated = false;
    private long   m_firstFrameTime = 0;
    private PreviewCallback m_previewCallback = null;
    
    /**
     * Requested output size, filled by startCapture(). When that request is itself a supported
     * preview size, startCapture() makes m_previewSize refer to this same object, so a later write
     * through either field changes both.
     */
    private Size m_videoSize; // 输出尺寸，由外部指定
    private Size m_previewSize;  // 相机实际使用的预览尺寸
    private SurfaceHolder m_surfaceHolder = null;

    /**
     * Chooses frame delivery: 0 buffer, 1 texture, 2 buffer with texture. It must be assigned
     * before createTexture(), which reads it.
     */
    public int m_dataType = YXCamera_Data_Type_Buffer;
    private static final int YXCamera_Data_Type_Buffer = 0;
    private static final int YXCamera_Data_Type_Texture = 1;
    private static final int YXCamera_Data_Type_BufferWithTexture = 2;
    
    private static final float MAX_EXPOSURE_COMPENSATION = 3.0f;
    private static final float MIN_EXPOSURE_COMPENSATION = 0.0f;
    
    /**
     * Capabilities are collected first, and that step also applies the fps range, so it does not
     * depend on the data type. If texture setup fails, cleanUp() releases the camera and m_bValid
     * stays false, which open() turns into null.
     */
    private YXAndroidCamera(int cameraId, Camera camera, int dataType) {
    	m_nCameraID = cameraId;
    	m_camera = camera;
    	m_camera.setErrorCallback(this);
    	
    	m_texMatrix = new float[16];
    	
    	// Both sizes start at 0x0 until startCapture() fills them; Size is an inner class of
    	// Camera, so the camera instance is needed to create them.
    	m_previewSize = m_camera.new Size(0, 0);
    	m_videoSize = m_camera.new Size(0, 0);
    	m_lstSupportedVideoSizes = new ArrayList<Size>();
    	collectParameters();
    	
    	m_dataType = dataType;

    	// 初始化结果反映在 m_bValid
    	// dataType 0 BufferMode
    	// dataType 1 TextureMode
    	// dataType 2 BufferModeWithTexture
    	if (m_dataType == YXCamera_Data_Type_Texture) {
    		// 接受视频数据 ：纹理
        	if(!createTexture()){
        		Log.d(TAG, "createTextures() failed!");
        		m_bValid = false;
        		// The camera is released here, so open() only drops the reference to this object.
        		cleanUp();
        		return;
        	}
    	} else if (m_dataType == YXCamera_Data_Type_Buffer) {
    		// 接受视频数据Buffer
			Log.e(TAG,  "buffer camera");
    		// Only the byte-buffer preview callback is installed; no texture is created, so
    		// m_texID stays 0.
    		initBufferCamera();
    	} else if (m_dataType == YXCamera_Data_Type_BufferWithTexture) {
    		// 接受视频数据Buffer
			Log.e(TAG,  "capture buffer with textrue");
    		// The buffer callback is installed first; its frames read m_texID, which stays 0 until
    		// createTexture() below succeeds.
    		initBufferCamera();
    		// 接受预览数据：纹理
    		if (!createTexture()) {
				Log.e(TAG,  "createTextures() failed!");
				m_bValid = false;
				cleanUp();
				return;
			}
    	}
        
		m_bValid = true;
    }

    /**
     * Convert touch position x:y to {@link Camera.Area} position
     * -1000:-1000 to 1000:1000.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        final float focusAreaSize = 200;
        int cameraFocusAreaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // Maps x and y in 0..1 onto the camera area range -1000..1000 and places a square of
        // 200*coefficient around that point, clamped so it stays inside. Example: x=y=0.5 with
        // coefficient 1 gives (-100,-100,100,100). With x=1.0 the center is 1000 and left would be
        // 900, so it is clamped to 800 and the right edge lands on 1000.
        int centerX = (int) (x * 2000 - 1000);
        int centerY = (int) (y * 2000 - 1000);
        int left = clamp((centerX - cameraFocusAreaSize / 2), -1000, 1000 - cameraFocusAreaSize);
        int top = clamp((centerY - cameraFocusAreaSize / 2), -1000, 1000 - cameraFocusAreaSize);
        RectF rectF = new RectF(left, top, left + cameraFocusAreaSize, top + cameraFocusAreaSize);
        Log.i("calculateTapArea", "left--->"+left +",,,top--->"+top + ",,,right--->"+(left+cameraFocusAreaSize)+",,,bottom--->"+(top+cameraFocusAreaSize));
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * The max test comes first, so if min exceeds max, max is returned.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * 初始化相机，收集预览尺寸、视频输出尺寸、fps范围、是否支持闪光灯等
     */
    private void collectParameters() {
		Camera.Parameters  parameters = m_camera.getParameters();
		
		// 预览尺寸
		m_lstSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

		// 视频尺寸: m_lstSupportedVideoSizes
		List<Size> supportedVideoSizes = parameters.getSupportedPreviewSizes();
		if (supportedVideoSizes.size() > 0) { // 以预览尺寸做约束
			int areaLimited = 0;
			for (int i = 0; i < m_lstSupportedPreviewSizes.size(); i++) {
				if (m_lstSupportedPreviewSizes.get(i).width * m_lstSupportedPreviewSizes.get(i).height > areaLimited) {
					areaLimited = m_lstSupportedPreviewSizes.get(i).width * m_lstSupportedPreviewSizes.get(i).height;
				}
			}
			for (int i = 0; i < supportedVideoSizes.size(); i++) {
				if (supportedVideoSizes.get(i).width * supportedVideoSizes.get(i).height <= areaLimited) {
					m_lstSupportedVideoSizes.add(supportedVideoSizes.get(i));
				}
			}
		} else {
			// Otherwise the preview list object itself is shared.
			m_lstSupportedVideoSizes = m_lstSupportedPreviewSizes;
		}

		List<int []> supportedFpsRange = parameters.getSupportedPreviewFpsRange();
	    int newIndex     = -1;
		float bestMatchFps0 = 0.0f;
		float bestMatchFps1 = 0.0f;
		
		float tmpFps0 = 0.0f;
		float tmpFps1 = 0.0f;
		
		// Values are in thousandths of fps. The range whose upper bound is nearest 25 fps wins,
		// and because the test uses <=, a later range wins a tie. Example: [15000,15000],
		// [24000,30000] and [30000,30000] give distances 10, 5 and 5, so the third is chosen.
		for (int i = 0; i < supportedFpsRange.size(); i++) {
			int[] fpsRange = supportedFpsRange.get(i);
			tmpFps0 = fpsRange[0]/1000.0f;
			tmpFps1 = fpsRange[1]/1000.0f;
			Log.e(TAG, "fps, fpsRange[0]: " + fpsRange[0] + ", fpsRange[1]: " + fpsRange[1]);
			if(newIndex < 0 || Math.abs(tmpFps1-25.0f) <= Math.abs(bestMatchFps1-25.0f)){
				newIndex = i;
				bestMatchFps0 = tmpFps0;
				bestMatchFps1 = tmpFps1;
				
				if(Math.abs(tmpFps1-25.0f) == Math.abs(bestMatchFps1-25.0f) && Math.abs(tmpFps0-25.0f) < Math.abs(bestMatchFps0-25.0f)){
					newIndex = i;
	    			bestMatchFps0 = tmpFps0;
	    			bestMatchFps1 = tmpFps1;					
				}
			}
		}
		
		Log.e(TAG, "fps, bestMatchFps0: " + bestMatchFps0 + ", bestMatchFps1[1]: " + bestMatchFps1);
		
		// The range is applied to the camera at once, before any preview size is set; an empty
		// list leaves the camera default.
		if(newIndex >= 0) {
			int[] newFpsRange = supportedFpsRange.get(newIndex);
			parameters.setPreviewFpsRange(newFpsRange[0], newFpsRange[1]);
		    Log.e(TAG, "fpssss: " + newFpsRange[0] + ", " + newFpsRange[1]);
			m_camera.setParameters(parameters);
		}

		try {
			boolean isFlashOn = false;
			boolean isFlashOff =false;

			List<String>  lstFlashModes = parameters.getSupportedFlashModes();
			
			// Flash counts as supported only when both torch and off are listed, because
			// toggleFlash() switches between exactly these two; a null list leaves it unsupported.
			for (int i = 0; lstFlashModes != null && i < lstFlashModes.size(); i++) {
				Log.i(TAG, "lstFlashModes.get: " + lstFlashModes.get(i));
				if (lstFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					isFlashOn =true;
				} else if (lstFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_OFF)) {
					isFlashOff =true;
				}
			}
			
			if (isFlashOn ==true && isFlashOff ==true) {
				m_bSupportedFlash = true;
			}
			
			// One device model is forced to no flash, whatever modes it reports.
			if ("samsung".equals(Build.MANUFACTURER)  &&
				"SM-C1116".equals(Build.MODEL)) {
				m_bSupportedFlash = false;
			}
		} catch (Exception e) {
			// Any failure while probing leaves flash unsupported.
			m_bSupportedFlash = false;
		}	
	}
	
	/**
	 * The camera streams into an external OES texture. The frame listener is attached only in
	 * texture mode; in buffer-with-texture mode the ID travels with each buffer frame instead.
	 * m_texID is set only after the camera accepts the texture; a refused texture is deleted here.
	 */
	private boolean createTexture() {
		boolean result = false;
		int[] texIDs = new int[1];
		// This needs a current GL context on the calling thread; a name of 0 or less is treated as
		// a failed generation.
		GLES20.glGenTextures(1, texIDs, 0);
		if (texIDs[0] <= 0) {
			Log.d(TAG, "createTexture() failed");
		} else {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,  texIDs[0]);
		
			// External textures take only nearest or linear filtering and clamp-to-edge wrapping,
			// so no mipmap settings are made.
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,  GLES20.GL_TEXTURE_MIN_FILTER,  GLES20.GL_NEAREST );
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,  GLES20.GL_TEXTURE_MAG_FILTER,  GLES20.GL_LINEAR );

			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,  GLES20.GL_TEXTURE_WRAP_S,  GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,  GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);		
		
			m_surfaceTexture = new SurfaceTexture(texIDs[0]);
			if (m_dataType == YXCamera_Data_Type_Texture) {
				m_surfaceListener = new YXAndroidCameraSurfaceTextureListener(texIDs[0]);
				m_surfaceTexture.setOnFrameAvailableListener(m_surfaceListener);			
			}
			try {
				m_camera.setPreviewTexture(m_surfaceTexture);
			} catch (Exception e) {
				Log.e(TAG, "setPreviewTexture() failed!");
				e.printStackTrace();
				// The SurfaceTexture stays in m_surfaceTexture; cleanUp(), which the constructor
				// calls on this failure, releases it.
				GLES20.glDeleteTextures(1, texIDs, 0);
				return result;
			}
			m_texID = texIDs[0];
			result = true;
			Log.d(TAG, "createTexture() " + m_texID);
		}
		
		return result;
	}
	
	//选择输出的尺寸，1.根据外面传入的尺寸； 2.纹理模式下优先1280x720
	private Size findBestMatchVideoSize(List<Size> supportedVideoSizes, Size supportedPreviewSize, int requestMinimumSize) {
		Size newSize;
		
		if (supportedVideoSizes.size() < 1) {
			return m_camera.new Size(0, 0);
		}
		
		// In texture mode 1280x720 is returned whenever it is listed, whatever size was requested.
		if (m_dataType == YXCamera_Data_Type_Texture) {
			for(int i = 0; i < supportedVideoSizes.size(); i++) {
				if(supportedVideoSizes.get(i).width == 1280 && supportedVideoSizes.get(i).height == 720) {
					return m_camera.new Size(1280, 720);
				}
	        }
		}
		
		//requestMinimumSize is short side size
		int width = 0, height = 0;
		// Orients the request so width is the longer side and height the shorter before comparing.
		if (m_videoSize.width > m_videoSize.height) {
			width  = m_videoSize.width;
			height = m_videoSize.height;
		} else {
			width  = m_videoSize.height;
			height = m_videoSize.width;
		}

		float expectSizeRatio = (float)supportedPreviewSize.width / supportedPreviewSize.height;
		
		Log.i(TAG, "camera supported size: ");
		int foundIdx = -1;
		float diffSize = Float.MAX_VALUE;		
        for (int i = 0; i < supportedVideoSizes.size(); i++) {
	        int wei = supportedVideoSizes.get(i).width;
	        int hei = supportedVideoSizes.get(i).height;
	        Log.i(TAG, "index " + i + ": " + wei + " x " + hei);
	        
 	        // Among sizes covering both sides, the one with the smallest summed relative excess is
 	        // kept, and the earlier size wins a tie. Example: a 640x360 request against 640x480
 	        // (0+0.33), 960x540 (0.5+0.5) and 1280x720 (1+1) picks 640x480.
 	        if (wei >= width && hei >= height) {
	            float tmpDiffSize = (float)(wei-width)/width + (float)(hei-height)/height;
	            if (tmpDiffSize < diffSize) {
	            	diffSize = tmpDiffSize;
	            	foundIdx = i;
	            }
	        }
        }

        if(foundIdx == -1) { // 没找到
			Log.e(TAG, "findBestMatchVideoSize() failed, find 640x480 size!");
        	// When no size is large enough, the result falls back to the size nearest 640x480 from
        	// above.
        	newSize = findCommonCameraSize(supportedVideoSizes);
        }else {
        	newSize = supportedVideoSizes.get(foundIdx);
        }
		return newSize;
	}
	
	//选择常用的尺寸 640x480
	private Size findCommonCameraSize(List<Size> supportedVideoSizes) {
		Size newSize;
		
		if (supportedVideoSizes.size() < 1) {
			return m_camera.new Size(0, 0);
		}

		float diffSize = Float.MAX_VALUE;
		int foundIdx = -1;
        for (int i = 0; i < supportedVideoSizes.size(); i++) {
	        int wei = supportedVideoSizes.get(i).width;
	        int hei = supportedVideoSizes.get(i).height;
	        int commonWei = 640;
	        int commonHei = 480;
	        
 	        // Same relative-excess rule, with 640x480 as the target.
 	        if (wei >= commonWei && hei >= commonHei) {
	            float tmpDiffSize = (float)(wei-commonWei)/commonWei + (float)(hei-commonHei)/commonHei;
	            if (tmpDiffSize < diffSize) {
	            	foundIdx = i;
	            	diffSize = tmpDiffSize;
	            }
	        }
        }

        if(foundIdx == -1) { // 没找到
			Log.e(TAG, "findBestMatchVideoSize() failed!");
        	newSize = supportedVideoSizes.get(supportedVideoSizes.size() - 1); // 选最后一个
        }else {
        	newSize = supportedVideoSizes.get(foundIdx);
        }
		return newSize;
	}

    private void initBufferCamera() {
        // Runs for every preview frame. It calls getParameters() to copy the camera's actual
        // preview size into m_previewSize, then passes the bytes to native code, adding m_texID in
        // buffer-with-texture mode. Texture mode installs no such callback.
        m_previewCallback = new PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
            	Size realSize = camera.getParameters().getPreviewSize();
            	CameraInfo ci = new CameraInfo();
            	Camera.getCameraInfo(m_nCameraID, ci);
            	
            	m_previewSize.width = realSize.width;
            	m_previewSize.height = realSize.height;

            	if (m_dataType== YXCamera_Data_Type_Buffer) {
            		notifyPreviewFrameAvailable(m_nCameraID, bytes);
            	}else if (m_dataType == YXCamera_Data_Type_BufferWithTexture) {   
            		notifyPreviewFrameWidthTextureAvailable(m_nCameraID, bytes,m_texID);
            	}
            }
        };
        
        
        m_camera.setPreviewCallback(m_previewCallback);
    }
	
	private boolean isValid() {
		return m_bValid;
	}
	
    /**
     * These are implemented in native code, so the library holding them must be loaded before any
     * frame or error arrives.
     */
    private static native void notifyPreviewFrameAvailable(int cameraID, byte[] previewBuffer);
    private static native void notifyPreviewFrameWidthTextureAvailable(int cameraID, byte[] previewBuffer, int textureID);
    
    private static native void notifyFaceDetectFrameAvailable(int cameraID);
    /**
     * Sends the camera's preview size together with the requested output size; startCapture()
     * calls it once per start.
     */
    private static native void notifyCapureSize(int cameraID, int previewWidth, int previewHeight, int videoWidth, int videoHeight);

    private static native void notifyError(int cameraID);
    
	/**
	 * Returns null when Camera.open throws or returns null, or when construction leaves the object
	 * invalid. Exceptions are caught, and a camera opened before one is released, so callers only
	 * need to check for null.
	 */
	public static YXAndroidCamera open(int cameraID, int dataType) {
		YXAndroidCamera yxCamera = null;
		Camera camera = null;
		try {
			camera = Camera.open(cameraID);
			boolean isCameraOpened = camera != null;
			if (!isCameraOpened) {
				Log.e(TAG, "alex openCamera failed");
			} else {
				yxCamera = new YXAndroidCamera(cameraID, camera, dataType);
		               
				if (false == yxCamera.isValid()) {
					yxCamera = null;
				} else {
					Log.e(TAG, "open() successed");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to open camere id:" + cameraID);
			Log.e(TAG, e.getMessage());
			if (camera != null) {
				camera.release();
			}
		}

		return yxCamera;
	}
	
    public static void setBestExposure(Camera.Parameters parameters,
                                       boolean  lightOn) {
        int minExposure = parameters.getMinExposureCompensation();
        int maxExposure = parameters.getMaxExposureCompensation();
        float step = parameters.getExposureCompensationStep();
        Log.i(TAG, "minExposure=" + minExposure + " maxExposure=" + maxExposure + " step=" + step);
        // Compensation counts as unsupported when both bounds are 0 or the step is not positive.
        // Otherwise the EV target (0 with light on, 3 with it off) becomes a step index. Example:
        // step 0.5 gives 3/0.5 = 6, and a max of 4 clamps it to 4. The logged EV is computed
        // before clamping. Only the passed parameters change; the caller must apply them.
        if ((minExposure != 0 || maxExposure != 0) && step > 0.0f) {
            // Set low when light is on
            float targetCompensation = lightOn ? MIN_EXPOSURE_COMPENSATION : MAX_EXPOSURE_COMPENSATION;
            int compensationSteps = Math.round(targetCompensation / step);
            float actualCompensation = step * compensationSteps;
            compensationSteps = Math.max(Math.min(compensationSteps, maxExposure), minExposure);
            if (parameters.getExposureCompensation() == compensationSteps) {
                Log.i(TAG, "Exposure compensation already set to " + compensationSteps + " / " + actualCompensation);
            } else {
                Log.i(TAG, "Setting exposure compensation to " + compensationSteps + " / " + actualCompensation);
                parameters.setExposureCompensation(compensationSteps);
            }
        } else {
            Log.i(TAG, "Camera does not support exposure compensation");
        }
    }
    
	private void stopPreview() {
		try {
			// Errors are swallowed, so stopCapture() still clears its capturing flag.
			m_camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final int YXRecordingQuality_High = 0;
	public static final int YXRecordingQuality_Medium = 1;
	public static final int YXRecordingQuality_Low = 3;
	
	/**
	 * Tears down in dependency order: detach the preview callback, release the SurfaceTexture,
	 * detach the preview texture before deleting its GL name, then release the camera.
	 * glDeleteTextures acts on the current GL context, so this must run where the texture was
	 * created. Resetting m_texID to 0 and nulling m_surfaceTexture and m_camera marks those
	 * resources as gone.
	 */
	void cleanUp() {
		if (m_previewCallback != null) {
			m_camera.setPreviewCallback(null);
		}

	    m_surfaceListener = null;
	    if (m_surfaceTexture != null) {
	    	m_surfaceTexture.setOnFrameAvailableListener(null);
	    	m_surfaceTexture.release();
	    	m_surfaceTexture = null;
	    }
	    if (m_texID > 0) {
	    	try {
	    		m_camera.setPreviewTexture(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	    	int[] texIDs = new int[1];
	    	texIDs[0] = m_texID;
	    	GLES20.glDeleteTextures(1, texIDs, 0);
	    	m_texID = 0;
	    }
	    
	    if (m_camera != null) {
			m_camera.release();
			m_camera = null;
		}
	}
	
	protected boolean focusOnRect(Rect rect) {
	    if (m_camera != null) {
	        Parameters parameters = m_camera.getParameters();
	        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	        Log.e(TAG,"openAutoFocus parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
	        // Skipped when the device accepts no focus areas. The area weight of 500 falls within
	        // the 1..1000 range Camera.Area takes. Any running focus is cancelled before the new
	        // area is applied, and autoFocus then reports to onAutoFocus().
	        if (parameters.getMaxNumFocusAreas() > 0) {
	            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
	            focusAreas.add(new Camera.Area(rect, 500));
	            parameters.setFocusAreas(focusAreas);
	            m_camera.cancelAutoFocus();
	            m_camera.setParameters(parameters);
	            m_camera.autoFocus(this);
	            return true;
	        } else {
	        	Log.e(TAG,"openAutoFocus parameters.getMaxNumFocusAreas() is 0");
	        }
	    }

        return false;
	}

	public Parameters getParameters() {
		return m_camera.getParameters();
	}
	
	public int getTexID() {
		Log.d(TAG, "getTexID:" + m_texID);
		return m_texID;
	}
	
	public void getTexMatrix(float[] texMatrix) {
		// Usable only in the texture modes, where m_surfaceTexture exists; the matrix belongs to
		// the frame latched by the last updateTextureImage().
		m_surfaceTexture.getTransformMatrix(texMatrix);
	}
	
	public long getTimestamp() {
		// Returns 0 when no SurfaceTexture exists, as in buffer mode.
		return m_surfaceTexture == null ? 0 : m_surfaceTexture.getTimestamp();
	}
	
	public boolean isSupportedAutoFocus() {
		return m_bSupportedAutoFocus;
	}

	public boolean isSupportedFlash() {
		return m_bSupportedFlash;
	}

	public void lock() {
		try {
			m_camera.lock();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    	Log.e(TAG, "onAutoFocus");
    }

    @Override
    public void onError(final int error, final Camera camera) {    	
    	// Camera errors go to native code by camera ID only; the error code is not passed on.
    	notifyError(m_nCameraID);
    }
    
    public boolean openAutoFocus(float x, float y, float coefficient) {
    	// Works only after startCapture() has found auto focus support; the tap point is turned
    	// into an area by calculateTapArea().
    	if (m_bValid && m_bSupportedAutoFocus) {
    		Rect focusRect = calculateTapArea(x, y, coefficient);
    		return focusOnRect(focusRect);
    	} else {
    		Log.e(TAG, "openAutoFocus failed, m_bValid: " + m_bValid + ", m_bSupportedAutoFocus: " + m_bSupportedAutoFocus);
    		return false;
    	}
    }
    
    /**
     * Returns true whenever the object is valid, even when auto scene mode is unsupported and
     * nothing changes.
     */
    public boolean openSenceModeAuto(boolean isAuto) {
    	if (m_bValid == false) {
    		Log.e(TAG, "openSenceModeAuto failed, m_bValid: " + m_bValid);
    		return false;
    	}
    	
    	if (m_camera != null) {
	        Parameters parameters = m_camera.getParameters();
	        List<String> sceneModes = parameters.getSupportedSceneModes();
	        if (sceneModes != null) {
		        boolean supportAutoSceneMode = sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO);
		        if (supportAutoSceneMode) {
		        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		        	setParameters(parameters);
		        }
	        }
    	}
    	
    	return true;
    }

	public void reconnect() {
		try {
			m_camera.reconnect();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	public void release() {
		// Releases the camera without clearing m_camera or touching the texture; releaseDevice()
		// is the full teardown.
		m_camera.release();
	}
	
	public void releaseDevice(){
		Log.i("acme", "releaseDevice start");
		// After this m_bValid is false, so capture, flash and focus calls return early.
		cleanUp();
		m_videoSize.width = m_videoSize.height = 0;
		m_previewSize.width = m_previewSize.height = 0;
		m_bValid = false;
	}

	public void setDisplayOrientation(int degrees) {
		m_camera.setDisplayOrientation(degrees);
	}
	
	public void setParameters(Parameters param) {
		try {
			// A rejected parameter set is only logged, so callers get no failure signal.
			m_camera.setParameters(param);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		m_surfaceHolder = surfaceHolder;
		              	
        // startCapture() uses the holder only in buffer mode, so it must be set before that call
        // to show preview on screen.
        if (m_dataType== YXCamera_Data_Type_Buffer) {
        	m_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }		
	}

	public void startCapture(int textureWidth, int textureHeight) {
		if (m_bValid == false) {
			return;
		} 
		
		m_videoSize.width = textureWidth;
		m_videoSize.height = textureHeight;
	
		// A request that is itself a supported preview size is used directly, since Camera.Size
		// equality compares width and height; otherwise the size search below runs.
		if (m_lstSupportedPreviewSizes.contains(m_videoSize)) {
			m_previewSize = m_videoSize;
		} else {
			Size requestSize  = m_camera.new Size(1, 1);
			int requestSizeLen = m_videoSize.width > m_videoSize.height ? m_videoSize.height : m_videoSize.width; //requestMinimumSize is short side size
			m_previewSize = findBestMatchVideoSize(m_lstSupportedPreviewSizes, requestSize, requestSizeLen);
		}
		
		Camera.Parameters param = m_camera.getParameters();
		
		param.setPreviewSize(m_previewSize.width, m_previewSize.height);
        setParameters(param);

        // The preview size is applied first and the parameters are re-read, so the focus and
        // exposure changes build on what the camera accepted.
        Camera.Parameters newParam = m_camera.getParameters();
        // A few device models get continuous-picture focus; all others try continuous-video, then
        // auto, and otherwise keep the current mode.
        if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3")) && 
        		newParam.getSupportedFocusModes().contains("continuous-picture")){ 
        	newParam.setFocusMode("continuous-picture");	
        } else if (newParam.getSupportedFocusModes().contains("continuous-video")) { 
        	newParam.setFocusMode("continuous-video");
        } else if (newParam.getSupportedFocusModes().contains("auto")) { 
            newParam.setFocusMode("auto");
        }

		// 部分机型需要调整曝光补偿
        if (Build.MODEL.startsWith("SM-N9109W") || Build.MODEL.startsWith("乐视1") || Build.MODEL.startsWith("K50-t5")) {  
			setBestExposure(newParam, false);
		}
		
        setParameters(newParam); 
        // Native code learns both sizes before any frames flow.
        notifyCapureSize(m_nCameraID, m_previewSize.width, m_previewSize.height, m_videoSize.width, m_videoSize.height);
		Log.i(TAG, "camera final size: w x h: " + m_previewSize.width + " : " + m_previewSize.height + 
				", out final size: wxh: " + m_videoSize.width + " : " + m_videoSize.height);
		
		Log.e(TAG, "camera supported focus mode : ");
		List<String> focusModeList = newParam.getSupportedFocusModes();
		for (int i = 0; i < focusModeList.size(); i++) {
			Log.e(TAG, "index " + i + ": " + focusModeList.get(i));
		}

		// Only buffer mode previews through the SurfaceHolder; the texture modes already set a
		// preview texture in the constructor.
		if (m_dataType== YXCamera_Data_Type_Buffer && m_surfaceHolder != null) {
			try {
				m_camera.setPreviewDisplay(m_surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		m_camera.startPreview();

		
    	Camera.Parameters param1 = m_camera.getParameters(); 
    	// autoFocus() is valid only while preview runs, so auto focus support is probed and a
    	// first focus is triggered after startPreview().
    	if (param1.getSupportedFocusModes().contains("auto")) { 
			m_bSupportedAutoFocus = true; 
    		m_camera.autoFocus(this);
    	}

		// First-frame state is reset for each capture session.
		m_bCapturing = true;
		m_firstFrameGenerated = false;
		m_firstFrameTime = 0;
	}
	
	public void stopCapture() {
		// Does nothing unless the object is valid and capturing, so repeated calls change nothing.
		if (m_bValid == true && m_bCapturing) {
			if (m_bRecording) {
				stopRecording();
			}
			stopPreview();
			
			m_bCapturing = false;
		}
	}

	public void stopRecording() {
	}
	
	public void toggleFlash(boolean turnOnFlash) {
		if (m_bValid ==false) {
			return;
		}
		
		if (!isSupportedFlash()) {
			return;
		}

		Parameters param = getParameters();
		// Torch mode keeps the light on continuously; the call is ignored when flash was not
		// detected.
		String flashMode = turnOnFlash ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
		param.setFlashMode(flashMode);
		m_camera.setParameters( param );
	}
	
	/**
	 * Failures are only logged, as in lock().
	 */
	public void unlock() {
		try {
			m_camera.unlock();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void updateTextureImage() {
		try {
			// Latches the newest camera frame into the OES texture. This must run on the thread
			// whose GL context owns the texture, and any exceptions are only printed.
			m_surfaceTexture.updateTexImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
