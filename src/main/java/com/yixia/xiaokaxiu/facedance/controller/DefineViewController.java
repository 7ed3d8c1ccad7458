/*
 * Drives the face-definition screen, where the player captures four expressions one after another
 * until the confirm button turns into a play button. initView binds the layout views, initData
 * loads the tip strings and the intro animation, and initEvent sends every click to onClick, which
 * hands recognition, reset and debug actions to the DefinePresenter. The presenter reports back
 * through recognizeSuccess, which flies the captured bitmap into its slot and moves the tip on to
 * the next step, or through recognizeFailed, which shows a toast. initFaceImage, called from
 * onRestart and onViewRealVisible, restores a complete cached set of faces and keeps the
 * presenter's blowing stage in line with whether that set exists.
 */
package com.yixia.xiaokaxiu.facedance.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.base.ViewController;
import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;
import com.yixia.xiaokaxiu.facedance.fresco.ImageLoader;
import com.yixia.xiaokaxiu.facedance.presenter.DefinePresenter;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;
import com.yixia.xiaokaxiu.facedance.stats.AnalyticsHelper;
import com.yixia.xiaokaxiu.facedance.utils.DeviceUtils;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;
import com.yixia.xiaokaxiu.facedance.view.PressEffectButton;

import java.util.Random;

public class DefineViewController extends ViewController<Object, DefinePresenter> implements View.OnClickListener {
    public ImageView mIvRecognizeFace;
    public SimpleDraweeView mIvLaugh;
    public TextView mTvLaugh;
    public SimpleDraweeView mIvAnger;
    public TextView mTvAnger;
    public SimpleDraweeView mIvSad;
    public TextView mTvSad;
    public SimpleDraweeView mIvHappy;
    public TextView mTvHappy;
    public SimpleDraweeView mIvRecognizeBg;
    public ImageView mIvBg;
    public TextView mTvTips;
    public TextView mTvRecogFail;
    public PressEffectButton mIvDefineOk;
    private ImageView mBtnDebug;
    private TextView mChangeDomain;
    private ImageView mReset;
    private Context context;
    private boolean isReStart = false;
    /**
     * Stays true until the first onResume, which then returns without touching the music.
     */
    private boolean isFirstStart = true;
    private String[] faceTypeTips;
    /**
     * Taken from the intro drawee's controller on each onViewRealVisible and stopped by the
     * delayed runnable posted there.
     */
    private Animatable mAnimatable;
    private boolean start = false;


    public DefineViewController(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void initData() {
        // getFaceTypeTips picks an index from 0 to 6, so this array needs at least seven entries.
        faceTypeTips = getContext().getResources().getStringArray(R.array.face_type_tips);
        Uri uri = UriUtil.getUriForResourceId(R.drawable.animation_define_rgb);
        ImageLoader.setImageUri(mIvRecognizeBg, uri, false, false);
    }

    @Override
    protected void initEvent() {
        mIvDefineOk.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mChangeDomain.setOnClickListener(this);
        mBtnDebug.setOnClickListener(this);
    }

    @Override
    protected void initView(View view) {
        mIvBg = (ImageView) view.findViewById(R.id.iv_bg);
        mTvTips = (TextView) view.findViewById(R.id.tv_tips);
        mTvRecogFail = (TextView) view.findViewById(R.id.tv_recog_fail);
        mIvRecognizeBg = (SimpleDraweeView) view.findViewById(R.id.iv_recognize_bg);
        mIvRecognizeFace = (ImageView) view.findViewById(R.id.iv_recognize_face);
        mIvLaugh = (SimpleDraweeView) view.findViewById(R.id.iv_laugh);
        mTvLaugh = (TextView) view.findViewById(R.id.tv_laugh);
        mIvAnger = (SimpleDraweeView) view.findViewById(R.id.iv_anger);
        mTvAnger = (TextView) view.findViewById(R.id.tv_anger);
        mIvSad = (SimpleDraweeView) view.findViewById(R.id.iv_sad);
        mTvSad = (TextView) view.findViewById(R.id.tv_sad);
        mIvHappy = (SimpleDraweeView) view.findViewById(R.id.iv_happy);
        mTvHappy = (TextView) view.findViewById(R.id.tv_happy);
        mIvDefineOk = (PressEffectButton) view.findViewById(R.id.iv_define_ok);
        mReset = (ImageView) view.findViewById(R.id.iv_reset);
        mChangeDomain = (TextView) view.findViewById(R.id.tv_change_domin);
        mBtnDebug = (ImageView) view.findViewById(R.id.iv_debug);

    }

    @Override
    protected void onBindView(Object data) {
    }

    @Override
    protected void onDestroyView(View view) {
    }

    /**
     * Reloads the cached faces so the slots, reset button and blowing stage match the cache, then
     * restarts the background music.
     */
    public void onRestart() {
        initFaceImage();
        mPresenter.playBgMusic();
    }

    @Override
    public void onResume() {
        // The first resume returns without starting music; later resumes restart it only while the
        // view is visible.
        if (isFirstStart) {
            isFirstStart = false;
            return;
        }
        if (viewIsVisible()) {
            mPresenter.playBgMusic();
        }

    }

    @Override
    protected void onViewInvisible() {
        mPresenter.pauseMusic();
    }

    @Override
    protected void onViewVisible() {
    }

    /**
     * Restores cached faces, starts music, loads the define sounds and runs the intro animation
     * once.
     */
    public void onViewRealVisible() {
        boolean hasFace = initFaceImage();
        mPresenter.playBgMusic();
        SoundPoolHelper.loadDefineSounds(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The laugh prompt plays when its sample finishes loading, and only when no full
                // set of faces was restored; a complete set goes straight to play mode with no
                // prompt.
                if (sampleId == GameSoundIds.laugh && !hasFace) {
                    SoundPoolHelper.playSound(GameSoundIds.laugh, false);
                }
            }
        });
        //显示动画
        mAnimatable = (Animatable) mIvRecognizeBg.getController().getAnimatable();
        // Fresco returns a null animatable while the animated image has not reached the drawee
        // yet; in that case the overlay is hidden at once instead of after the 3000 ms run.
        if (mAnimatable != null) {
            mAnimatable.start();
            mIvRecognizeBg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnimatable.stop();
                    mIvRecognizeBg.setVisibility(View.INVISIBLE);
                }
            }, 3000);
        } else {
            mIvRecognizeBg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps the confirm button to the play image once all four faces exist; clicks on it still go
     * to recognizeFace.
     */
    public void gameReady() {
        mIvDefineOk.setBackgroundResource(R.drawable.define_btn_play);
    }

    /**
     * Logs the fail event for every reason but shows a toast only for reasons 1, 3 and 4, so any
     * other value stays silent. Reason 3 appends a random tip from getFaceTypeTips.
     */
    public void recognizeFailed(int reason) {
        AnalyticsHelper.onEventWithLabel(getContext(), "defineface", "_fail");
        switch (reason) {
            case 1:
                ToastUtils.showToast(getContext(), "SD卡不存在");
                break;
            case 3:
                ToastUtils.showToast(getContext(), "表情识别失败，" + getFaceTypeTips());
                break;
            case 4:
                ToastUtils.showToast(getContext(), "不能定义重复的表情哦");
                break;
            default:
                break;
        }
    }

    /**
     * Creates a new Random on each call and returns one of the first seven tips; for example,
     * nextInt(7) returning 4 gives faceTypeTips[4].
     */
    public String getFaceTypeTips() {
        Random random = new Random();
        int index = random.nextInt(7);
        return faceTypeTips[index];
    }

    /**
     * Shows the captured bitmap in the centre image, logs a per-type event, then animates that
     * image from its own screen position onto the slot for faceType.
     */
    public void recognizeSuccess(final Bitmap bitmap, final int faceType) {
        mIvRecognizeFace.setImageBitmap(bitmap);
        // destLoc stays {0, 0} when faceType is outside 1 to 4, so the image then moves toward the
        // screen origin and no slot is filled.
        final int[] destLoc = new int[2];
        int[] srcLoc = new int[2];
        mIvRecognizeFace.getLocationOnScreen(srcLoc);
        if (faceType == 1) {
            AnalyticsHelper.onEventWithLabel(getContext(), "defineface", "_xi");
            mIvLaugh.getLocationOnScreen(destLoc);
        } else if (faceType == 2) {
            AnalyticsHelper.onEventWithLabel(getContext(), "defineface", "_nu");
            mIvAnger.getLocationOnScreen(destLoc);
        } else if (faceType == 3) {
            AnalyticsHelper.onEventWithLabel(getContext(), "defineface", "_ai");
            mIvSad.getLocationOnScreen(destLoc);
        } else if (faceType == 4) {
            AnalyticsHelper.onEventWithLabel(getContext(), "defineface", "_le");
            mIvHappy.getLocationOnScreen(destLoc);
        }
        // The deltas are slot minus source: with the face at (300, 900) and the laugh slot at (60,
        // 200), the image moves by (-240, -700). The motion starts 300 ms after startAnimation and
        // lasts 800 ms.
        TranslateAnimation animation = new TranslateAnimation(0, destLoc[0] - srcLoc[0], 0, destLoc[1] - srcLoc[1]);
        animation.setDuration(800);
        animation.setStartOffset(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The confirm button stays disabled during the flight so no second recognition can
                // start before the slot is filled.
                mIvDefineOk.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the centre image leaves the bitmap only in its slot, which becomes
                // visible while the tip and prompt sound move on to the next step.
                mIvRecognizeFace.setImageBitmap(null);

                if (faceType == 1) {
                    mIvLaugh.setVisibility(View.VISIBLE);
                    mIvLaugh.setImageBitmap(bitmap);
                    mTvTips.setText("第二步：请定义你怒的表情");
                    SoundPoolHelper.playSound(GameSoundIds.anger, false);
                } else if (faceType == 2) {
                    mIvAnger.setVisibility(View.VISIBLE);
                    mIvAnger.setImageBitmap(bitmap);
                    mTvTips.setText("第三步：请定义你哀的表情");
                    SoundPoolHelper.playSound(GameSoundIds.sad, false);
                } else if (faceType == 3) {
                    mIvSad.setVisibility(View.VISIBLE);
                    mIvSad.setImageBitmap(bitmap);
                    mTvTips.setText("第四步：请定义你乐的表情");
                    SoundPoolHelper.playSound(GameSoundIds.happy, false);
                } else if (faceType == 4) {
                    mIvHappy.setVisibility(View.VISIBLE);
                    mIvHappy.setImageBitmap(bitmap);
                    // The fourth face ends the sequence, so the tip is left unchanged and the
                    // button switches to play.
                    gameReady();
                }
                mIvDefineOk.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mIvRecognizeFace.startAnimation(animation);
    }

    /**
     * Resets only the views, the tip back to the first step. The caller clears the cache and
     * blowing stage first.
     */
    public void setResetFace() {
        setFaceVisibility(false);
        mIvLaugh.setImageBitmap(null);
        mIvAnger.setImageBitmap(null);
        mIvSad.setImageBitmap(null);
        mIvHappy.setImageBitmap(null);
        // Restores the confirm image that gameReady or initFaceImage may have swapped for the play
        // image.
        mIvDefineOk.setBackgroundResource(R.drawable.define_ok_btn);
        mReset.setVisibility(View.INVISIBLE);
        mTvTips.setText(R.string.define_tip_laugh);
    }

    @Override
    public void onClick(View v) {
        // DeviceUtils.allowClick() gates every button here; when it returns false the click is
        // dropped.
        if (!DeviceUtils.allowClick()) {
            return;
        }
        if (v.equals(mIvDefineOk)) {
            mPresenter.recognizeFace();
        } else if (v.equals(mReset)) {
            // Only reset clears the cached faces; resetting the views alone would let the next
            // initFaceImage refill them from the cache.
            mPresenter.clearCache();
            mPresenter.setBlowingStage(false);
            setResetFace();
            AnalyticsHelper.onEvent(getContext(), "resetface");
        } else if (v.equals(mChangeDomain)) {
            // the domain switch has no action
        } else if (v.equals(mBtnDebug)) {
            // The channel toast appears only when DeviceUtils.isMultiClick() reports a repeated
            // tap; single taps do nothing.
            if (DeviceUtils.isMultiClick()) {
                try {
                    ApplicationInfo appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                    // Reads the app_from entry from the manifest meta-data, which is loaded
                    // because GET_META_DATA was requested.
                    String msg = appInfo.metaData.getString("app_from");
                    ToastUtils.showToast(getContext(), "渠道号为：" + msg);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void setRestart(boolean restart) {
        isReStart = restart;
    }

    @Override
    protected int resLayoutId() {
        return R.layout.layout_define;
    }

    /**
     * INVISIBLE rather than GONE keeps each slot in the layout, so recognizeSuccess can still
     * measure the screen position of a hidden slot.
     */
    private void setFaceVisibility(boolean flag) {
        int visibility = View.INVISIBLE;
        if (flag) {
            visibility = View.VISIBLE;
        }
        mIvLaugh.setVisibility(visibility);
        mIvAnger.setVisibility(visibility);
        mIvSad.setVisibility(visibility);
        mIvHappy.setVisibility(visibility);

    }

    /**
     * Visibility and enabled state change together, so a hidden reset button cannot receive
     * clicks.
     */
    private void setResetVisibility(boolean flag) {
        int visibility = View.INVISIBLE;
        if (flag) {
            visibility = View.VISIBLE;
        }
        mReset.setVisibility(visibility);
        mReset.setEnabled(flag);
    }

    public void setRecognizeTips(boolean flag) {
        if (flag) {
            mTvRecogFail.setVisibility(View.VISIBLE);
        } else {
            mTvRecogFail.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when all four faces are cached. A partial set, such as three of four, is
     * treated like none: every slot and the reset button are hidden, the blowing stage is off and
     * the confirm image is shown.
     */
    private boolean initFaceImage() {
        // face types: 1 laugh, 2 anger, 3 sad, 4 happy
        Uri laughUri = FaceJointCache.getImageUri(1);
        Uri angerUri = FaceJointCache.getImageUri(2);
        Uri sadUri = FaceJointCache.getImageUri(3);
        Uri happyUri = FaceJointCache.getImageUri(4);

        boolean laughFlag = FaceJointCache.hasImage(1);
        boolean angerFlag = FaceJointCache.hasImage(2);
        boolean sadFlag = FaceJointCache.hasImage(3);
        boolean happyFlag = FaceJointCache.hasImage(4);
        boolean hasFace = false;
        if (laughFlag && angerFlag && sadFlag && happyFlag) {
            mIvLaugh.setController(Fresco.newDraweeControllerBuilder().setUri(laughUri).build());
            ImageLoader.setImageUri(mIvLaugh, laughUri);
            ImageLoader.setImageUri(mIvAnger, angerUri);
            ImageLoader.setImageUri(mIvSad, sadUri);
            ImageLoader.setImageUri(mIvHappy, happyUri);
            setResetVisibility(true);
            setFaceVisibility(true);
            // The blowing stage follows the same check, so it is on exactly when a full set is
            // displayed.
            mPresenter.setBlowingStage(true);
            mIvDefineOk.setBackgroundResource(R.drawable.define_btn_play);
            hasFace = true;
        } else {
            setResetVisibility(false);
            setFaceVisibility(false);
            mPresenter.setBlowingStage(false);
            mIvDefineOk.setBackgroundResource(R.drawable.define_ok_btn);
        }
        return hasFace;
    }

}
