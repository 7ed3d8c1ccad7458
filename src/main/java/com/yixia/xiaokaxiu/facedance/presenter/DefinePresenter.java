/*
 * Drives the define screen: each press captures the face in view, checks it, and stores its joint
 * and picture in the lowest empty of four slots. Once slot 4 is filled, the next press plays the
 * begin sound and starts the game instead. clearCache empties all four slots and deletes their
 * pictures.
 */
package com.yixia.xiaokaxiu.facedance.presenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.base.BasePresenter;
import com.yixia.xiaokaxiu.facedance.bean.FaceJoint;
import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;
import com.yixia.xiaokaxiu.facedance.controller.DefineViewController;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.model.DefineMusicModel;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundInkPlayer;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

/**
 * Records the four faces, slot 1 laugh, 2 anger, 3 sad, 4 happy, and starts the game once all are
 * saved (the blowing stage).
 */
public class DefinePresenter extends BasePresenter<MainActivity, DefineViewController> {

    private boolean isBlowingStage = false;

    public DefinePresenter(Context context) {
        super(context);
    }

    public void recognizeFace() {
        if (isBlowingStage) {
            SoundPoolHelper.playSound(GameSoundIds.btnBegin, false);
            getView().beginGame();
            return;
        }
        // Failures reach the view controller as codes: 1 when external storage is not mounted, 3
        // when neither an eye nor a mouth is found, and 4 when the face matches a saved one.
        if (!FileUtils.isExternalMounted()) {
            viewController.recognizeFailed(1);
            return;
        }
        FaceJoint joint = getView().getDetectionInfo();
        if (joint.eye == null && joint.mouth == null) {
            viewController.recognizeFailed(3);
            return;
        }
        int slot = 0;
        // Walking from 4 down leaves slot at the lowest empty one while every saved joint is
        // compared. With 1 and 2 saved, slot becomes 4 and then 3, and joints 2 and 1 are checked
        // for a match.
        for (int i = 4; i >= 1; i--) {
            FaceJoint saved = FaceJointCache.getJoint(i);
            if (saved == null) {
                slot = i;
            } else if (saved.equals(joint)) {
                viewController.recognizeFailed(4);
                return;
            }
        }
        // All four slots are full, so the press does nothing.
        if (slot == 0) {
            return;
        }
        // saveBitmap recycles what it writes, so the slot keeps its own copy.
        Bitmap face = getView().getFacePicture();
        FileUtils.ensureDirectory(FileUtils.getRecognizeDir());
        // The picture is written as the recognize directory plus "<slot>.png", at quality 100.
        FileUtils.saveBitmap(face.copy(face.getConfig(), false), FileUtils.getRecognizeDir() + slot + ".png",
                Bitmap.CompressFormat.PNG, 100);
        FaceJointCache.saveJoint(slot, joint);
        SoundPoolHelper.playSound(GameSoundIds.btnOk, false);
        viewController.recognizeSuccess(face, slot);
        // Slot 4 is chosen only when slots 1 to 3 are full, so saving it completes the set.
        if (slot == 4) {
            setBlowingStage(true);
        }
    }

    public void clearCache() {
        FaceJointCache.clearCache();
        // Slots run from 1 to 4, and each slot's picture file is deleted along with the cached
        // joints; the tip then goes back to the laugh face of slot 1.
        for (int i = 1; i < 5; i++) {
            FileUtils.deleteFile(FaceJointCache.getImageUri(i).getPath());
        }
        viewController.mTvTips.setText(R.string.define_tip_laugh);
    }

    public void setBlowingStage(boolean blowingStage) {
        isBlowingStage = blowingStage;
    }

    public void playBgMusic() {
        SoundInkPlayer.getInstance().checkPlay(DefineMusicModel.DEFINE_BG_MUSIC, true, false, context);
    }

    public void pauseMusic() {
        SoundInkPlayer.getInstance().pause();
    }
}
