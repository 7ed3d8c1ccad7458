/*
 * Java face of a native video engine: a lazily created singleton whose native init() runs before
 * it is handed out, a large set of native methods for scenes, clips, captions, music, recording,
 * thumbnails and export, and private methods that native code calls back into to reach registered
 * listeners. Listeners live in static fields, so whichever setter ran last, on any instance, wins,
 * and each private dispatcher does nothing while its field is null. Class initialisation forces
 * YXAutoService to initialise first, so its libraries are loaded before any native here can run. A
 * few Java wrappers prepare inputs for natives: the short createScene and createDuetPlayScene
 * overloads add a device level, postPerformanceParams(long) builds a JSON string, and the gradient
 * and shadow setters register sources with YXMapSourceMgr and pass the returned keys on.
 */
package com.yixia.videoedit.nativeAPI;

import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.yixia.videoedit.DeviceInfo.YXDevicePerformanceDetector;
import com.yixia.videoedit.DeviceInfo.YXGPUInfoReader;
import com.yixia.videoedit.DeviceInfo.YXHardwareInfo;
import com.yixia.videoedit.Service.YXAutoService;
import com.yixia.videoedit.VMediacodec.EglStateSaver;
import com.yixia.videoedit.VMediacodec.YXAvcDecoder;
import com.yixia.videoedit.VMediacodec.YXAvcEncoder;
import com.yixia.videoedit.subtitle.YXFontText;
import com.yixia.videoedit.subtitle.YXMapSourceMgr;

import java.io.Serializable;
import java.util.List;

/**
 * Declared Serializable, but every listener field is static, and static fields are not part of
 * Java serialization, so a serialized instance carries no listeners.
 */
public class YXVideoEditInterface implements Serializable {
    /**
     * Each listener field is written by an instance setter and read by one private dispatcher that
     * checks it for null before calling it.
     */
    private static IYXPlayCallback m_playCallback;
    private static IYXStitchingCallback m_stitchingCallback;
    private static IYXNativeMsgNotify m_nativeMsgNotify;
    private static IYXRecordingCallback m_RecordingMsgNotify;

    private static IYXTexReadyCallback m_texReadyCallback;
    /**
     * Declared volatile so that a thread reading a non-null value in getInstance's unsynchronised
     * first check also sees the instance fully constructed and already past init().
     */
    private static volatile YXVideoEditInterface mYXVideoEditInterface;

    private static final String TAG = "YXVideoEditInterface";
    /**
     * Shared by all instances, like the listeners above; SetVideoEditCallBack replaces it and
     * FileWriteProgress and FileWriteComplete read it.
     */
    private static IYXVideoEditCallBack mCallBack=null;
    public static final int YXNativeMsgTypeEngine = 0;
    public static final int YXNativeMsgTypeVideoSource = 1;
    public static final int YXNativeMsgTypeVideoProcessor = 2;
    public static final int YXNativeMsgTypeCamera = 3;
    public static final int YXNativeMsgTypeCameraBufferTime = 4;
    public static final int YXNativeMsgTypeUnknown = -1;
    public static final int YX_MSG_CAMERA_SUCESS = 6000;
    public static final int YX_MSG_CAMERA_UNKNOWN_ERROR = 6001;
    public static final int YX_MSG_CAMERA_OPEN_FAILED =   6002;

    // The natives below live in the libraries that YXAutoService's static block loads; initialising
    // that class here loads them before the first native call.
    static {
        try {
            Class.forName(YXAutoService.class.getName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a failed class initialisation, so this class never
            // becomes usable without its natives loaded.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Stores the callback in the static field, replacing any earlier one for every instance;
     * passing null makes the two file-write dispatchers only log.
     */
    public void SetVideoEditCallBack(IYXVideoEditCallBack callback ){

        mCallBack=callback;
    }

    // The private callback methods below are invoked from native code.
    private void FileWriteProgress(int lFileProgress){
        // Logs every progress call at error level, even when no callback is registered; the value
        // is then forwarded unchanged.
        Log.e(TAG,"lmk FileWriteProgress :"+lFileProgress);

        if(mCallBack!=null){
            mCallBack.FileWriteProgress(lFileProgress);
        }
    }

    /**
     * Logs the completion, then forwards it only when a callback is set.
     */
    private void FileWriteComplete(){
        Log.e(TAG,"lmk FileWriteComplete ");
        if(mCallBack!=null){
            mCallBack.FileWriteComplete();
        }
    }

    /**
     * Double-checked locking: the unsynchronised null test skips the lock once the singleton
     * exists, and the second test inside the lock stops two racing threads from both creating and
     * initialising one. If init() throws, the field stays null and the next call tries again.
     */
    public static YXVideoEditInterface getInstance(){
        if(mYXVideoEditInterface == null){
            synchronized(YXVideoEditInterface.class){
                if(mYXVideoEditInterface == null){
                    // Built in a local and published only after init() returns, so no other thread
                    // can get an instance whose native side is not yet set up.
                    YXVideoEditInterface instance = new YXVideoEditInterface();
                    instance.init();
                    mYXVideoEditInterface = instance;
                }
            }
        }
        return mYXVideoEditInterface;
    }

    /**
     * These factories return a new object on every call and cache nothing, so each caller owns
     * what it gets.
     */
    public static YXFontText getFontTextInstance(){
        return new YXFontText();
    }
    public static EglStateSaver getEglStateSaver(){
        return new EglStateSaver();
    }
    public static YXAvcDecoder getAvcDecInstance(){
        return new YXAvcDecoder();
    }
    public static YXAvcEncoder getAvcEncInstance(){
        return new YXAvcEncoder();
    }
    public static YXAvcEncoder.CodecData getCodecData(){
        return new YXAvcEncoder.CodecData();
    }
    public static YXAvcEncoder.CodecInputSurface getCodecInputSurface(){
        // Passes null for both constructor arguments, so the caller gets a surface object built
        // without them.
        return new YXAvcEncoder.CodecInputSurface(null,null);
    }
    public static YXAvcEncoder.S2DTextureRender getTextureRender(){
        return new YXAvcEncoder.S2DTextureRender();
    }

    /**
     * All of these setters write static fields, so a listener set through one instance serves
     * every instance; null switches that notification off.
     */
    public void setPlaybackCallback(IYXPlayCallback cb){
        m_playCallback = cb;
    }

    public void setStitchingCallback(IYXStitchingCallback cb){
        m_stitchingCallback = cb;
    }
    public void setTexReadyCallback(IYXTexReadyCallback cb){
        m_texReadyCallback = cb;
    }

    /**
     * Dispatcher for native code; it forwards the texture id and decode flag only when a texture
     * listener is set.
     */
    private void textureReady(int texId, boolean isDecode){
        if(m_texReadyCallback!=null) m_texReadyCallback.notifyTexReady(texId, isDecode);
    }

    public void setNativeMsgNotify( IYXNativeMsgNotify nativeMsgNotify){
        m_nativeMsgNotify = nativeMsgNotify;
    }

    public void setRecordingMsgNotify(IYXRecordingCallback RecordingMsgNotify){
        m_RecordingMsgNotify = RecordingMsgNotify;
    }

    /**
     * Forwards the matrix bytes as they came and always passes true for the listener's ret
     * argument.
     */
    private void textureReadyEx(int texId, byte[] stMatrix, boolean isDecode){
        if(m_texReadyCallback!=null) m_texReadyCallback.notifyTexReadyEx(texId, stMatrix, true, isDecode);
    }

    private void stitchingCompleted(){
        if(m_stitchingCallback!=null) m_stitchingCallback.notifyStitchingCompleted();
    }

    private void playCompleted(){
        if(m_playCallback!=null) m_playCallback.notifyPlayCompleted();
    }

    /**
     * Answered entirely by the device performance detector singleton; no native of this class is
     * involved.
     */
    public boolean isSupportHighResolutionRecord() {
        return YXDevicePerformanceDetector.getInstance().checkSupportHighResolutionRecord();
    }

    /**
     * Same arguments as the native createScene but without deviceLevel: the level is read from
     * YXDevicePerformanceDetector and inserted before sdkMode. For example, if the check returns 2
     * and sdkMode is 1, the native call gets deviceLevel 2 and sdkMode 1.
     */
    public boolean createScene(String[] filesList, String[] filterList, String[][] descriptionList, int sdkMode){
        // The returned detector is discarded; the level itself comes from the static check on the
        // next line.
        YXDevicePerformanceDetector.getInstance();
        int deviceLevel = YXDevicePerformanceDetector.checkDevicePerformanceFromNativeExt();
        return createScene(filesList, filterList, descriptionList, deviceLevel, sdkMode);
    }

    /**
     * Unlike createScene, the native overload here takes sdkMode before deviceLevel, and the call
     * below keeps that order; swapping the two ints would still compile, but each would arrive in
     * the other's slot.
     */
    public boolean createDuetPlayScene(String[] duetFileTypeList, String filename1, String filename2, int sdkMode){
        YXDevicePerformanceDetector.getInstance();
        int deviceLevel = YXDevicePerformanceDetector.checkDevicePerformanceFromNativeExt();
        return createDuetPlayScene(duetFileTypeList, filename1, filename2, sdkMode, deviceLevel);
    }

    /**
     * Dispatcher for native code; type and value are passed through unchanged to the registered
     * notifier, if any.
     */
    private void nativeMsgNotify(int msgType, int msgValue){
        if(m_nativeMsgNotify != null){
            m_nativeMsgNotify.nativeMsgNotify(msgType, msgValue);
        }
    }

    /**
     * Same pattern as nativeMsgNotify but with a float value, delivered to the recording listener.
     */
    private void nativeRecordingNotify(int msgType, float value){
        if( m_RecordingMsgNotify != null){
            m_RecordingMsgNotify.nativeRecordingMsgNotify(msgType, value);
        }
    }

    /**
     * Each callback interface below pairs with one setter above and is reached only through its
     * private dispatcher.
     */
    public interface IYXStitchingCallback{
        void notifyStitchingCompleted();
    }

    public interface IYXPlayCallback {
        void notifyPlayCompleted();
    }

    public interface IYXNativeMsgNotify{
        void nativeMsgNotify(int msgType,int msgValue);
    }

    public interface IYXRecordingCallback {
        void nativeRecordingMsgNotify(int msgType,float value);
    }

    /**
     * notifyTexReady is reached from textureReady, and notifyTexReadyEx from textureReadyEx
     * together with the matrix bytes.
     */
    public interface IYXTexReadyCallback {
        void notifyTexReady(int texId, boolean isDecode);
        void notifyTexReadyEx(int texId, byte[] stMatrix, boolean ret, boolean isDecode);
    }

    /**
     * From here on, methods marked native have no Java body; they depend on the libraries loaded
     * by the static initialiser and on init() having run, which getInstance guarantees.
     */
    public native void importImagesForTheme(String[] filesList);
    public native void applyImageTheme(String name);

    public native void renderInit(Surface surface, int width, int height);
    public native void setFontLibPath(String path);
    public native boolean isEncryptMediaFile(String pathname);
    public native void setUseHardDecoding(String path, boolean doBlur);
    public native void setEnablePngSequence(int id, boolean enable);
    public native void setUseMultiThreadDecoding(boolean doUse);
    public native void setUseHardwareEncoding(boolean doUse);
    public native void setAllIFrameEncoding(boolean doFlag);
    public native float getCurrentSDKVersion();
    public native boolean isAutoFocusSupported(int cameraID);
    public native void notifyFaceAction(int action, int index);
    public native boolean startCapturePreview(int width, int height, int cameraID);
    public native boolean isFlashSupported(int cameraID);
    public native void enableDoubleCapture(boolean mode);
    public native boolean openAutoFocus(int cameraID, float focusX, float focusY, float zoom);
    public native void toggleFlash(int cameraID, boolean on);
    public native void setShadowLayerKey(int index, String key);
    /**
     * The caller allocates the byte array and its size; the only way frame data can come back from
     * this void-free boolean call is through that array.
     */
    public native boolean getCurrentFrameData(byte[] data, int w, int h);
    public native boolean postPerformanceParams(String param);

    /**
     * Full-argument form used by the short overload above; calling it directly lets the caller
     * choose the device level.
     */
    public native boolean createScene(String[] filesList, String[] filterList, String[][] descriptionList, int deviceLevel, int sdkMode);
    public native boolean createRecordScene(String filter);
    public native boolean createDuetScene(String filter, String filter2);
    /**
     * Parameter order is sdkMode then deviceLevel, the reverse of createScene's native form.
     */
    public native boolean createDuetPlayScene(String[] filesList, String filename1, String filename2, int sdkMode, int deviceLevel);
    public native boolean initEngine(boolean isRecord);
    public native boolean getCurrentParticalFrameData(byte[] data, int w, int h, float progress);
    public native void pause();
    public native void destroy();
    public native void renderDestroy();
    public native void notifySurfaceSize(int w, int h);
    public native String getBlackList();

    public native void setGradientKey(int index, String FileName);
    public native void setDecKey(String password, String iv);
    public native boolean applyShakeFilter(float srcVolume , float delayRecVolume, String shake);
    public native boolean cancelShakeFilter();
    public native void onFaceProcessComplete(int width);
    public native boolean addLogoAfterFaceProcess(int width, int height);
    public native boolean setSkinEffect();
    public native boolean closeSkinEffect();
    public native void addOneJpgFrame(String frame, int timethresh);
    public native boolean startRecordVoice(String savePath, float start);
    public native void stopRecordVoice();
    public native boolean EncodetoMp3Files(String filename);
    public native boolean addDynCaption(String text, String file, int id, float speed, float delay, String animation, int fgId);
    public native boolean changeCameraFilter(String name, String path);
    public native boolean changeCameraMulFilter(String name, String path, String name2);
    public native boolean changeMulFilter(int track, String name, String path, String name2);
    public native boolean changeMVFilter(String name, String path);
    public native boolean changeCameraParticle(String filename);
    public native void changeParticleOrientationMatrix(float[] matrix);
    public native boolean changeFilter(int track, String name, String path);
    public native boolean changeTransition(int track, String name);
    public native void previewTransition(int track, float progress, int w, int h);
    public native void initWebpEncoder(float framerate);
    public native void encodeAndReleaseWebPEncoder(String filename);
    public native boolean setCameraFilterStringParams(String key,String params);
    public native boolean changeCameraFrontPngSequence(String path,boolean slient);
    public native boolean changeCameraFilterParamFlt(String key ,float param);
    public native boolean changeCameraFrontPngSequenceWithParams(String path,String params,int loopCount,boolean frameRateReal,boolean yuv);
    /**
     * Paths and durations travel as two separate arrays, so the caller has to keep their orders
     * matching.
     */
    public native int addExternalAudioTrack(String[] path,float[] duration);
    public native void applyTheme(String name);
    public native int addCaption(float startTime, String text);
    public native void deleteCaption(int id);
    public native void changeCaptionAnimationParam(int id, String animation);
    public native void applyCaptionStytle(int id, String style);
    public native void changeCaptionColor(int id, String color);
    public native void changeCaptionFontPath(int id, String path);
    public native void changeCaptionText(int id, String text);
    public native void changeCaptionPosition(int id, float x, float y);
    public native void changeCaptionInPosition(int id, float x, float y);
    public native void changeCaptionOutPosition(int id, float x, float y);
    public native void changeCaptionSize(int id, int size);
    public native void changeCaptionBold(int id, int bold);
    public native void enableItalicCaption(int id, int italic);
    public native void enableDynamicCaption(int id, int dynamic);
    public native void changeCaptionEnableBackground(int id, int enable);
    public native void changeCaptionBKColor(int id, String color);
    public native void changeCaptionBKPngImgPath(int id, String img_path);
    public native void changeCaptionBKWidth(int id, int width);
    public native void changeCaptionBKHeight(int id, int height);
    public native void changeCaptionBKWidthScale(int id, float width);
    public native void changeCaptionBKHeightScale(int id, float height);
    public native void changeCaptionBKPngCenterPos(int id, float xRatio, float yRatio); //自定义背景图中心位置的比例参数
    public native void changeCaptionEnableMultiLine(int id, int enable);
    public native void changeCaptionSizeScale(int id, float scale);
    public native void changeCaptionLineSpace(int id, float scale);
    public native void changeCaptionLineLength(int id, int length);
    public native void changeCaptionLineLengthScale(int id, float scale);
    public native void changeCaptionTextAlignment(int id, int alignment);
    public native void changeCaptionInDuration(int id, int duration);
    public native void changeCaptionOutDuration(int id, int duration);
    public native void changeCaptionHoldDuration(int id, int duration);
    public native void changeCaptionInAngle(int id, float angle);
    public native void changeCaptionOutAngle(int id, float angle);
    public native void changeCaptionRotation(int id, float angle);
    public native void changeCaptionInScale(int id, float scale);
    public native void changeCaptionOutScale(int id, float scale);
    public native void changeCaptionInOpacity(int id, float opacity);
    public native void changeCaptionOutOpacity(int id, float opacity);
    public native void changeCaptionHoldOpacity(int id, float opacity);
    public native void changeCaptionSequenceInOut(int id, float in, float out);
    public native void changePngSequenceSequenceInOut(int id, float in, float out);
    public native void changePngSequenceFlip(int id, boolean flip);
    public native void changePngSequenceRotation(int id, float r);
    public native void changePngSequenceWidth(int id, float w);
    public native void changePngSequencePosition(int id, float x, float y);
    public native int applyPngSequence(String file, float holdDuration);
    public native int applyPngSequenceEx(String file, float holdDuration);
    public native void deletePngSequence(int index);
    public native boolean setLogoParams(boolean showTips, float x, float y, int duration, String frame);
    public native boolean setLogoParamsEx(boolean showTips, float x, float y, int duration, float scaleX, float scaleY, String frame);
    public native boolean closeLogo();
    public native void doNotRenderText(int index, boolean notRender);
    public native void setCreateByFreeType(int index,boolean isByFreeType);
    /**
     * Returns nothing, so completion can only be reported through the callbacks registered above.
     */
    public native void compile(float from, float to, String filename, int videoWidth, int videoHeight);
    public native int getThumbnailVideoWidth();
    public native int getThumbnailVideoHeight();
    public native long getThumbnailVideoDuration();
    /**
     * The thumbnail methods through releaseThumbnailGetter take no handle, so they all act on one
     * getter set up by initThumbnailGetter.
     */
    public native boolean initThumbnailGetter(String file, int width, int height);
    /**
     * The image array is supplied by the caller and the return is only a boolean, so any pixel
     * data must be written into that array.
     */
    public native boolean getThumbnail(byte[] image, long time);
    public native boolean getThumbnailEx(byte[] image, long time);
    public native boolean getPartialThumbnail(byte[] image, long time, float widthScale, int split);
    public native boolean releaseThumbnailGetter();

    /**
     * These multi-instance methods take a long instanceId, the same type
     * initMulInstanceThumbnailGetter returns, so several getters can be addressed at once, unlike
     * the single-getter set above.
     */
    public native int getMulInstanceThumbnailVideoWidth(long instanceId);
    public native int getMulInstanceThumbnailVideoHeight(long instanceId);
    public native long getMulInstanceThumbnailVideoDuration(long instanceId);
    public native long initMulInstanceThumbnailGetter(String filename, int width, int height);
    public native boolean getMulInstanceThumbnail(byte[] image, long timeStamp, long instanceId);
    public native boolean getMulInstanceThumbnailEx(byte[] image, long timeStamp, long instanceId);
    public native boolean releaseMulInstanceThumbnailGetter(long instanceId);

    /**
     * Called once by getInstance before the singleton is published.
     */
    public native void init();
    public native boolean importClip(String filename, int type);
    public native boolean useNoTimeFilter(String[] filter, float[] grains);
    public native boolean useTimeReverseFilter(String[] filter);
    public native boolean useTimeFastFilter(float speed, String[] filter, float[] grains);
    public native boolean useTimeSlowFilter(float speed, String[] filter, float[] grains);
    public native boolean useTimeFlashFilter(float speed, String[] filter, float[] grains);

    /**
     * Returns only a boolean; timeline state stays on the native side.
     */
    public native boolean rebuildTimeline();
    public native boolean saveProject(String filename);
    public native boolean restoreProject(String filename);
    public native int getClipNumbers();
    public native boolean setShakeFilterParams(String name, String params);
    public native String getShakeFilterParams();
    public native float getClipRealDuration(int track);
    public native void deleteTrackFilter(String name);
    public native String getClipFilePath(int track);
    public native float getClipSequenceIn(int track);
    public native float getClipSequenceOut(int track);
    public native float getClipTrimIn(int track);
    public native float getClipTrimOut(int track);
    public native String getClipFilterName(int track);
    public native String getClipTransInName(int track);
    public native String getClipTransOutName(int track);
    public native float getClipPosOffset(int track, int axis);
    public native float getClipPosMaxOffset(int track, int axis);
    public native boolean setClipPosOffset(int track, float offsetX, float offsetY);
    public native boolean setImageMotionParams(int track, float offsetX, float offsetY, float volume, int duration);
    public native boolean setClipFitMode(int track, int fitMode);
    public native boolean setClipVolume(int track, float volume);
    public native float getClipVolume(int track);
    public native boolean setDuetClipVolume(int track, float volume);
    public native float getDuetClipVolume(int track);
    public native boolean setClipBgColor(int track, String color);
    public native boolean setClipBgImgPath(int track, String filename);
    public native boolean setBackGroundMusicVolume(float volume);
    public native float getBackGroundMusicVolume();
    public native boolean addSingleBackGroundMusic(String fileName, float musicDuration, float oneVideoDuration);
    public native boolean deleteBackGroundMusic();
    public native float getBackGroundMusicClipVolume(int track);
    public native boolean setBackGroundMusicClipFadeInOut(int track, boolean oper, float startTime, float duration);
    public native boolean setBackGroundMusicClipVolume(int track, float volume);
    public native boolean deleteMultiMusicClip(int track);
    /**
     * Unlike the boolean setters nearby, these background-music methods return an int.
     */
    public native int setBGMusicVolume(int track, float volume);
    public native float getBGMusicVolume(int track);
    public native float getExternalAudioTrackVolume(int track);
    public native int setBGMusicFadeInOut(int track, boolean isFadeIn, float fadeInOut, float fadeTime);
    public native boolean setExternalAudioTrackVolume(int track, float volume);

    public native int addBGMusic(String fileName, float volume);

    public native boolean addMultiBackGroundMusic(String fileName, float sequenceIn, float trimIn,float trimOut);

    public native int deleteBGMusic(int track);

    public native int changeBGMusicSpeed(int track, float speed);
    public native int changeBGMusicFilter(int track, String filter);

    public native int changeBGMusicTrimIn(int track, float timeOffset);
    public native int changeBGMusicSequenceIn(int track, float timeOffest);
    public native int changeBGMusicTrimOut(int track, float timeOffset   );
    public native boolean setVideoEffectStringParams(int track,int index,String key,String param);
    public native boolean changeAudioFilter(int track, String filter);

    public native boolean setShakeBGMTrimIn(float time);
    public native boolean setVideoVolume(float volume);
    public native float getVideoVolume();


    public native boolean setVideoEffectParams(int track, int index, String effect, int value);

    public native float getSequenceDuration();
    public native float getCurrentPlayProgress();
    /*
     * 设置video的输出比例
     * */
    public native boolean setVideoOutRadio(float value);

    public native boolean setVideoExtraRotation(int track, int angle);

    /**
     * seek and play share the same progress, size and quality parameters.
     */
    public native void seek(float currentProgress, int w, int h, int quality);
    public native void play(float currentProgress, int w, int h, int quality);
    public native boolean isSupportGLSL30();
    public native boolean isSupportMediaFile(String pathName);
    public native boolean ffmpegCmdFinish();
    public native boolean deleteClip(int index);
    public native boolean splitClip(int index, float time);

    /**
     * Started recordings are ended through the matching stop method; the float each stop returns
     * carries no documented meaning here.
     */
    public native boolean startRecording(String filename, float fromProgress,float zoom);
    public native boolean startNoAudioRecording(String filename);
    public native boolean writeScreenData(byte[] jpgData,int width,int height,long timestamp,int framerate,int videobitrate);
    public native float stopNoAudioRecording(boolean isDeleted,boolean saveThumb);

    public native float stopRecording(boolean isDeleted);
    public native boolean startShakeRecording(String filename, float fromProgress, float fromSrcVolume,float fromShake);
    public native float stopShakeRecording(boolean isDeleted);

    public native boolean duplicateClip(int index);
    public native boolean rotateClip(int index, int type);
    public native boolean speedClip(int index, float speed);
    public native boolean setTrimIn(int index, float time);
    public native boolean slipTrimClip(int index, float offsetTime);
    public native boolean setTrimOut(int index, float time);
    public native boolean moveClip(int src, int dst);
    public native boolean setTrackFitMode(int mode);
    /**
     * Both demuxer methods return nothing, so their results can only be observed through the files
     * they are given or the registered callbacks.
     */
    public native void stitchingByDemuxer(String[] concatPath, String filePath);
    public native void reverseCompileByDemuxer(String srcPath, String dstPath);

    public native boolean ffmpegCmdStart(String cmd);
    public native boolean ffmpegCmdStop();
    public native String getPackageName();
    /**
     * The precise variants take long times where seek, play and reverseCompile take floats.
     */
    public native void precisePlay(long fromTime, long toTime, int w, int h);
    public native void reverseCompile(float fromTime, float toTime, String filePath, int w, int h);
    public native void preciseReverseCompile(long fromTime, long toTime, String filePath, int w, int h);
    public native void preciseSeek(long fromTime, int w, int h, int quality);

    /**
     * Screen recording has its own start and stop pair, separate from startRecording and
     * stopRecording.
     */
    public native boolean startRecordScreen(String path,int fps,int bitRate);
    public native boolean stopRecordScreen();
    public native long getPreciseClipSequenceIn(int index);
    public native long getPreciseClipSequenceOut(int index);
    public native boolean muxAudioVideo(String videoPath);

    public native void setUserName(String name);
    public native boolean filePathIsValid(String src, int type);

    /**
     * Collects device facts from several sources: package name and GLSL 3.0 support from natives
     * of this class, model and manufacturer from android.os.Build, the GPU renderer string from
     * YXGPUInfoReader, and CPU and memory figures from YXHardwareInfo. It then formats them into
     * one JSON object together with the caller's pixel-read time.
     */
    public boolean postPerformanceParams(long readPixelTime) {
        YXGPUInfoReader reader = new YXGPUInfoReader();
        String pkg_name = getPackageName();
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String gpu_renderer = reader.getGPURenderer();
        int cpu_processor = YXHardwareInfo.getCPUCoreNum();
        // Takes the value that YXHardwareInfo.getMaxCpuFreqInKHz returns and stores it under the
        // cpu_mhz key without converting it.
        int cpu_mhz = YXHardwareInfo.getMaxCpuFreqInKHz();
        long memory_capacity = YXHardwareInfo.getTotalMemorySizeInBytes();
        boolean support_GLSL3 = isSupportGLSL30();
        // Text fields go inside quotes and numbers or booleans go in bare, with entries separated
        // by commas and the last one written without a trailing comma. For example, with 8 cores
        // and readPixelTime 12 the string holds "cpu_processor" : 8 and ends with
        // "read_pixel_time" : 12}.
        String message = "{"
                + "\"event_id\" : \"videoEditRecoder\","
                + "\"pkg_name\" : \"" + pkg_name +"\","
                + "\"model\" : \""    + model  +"\","
                + "\"manufacturer\" : \"" + manufacturer +"\","
                + "\"gpu_model\" : \"" + gpu_renderer +"\","
                + "\"cpu_processor\" : "    + String.valueOf(cpu_processor)+ ","
                + "\"cpu_mhz\" : "    + String.valueOf(cpu_mhz) + ","
                + "\"memory_capacity\" : "    + String.valueOf(memory_capacity) + ","
                + "\"support_GLSL30\" : "    + String.valueOf(support_GLSL3) + ","
                + "\"read_pixel_time\" : "    + String.valueOf(readPixelTime)
                + "}";
        // Calls the String overload, the native one; with a long argument Java would pick this
        // method again.
        return postPerformanceParams(message);
    }

    public native int addTrackFilter(float start, float end, String filterName);
    // A side of 0 clears the gradient; otherwise a gradient source is registered and its key applied.
    public void setLinerGradient(int index ,int side,float x0,float y0,float x1,float y1,int start_color,int end_color,Shader.TileMode tile_mode){
      // For example, side 1 with points (0,0)-(100,0) registers a gradient source and passes its
      // returned key for this index, while side 0 ignores the points, colours and tile mode and
      // passes the literal four-letter string "null".
      setGradientKey(index,side != 0 ? YXMapSourceMgr.addGradientSource(x0,y0,x1,y1,start_color,end_color,tile_mode):"null");
    }

    /**
     * Every call registers a new shadow source with YXMapSourceMgr and hands the key it returns to
     * the native setter for this index.
     */
    public void setShadowLayer(int index,int color,float blurSize,float x,float y,int shadowColor,float brightness,float deelp) {
        setShadowLayerKey(index, YXMapSourceMgr.addShadowLayerSource(color,blurSize, x, y, shadowColor,brightness, deelp));
    }
    public native boolean  previewShakeFilter(float  sequence, String name);
    public native boolean  undoShakeFilter();
    public native boolean  saveShakeFilter();
    public native boolean setImageMotionMode(int track, int mode);

    /**
     * These return void, so the supported ids can only come back through the List the caller
     * passes in.
     */
    public native void getSupportedFilters(List<String> fileterIds);
    public native void getSupportedTransitions(List<String> filterIds);
}
