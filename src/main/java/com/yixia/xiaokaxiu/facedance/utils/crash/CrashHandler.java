/*
 * Installs a process-wide handler for uncaught exceptions that writes a crash report and then ends
 * the process. init must run before any crash: it stores the context, keeps the previous default
 * handler and puts this one in its place. On a crash, uncaughtException builds a text report of
 * device details, time and the cause chain, logs it, shows a toast from a new looper thread and
 * writes the report to its own file. It then waits three seconds, notifies analytics and kills the
 * process.
 */
package com.yixia.xiaokaxiu.facedance.utils.crash;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.yixia.xiaokaxiu.facedance.stats.AnalyticsHelper;
import com.yixia.xiaokaxiu.facedance.utils.FaceLog;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static CrashHandler INSTANCE = new CrashHandler();
    /**
     * Handler that was the default before init; it only receives the exception when
     * handleException declines it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    /**
     * Produces hyphen-separated year-to-second stamps for the report's time section.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    // 保存crash文件
    private void saveCrashFile(String path, String fileName, String text, String title) {
        // The file path is a plain concatenation, so path must end with a separator; if the
        // directory can't be made, nothing is written or logged.
        if (FileUtils.ensureDirectory(path)) {
            try (FileOutputStream fos = new FileOutputStream(path + fileName)) {
                // Bytes use the platform default charset; a write failure is logged and swallowed,
                // so crash handling carries on to the kill.
                fos.write(text.getBytes());
                FaceLog.debugWithTag("CrashHandler", "保存crash文件成功" + path + fileName);
            } catch (Exception e) {
                e.printStackTrace();
                FaceLog.errorWithTag("CrashHandler", "保存crash文件失败");
            }
        }
    }

    private boolean handleException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String crashReport = buildCrashReport(throwable);//构建崩溃信息
        FaceLog.errorWithTag("CrashHandler", crashReport);
        //使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                ToastUtils.showToast(context.getApplicationContext(), "很抱歉,程序出现异常,即将退出...");
                Looper.loop();
            }
        }.start();
        // The name carries the current millisecond count, as crash_<millis>.txt, so each crash
        // gets a separate file.
        saveCrashFile(FileUtils.crashDir, "crash_" + System.currentTimeMillis() + ".txt", crashReport, throwable.getMessage());
        return true;
    }

    private String buildCrashReport(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append("生产厂商：\n");
        sb.append(Build.MANUFACTURER).append("\n\n");
        sb.append("手机型号：\n");
        sb.append(Build.MODEL).append("\n\n");
        sb.append("系统版本：\n");
        sb.append(Build.VERSION.RELEASE).append("\n\n");
        sb.append("异常时间：\n");
        sb.append(dateFormat.format(new Date())).append("\n\n");
        sb.append("异常类型：\n");
        sb.append(throwable.getClass().getName()).append("\n\n");
        sb.append("异常信息：\n");
        sb.append(throwable.getMessage()).append("\n\n");
        sb.append("异常堆栈：\n");
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // After the throwable's own trace, each cause further down the chain is printed into the
        // same writer in turn.
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        return sb.toString();
    }


    public void init(Context ctx) {
        context = ctx;
        // The previous handler is read before being replaced, so it can still be delegated to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable; only then, and with a saved
        // handler, is the crash passed on, and every other case takes the kill path.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause gives the toast thread time to show its message before the process
                // goes.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                FaceLog.errorWithTag("CrashHandler", e.getMessage());
            }
            AnalyticsHelper.onKillProcess(context.getApplicationContext());
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
