/*
 * A face item that crosses the judging track in two linear legs. The first leg runs from the start
 * slot to the dead slot over the bean's run time. The second runs from the dead slot to the end
 * slot over its recognize time. Both read their x positions from FaceGameProgressLayout's static
 * fields. Starting the second leg asks the OnJudgeListener to judge this item, and reJudge repeats
 * that judgement 100 ms later until the second leg ends and marks the FaceBean as out of time.
 * setFaceBean must come before startAnimation, because both legs take their durations from the
 * bean.
 */
package com.yixia.xiaokaxiu.facedance.view.face;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.bean.FaceBean;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;

public class FaceGameItemView extends RelativeLayout {


    private SimpleDraweeView mFaceIv;

    /**
     * First-leg animator, built again on each startAnimation; getCurrentPlayTime reads only this
     * one.
     */
    private ObjectAnimator runAnimator;

    /**
     * Second-leg animator, created each time the first leg ends normally.
     */
    private ObjectAnimator recognizeAnimator;


    private FaceBean faceBean;

    /**
     * One linear interpolator is shared by both legs, so the item moves at a constant speed within
     * each leg.
     */
    private Interpolator interpolator;

    /**
     * The listeners are kept in fields so that stopAnimation can remove the same instances that
     * were added.
     */
    private Animator.AnimatorListener runListener;

    private Animator.AnimatorListener recognizeListener;

    private OnJudgeListener onJudgeListener;

    public FaceGameItemView(Context context) {
        super(context);
        init(context);
    }

    public FaceGameItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceGameItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.face_item, this, true);
        mFaceIv = (SimpleDraweeView) findViewById(R.id.face_iv);
        interpolator = new LinearInterpolator();
        initListener();

    }


    private void initListener() {

        runListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // stopAnimation hides the item, so it becomes visible again only when a new run
                // starts.
                FaceGameItemView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a first leg that ends normally gets here, because stopAnimation removes
                // this listener before it cancels.
                startRecognizeAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        recognizeListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The first judgement fires when the item reaches the dead slot, and only while
                // roundRunning is set.
                if (onJudgeListener != null && GameConfig.roundRunning) {
                    onJudgeListener.onJudge(FaceGameItemView.this);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               // Once this is set, reJudge schedules nothing more, and a failed judgement is
               // reported as wrong instead of being retried.
               faceBean.setOutTime(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }


    public void setFaceBean(FaceBean faceBean) {
        this.faceBean = faceBean;
    }


    public void setOnJudgeListener(OnJudgeListener onJudgeListener) {
        this.onJudgeListener = onJudgeListener;
    }

    public void setImage(int resId) {
        // The image URI comes from FaceJointCache, keyed by the resource id, and Fresco loads it.
        Uri url = FaceJointCache.getImageUri(resId);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .build();
        mFaceIv.setController(controller);
    }

    public void startAnimation() {
        // Stopping first cancels any leg still running from an earlier use and hides the item
        // until the new run starts.
        stopAnimation();
        startRunAnimation();
    }


    private void startRunAnimation() {
        // start and dead are the statics that FaceGameProgressLayout sets in onLayout; before its
        // first layout they are still 0.
        runAnimator = ObjectAnimator.ofFloat(this, "x", FaceGameProgressLayout.start, FaceGameProgressLayout.dead);
        runAnimator.setInterpolator(interpolator);
        runAnimator.setDuration(faceBean.getRunTime());
        runAnimator.addListener(runListener);
        runAnimator.start();
    }

    private void startRecognizeAnimation() {
        recognizeAnimator = ObjectAnimator.ofFloat(this, "x", FaceGameProgressLayout.dead, FaceGameProgressLayout.end);
        recognizeAnimator.setInterpolator(interpolator);
        recognizeAnimator.setDuration(faceBean.getRecognizeTime());
        recognizeAnimator.addListener(recognizeListener);
        recognizeAnimator.start();
    }


    /**
     * The listeners are taken off first, since cancel also ends an animator: the stopped run neither
     * starts its second leg nor marks the face as expired.
     */
    public void stopAnimation() {
        if (runAnimator != null && runAnimator.isRunning()) {
            runAnimator.removeListener(runListener);
            runAnimator.cancel();
        }
        if (recognizeAnimator != null && recognizeAnimator.isRunning()) {
            recognizeAnimator.removeListener(recognizeListener);
            recognizeAnimator.cancel();
        }
        setVisibility(View.INVISIBLE);
    }

    public void reJudge() {
        // No retry is scheduled once the face is out of time. The delayed call does not check
        // again, so a call made just before expiry can still judge one more time.
        if (onJudgeListener != null && !faceBean.isOutTime()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onJudgeListener.onJudge(FaceGameItemView.this);
                }
            }, 100);
        }
    }

    public void pauseGame() {

        // Pausing keeps each animator's place, so resumeGame continues the leg from the same x and
        // the same elapsed time.
        if (runAnimator != null && runAnimator.isRunning()) {
            runAnimator.pause();
        }

        if (recognizeAnimator != null && recognizeAnimator.isRunning()) {
            recognizeAnimator.pause();
        }

    }


    public void resumeGame() {

        // A paused animator still reports isRunning, so these checks find the animators that
        // pauseGame paused.
        if (runAnimator != null && runAnimator.isRunning()) {
            runAnimator.resume();
        }

        if (recognizeAnimator != null && recognizeAnimator.isRunning()) {
            recognizeAnimator.resume();
        }

    }

    /**
     * Returns the elapsed time of the first leg in milliseconds, or 0 before any run; time spent
     * in the second leg is not counted.
     */
    public long getCurrentPlayTime() {

        long finalTime = 0;

        if (runAnimator != null) {
            finalTime = runAnimator.getCurrentPlayTime();
        }

        return finalTime;
    }

    public FaceBean getFaceBean() {
        return faceBean;
    }


    /**
     * FaceGameProgressLayout implements this and runs recognition for the item it is given.
     */
    public static interface OnJudgeListener {
        void onJudge(FaceGameItemView item);
    }

}
