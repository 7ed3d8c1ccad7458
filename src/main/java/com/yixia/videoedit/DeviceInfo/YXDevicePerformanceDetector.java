/*
 * Rates the device as low (0), medium (1) or high (2) for video work. It first checks a fixed list
 * of model substrings and returns as soon as one matches. Otherwise it starts from high and lowers
 * the rating by Android version, RAM, CPU core count and maximum clock. It then caps the result at
 * medium when the GPU detector reports no advanced-effect support. A separate check asks the GPU
 * detector about high-resolution recording, waiting 100 ms between asking and reading.
 */
package com.yixia.videoedit.DeviceInfo;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class YXDevicePerformanceDetector {

    /**
     * The ordinals of these constants are the integers returned, so reordering them changes every
     * result.
     */
    public static enum DevicePerformanceEnum {
        PerformanceLow,
        PerformanceMedium,
        PerformanceHigh,
    }
    
    
    private final static String TAG = "YXDetector";
    
    /**
     * One eager instance, created when the class loads, is shared by all callers through
     * getInstance.
     */
    private final static YXDevicePerformanceDetector instance = new YXDevicePerformanceDetector();
    
    public final static YXDevicePerformanceDetector getInstance(){
        return instance;
    }
    
    // 不能实例化
    private YXDevicePerformanceDetector(){}
    
    
    /** 
     * Function to check device performance
     * @return
     * 0: low performance
     * 1: medium performance
     * 2: high performance
     */
    public int checkDevicePerformanceFromNative(){
        // Delegates to the static rating, so the instance and static entry points always agree.
        return YXDevicePerformanceDetector.checkDevicePerformanceFromNativeExt();
    }
    
    
    public boolean checkSupportHighResolutionRecord() {
        // Detection is started, then the result is read after a fixed 100 ms pause; an interrupt
        // is only printed and the read still happens.
        YXGPUModelDetector.getInstance().detectGPUSupportHighResolutionRecord();
    	try {
    		Thread.sleep(100);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	return YXGPUModelDetector.getInstance().isSupportHighResolutionRecord();
    }
    
    public static int checkDevicePerformanceFromNativeExt(){
        // Locale.US keeps lower-casing the same on every device locale, so the substring matches
        // below behave alike everywhere.
        String model = android.os.Build.MODEL.toLowerCase(Locale.US);

        // Build.MODEL is matched in lower case, whatever case the device reports. The first match
        // returns, and matched models skip the GPU and hardware checks.
        if ( model.indexOf("r819t") != -1 ) {
            return DevicePerformanceEnum.PerformanceMedium.ordinal();
        }
        
        if ( model.indexOf("i9300") != -1 ) {
            return DevicePerformanceEnum.PerformanceMedium.ordinal();
        }
        
        if ( model.indexOf("i9100") != -1 ) {
            return DevicePerformanceEnum.PerformanceMedium.ordinal();
        }
        
        if ( model.indexOf("u950") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("7295a") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("a806") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("htc one") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }

        if ( model.indexOf("mi-one") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("m030") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("h30-c") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }

        if ( model.indexOf("e160s") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        if ( model.indexOf("s820") != -1 ) {
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }
        
        // 检查GPU是否可以做高级特效
        YXGPUModelDetector.getInstance().detectGPUSupportAdvancedEffect();
        
        // These values feed only the RAM and CPU rules below; the GPU result started above is read
        // at the end.
        int totalCores = YXHardwareInfo.getCPUCoreNum(); // 获取多核数目
        int maxCpuFreqInKHz = YXHardwareInfo.getMaxCpuFreqInKHz(); // KHz为单位
        long totalMemorySizeInBytes = YXHardwareInfo.getTotalMemorySizeInBytes(); // B为单位
        
        DevicePerformanceEnum dpe = DevicePerformanceEnum.PerformanceHigh;
        
        Log.d(TAG, "device cpu core num is " + totalCores + " maxCpuFreqInKHz is " + maxCpuFreqInKHz + " totalMemorySizeInBytes is " + totalMemorySizeInBytes);

        // Below API 14 the rating is low whatever the hardware, though GPU detection has already
        // been started.
        if(Build.VERSION.SDK_INT < 14){
            return DevicePerformanceEnum.PerformanceLow.ordinal();
        }

        // 512*1024*1024*2 is 1073741824 bytes (1 GiB); it fits in an int and is widened for the
        // long comparison.
        if ( totalMemorySizeInBytes < (512*1024*1024*2) ) {
            // RAM小于1G，评级为中
            dpe = DevicePerformanceEnum.PerformanceMedium;
        }

        // More than four cores skips this block, keeping high or the RAM-based medium; zero or
        // negative core counts fall to the single-core branch.
        if ( totalCores <= 4 ) {// 四核及以下
            if ( totalCores > 2 ) {
                // The bounds are inclusive: exactly 1000000 kHz rates low, 1190000 kHz rates
                // medium, and a faster three- or four-core CPU keeps its earlier rating.
                if ( maxCpuFreqInKHz <= 1000000 ) { // 1GHz
                    // 如果四核1Ghz及以下CPU, 评级为低
                    dpe = DevicePerformanceEnum.PerformanceLow;
                } else if ( maxCpuFreqInKHz <= 1190000 ) {
                    // 如果四核1.19Ghz及以下CPU, 评级为中等
                    dpe = DevicePerformanceEnum.PerformanceMedium;
                }
            } else if ( totalCores == 2 ) { // 两核处理器
                // The bounds are strict: exactly 1300000 kHz rates medium, and 1700000 kHz or more
                // keeps the earlier rating.
                if ( maxCpuFreqInKHz < 1300000 ) { // 1300MHz
                    // 如果二核1.3Ghz以下CPU, 评级为低
                    dpe = DevicePerformanceEnum.PerformanceLow;
                } else if ( maxCpuFreqInKHz < 1700000 ) { // 1700MHz
                    // 如果二核1.7Ghz以下CPU, 评级为中
                    dpe = DevicePerformanceEnum.PerformanceMedium;
                }
            } else { // 单核处理器的，评级为中
                // A single core never rates high: at 2.5 GHz with 2 GB RAM the result is medium.
                dpe = DevicePerformanceEnum.PerformanceMedium;
                if ( maxCpuFreqInKHz < 2000000 ) {
                    // 如果单核2Ghz以下CPU, 评级为低
                    dpe = DevicePerformanceEnum.PerformanceLow;
                }
            }
        }
        
        // 某些设备返回最大频率为0，直接评级为medium
        if ( maxCpuFreqInKHz == 0 ) {
            // This overrides the CPU rules: four cores reporting 0 kHz would rate low above but
            // end medium here.
            dpe = DevicePerformanceEnum.PerformanceMedium;
        }
        
        // GPU不支持高级特效时，评级最高为中
        if(YXGPUModelDetector.getInstance().isSupportAdvancedEffect()){
            return dpe.ordinal();
        }else{
	        if(dpe == DevicePerformanceEnum.PerformanceLow){
	            return dpe.ordinal();
	        }else{
	            return DevicePerformanceEnum.PerformanceMedium.ordinal();
	        }
        }

    }
}
