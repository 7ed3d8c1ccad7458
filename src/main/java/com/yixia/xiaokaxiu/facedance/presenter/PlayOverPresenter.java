/*
 * Runs the play-over screen: it scores the round against a stored best, holds the edit manager for
 * the round's recording, and publishes that video. Publishing needs a signed-in player. Without
 * one, it signs in with the device id; if the sign-in is refused, it starts a download of the sync
 * app and listens on EventBus until the download service posts back. resetEditManager must have
 * created the edit manager before any publish.
 */
package com.yixia.xiaokaxiu.facedance.presenter;

import android.content.Context;
import android.content.Intent;

import com.yixia.FDApplication;
import com.yixia.model.MemberModel;
import com.yixia.request.RequestResult;
import com.yixia.request.SXBaseDataRequest;
import com.yixia.videoedit.ScreenRecordManager;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.base.BasePresenter;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;
import com.yixia.xiaokaxiu.facedance.controller.PlayOverViewController;
import com.yixia.xiaokaxiu.facedance.game.GameEventListener;
import com.yixia.xiaokaxiu.facedance.keys.BestScoreKeys;
import com.yixia.xiaokaxiu.facedance.model.DownloadApkModel;
import com.yixia.xiaokaxiu.facedance.model.PlayOverMusicModel;
import com.yixia.xiaokaxiu.facedance.request.AuthByXKXRequest;
import com.yixia.xiaokaxiu.facedance.services.DownloadServices;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundInkPlayer;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;
import com.yixia.xiaokaxiu.facedance.utils.DeviceUtils;
import com.yixia.xiaokaxiu.facedance.utils.TimeUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;
import com.yixia.xiaokaxiu.facedance.videoedit.VideoEditManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * The play-over screen: the round's score and best record, the recording's edit manager, and the
 * sync of the video (sign-in, then publish).
 */
public class PlayOverPresenter extends BasePresenter<MainActivity, PlayOverViewController> {

    /**
     * Persistent store whose bestScoreKey holds the longest round so far, in seconds.
     */
    private final BestScoreKeys bestScore = new BestScoreKeys();
    private VideoEditManager videoEditManager;
    private AuthByXKXRequest authRequest;

    /** Keeps the buttons disabled while the video is published. */
    private final GameEventListener publishListener = new GameEventListener() {
        @Override
        public void onStart() {
            viewController.setBtnEnable(true);
        }

        @Override
        public void onFinish() {
            viewController.setBtnEnable(false);
        }
    };

    public PlayOverPresenter(Context context) {
        super(context);
    }

    /** Shows the round's time against the best record, which a longer round replaces. */
    public void showScore(int seconds) {
        // With no stored best, 0 is assumed, so any round over 0 seconds is a record. For example,
        // a best of 45 and a round of 52 stores 52 and plays the record sound, while another 45
        // does not.
        int best = bestScore.getInt(BestScoreKeys.bestScoreKey, 0);
        boolean isNew = seconds > best;
        if (isNew) {
            best = seconds;
            bestScore.putInt(BestScoreKeys.bestScoreKey, best);
            SoundPoolHelper.playSound(GameSoundIds.newRecord, false);
        }
        viewController.setScoreInfo(TimeUtils.formatDuration(seconds), TimeUtils.formatDuration(best), isNew);
    }

    public void playOverMusic() {
        SoundInkPlayer.getInstance().checkPlay(PlayOverMusicModel.PLAY_OVER_BG_MUSIC, true, false, context);
    }

    /** Hands the round's recording to the edit manager, made and bound to the uploader once. */
    public void resetEditManager() {
        // The manager is made lazily and bound once; releaseEditManager clears it, so the next
        // call makes and binds a fresh one.
        if (videoEditManager == null) {
            videoEditManager = new VideoEditManager(context);
            videoEditManager.bindUploader();
        }
        // The model is the activity's single EditVideoModel, just refilled.
        videoEditManager.setModel(getView().getEditVideoModel());
    }

    public void stopEdit() {
        if (videoEditManager != null) {
            // Only the callbacks go; the manager is kept for reuse.
            videoEditManager.unregisterCallbacks();
        }
    }

    public void stopScreenRecord() {
        ScreenRecordManager.stop(getView());
    }

    public void releaseEditManager() {
        if (videoEditManager != null) {
            videoEditManager.releaseAll();
            videoEditManager = null;
        }
    }

    public void cancelAuth() {
        if (authRequest != null) {
            authRequest.cancelRequest();
            // Cleared so that a second cancel, or a cancel after the request has ended, does
            // nothing.
            authRequest = null;
        }
    }

    /**
     * Publishes the video for a signed-in player; otherwise signs the player in first. Where the
     * sign-in is refused, the app the video is synced to is downloaded.
     */
    public void checkLoginAndRegister() {
        if (FDApplication.isLogin()) {
            // Relies on resetEditManager having already made the manager.
            videoEditManager.publish(publishListener);
            return;
        }
        Map<String, String> params = new HashMap<>();
        String deviceId = DeviceUtils.getDeviceId(context);
        // The device id is sent as the username, and a missing id is sent as an empty string.
        params.put("username", deviceId == null ? "" : deviceId);
        authRequest = new AuthByXKXRequest();
        authRequest.setupWithListener(new SXBaseDataRequest.RequestListener() {
            @Override
            public void requestDidStarted(SXBaseDataRequest request) {
                viewController.setBtnEnable(false);
            }

            @Override
            public void requestDidFinished(SXBaseDataRequest request, RequestResult result) {
                // The finished request is dropped so cancelAuth no longer touches it, and the
                // buttons come back on whether the sign-in worked or not.
                authRequest = null;
                viewController.setBtnEnable(true);
                // Success alone is not enough: data must be a MemberModel, which is stored as the
                // signed-in member before publishing.
                if (result.isSuccess() && result.data instanceof MemberModel) {
                    FDApplication.saveLoginMember((MemberModel) result.data);
                    FDApplication.loginApp();
                    videoEditManager.publish(publishListener);
                } else {
                    // A failed sign-in shows the server's message in a toast and falls back to
                    // downloading the app.
                    ToastUtils.showToast(context, "登录失败：" + result.responseMessage);
                    downloadApp();
                }
            }
        }, params).execute();
    }

    private void downloadApp() {
        DownloadApkModel model = new DownloadApkModel();
        model.setDownloadApkName(context.getString(R.string.sync_app_name));
        model.setDownloadApkUrl(GameConfig.apkDownloadUrl);
        model.setDownloadApkIConRes(R.drawable.ic_launcher);
        // Registers only once, because EventBus rejects a second registration of the same
        // subscriber and repeated failures would otherwise attempt it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Intent intent = new Intent(context, DownloadServices.class);
        intent.putExtra(DownloadApkModel.DownloadApkInterface.DOWNLOAD_APK_MODEL, model);
        context.startService(intent);
    }

    /** The download service posts the model when its download has ended, done or not. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadApkModel model) {
        // One posted model, whatever the download's outcome, ends the listening.
        unregisterDownloadListener();
    }

    public void unregisterDownloadListener() {
        // The guard lets this be called whether or not the subscriber is registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void restart() {
        // Background music pauses before the activity goes back to the define screen.
        SoundInkPlayer.getInstance().pause();
        getView().restart();
    }
}
