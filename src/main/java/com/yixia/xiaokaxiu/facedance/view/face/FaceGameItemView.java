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

/**
 * One face that slides from the start slot to the dead slot in faceBean.getRunTime() ms, then to
 * the end slot in getRecognizeTime() ms; judging happens during the second leg.
 */
public class FaceGameItemView extends RelativeLayout {


    private SimpleDraweeView mFaceIv;

    private ObjectAnimator animator1;

    private ObjectAnimator animator2;


    private FaceBean faceBean;

    private Interpolator interpolator;

    private Animator.AnimatorListener animatorListener1;

    private Animator.AnimatorListener animatorListener2;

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

        animatorListener1 = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // stopAnimation hides the item, so it becomes visible again only when a new run
                // starts.
                FaceGameItemView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startAnimation2();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        animatorListener2 = new Animator.AnimatorListener() {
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
               // Marks the face as expired; reJudge stops retrying and a failed judgement is then
               // reported as wrong.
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
        Uri url = FaceJointCache.getImageUri(resId);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .build();
        mFaceIv.setController(controller);
    }

    /**
     * setFaceBean must come first, since both durations are read from faceBean. Stopping first
     * keeps earlier animators from running alongside the new ones.
     */
    public void startAnimation() {
        stopAnimation();
        startAnimation1();
    }


    private void startAnimation1() {
        // Slot positions are read at this moment, so the progress layout must already have been
        // laid out.
        animator1 = ObjectAnimator.ofFloat(this, "x", FaceGameProgressLayout.start, FaceGameProgressLayout.dead);
        animator1.setInterpolator(interpolator);
        animator1.setDuration(faceBean.getRunTime());
        animator1.addListener(animatorListener1);
        animator1.start();
    }

    private void startAnimation2() {
        animator2 = ObjectAnimator.ofFloat(this, "x", FaceGameProgressLayout.dead, FaceGameProgressLayout.end);
        animator2.setInterpolator(interpolator);
        animator2.setDuration(faceBean.getRecognizeTime());
        animator2.addListener(animatorListener2);
        animator2.start();
    }


    /**
     * The listeners are taken off first, since cancel also ends an animator: the stopped run neither
     * starts its second leg nor marks the face as expired.
     */
    public void stopAnimation() {
        if (animator1 != null && animator1.isRunning()) {
            animator1.removeListener(animatorListener1);
            animator1.cancel();
        }
        if (animator2 != null && animator2.isRunning()) {
            animator2.removeListener(animatorListener2);
            animator2.cancel();
        }
        setVisibility(View.INVISIBLE);
    }

    public void reJudge() {
        // Retries the judgement 100 ms later for as long as the second leg has not ended.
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

        if (animator1 != null && animator1.isRunning()) {
            animator1.pause();
        }

        if (animator2 != null && animator2.isRunning()) {
            animator2.pause();
        }

    }


    public void resumeGame() {

        // A paused animator still reports isRunning(), so this check lets resume reach it.
        if (animator1 != null && animator1.isRunning()) {
            animator1.resume();
        }

        if (animator2 != null && animator2.isRunning()) {
            animator2.resume();
        }

    }

    /**
     * Play time of the first leg only; 0 before the first start.
     */
    public long getCurrentPlayTime() {

        long finalTime = 0;

        if (animator1 != null) {
            finalTime = animator1.getCurrentPlayTime();
        }

        return finalTime;
    }

    public FaceBean getFaceBean() {
        return faceBean;
    }


    public static interface OnJudgeListener {
        void onJudge(FaceGameItemView item);
    }

}
