/*
 * Judging track for the face game. It lays out start, dead and end slots, hosts FaceGameItemView
 * instances that run across them, and shows a right or wrong mark for each judgement. When an item
 * calls onJudge, the face data is fetched from OnFetchFaceInfoListener on an io thread, turned
 * into a FaceExpression and a FaceJoint, and compared with the joint cached for the item's face
 * type. The result is then handled on the main thread. A match, or a miss after the item is out of
 * time, hides the item and is reported through onFetchResult; an earlier miss asks the item to
 * judge again. pauseGame records the smallest first-leg play time among the items.
 */
package com.yixia.xiaokaxiu.facedance.view.face;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.bean.FaceBean;
import com.yixia.xiaokaxiu.facedance.bean.FaceExpression;
import com.yixia.xiaokaxiu.facedance.bean.FaceJoint;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;

import java.util.ArrayList;

public class FaceGameProgressLayout extends RelativeLayout implements FaceGameItemView.OnJudgeListener{


    /**
     * Parent of the item views; clearAllViews, pauseGame and resumeGame walk only its children.
     */
    private RelativeLayout contentLayout;

    private ProgressBar progressBar;

    private ImageView startSlot;

    private ImageView deadSlot;

    private ImageView endSlot;

    /**
     * start, dead and end are slot x positions shared by all instances and set in onLayout;
     * FaceGameItemView reads them when its animators start.
     */
    public static float start;

    public static float end;

    public static float dead;

    /**
     * Set to the start slot's x in onLayout, which is the same value as start.
     */
    public static float itemWidth;

    public static float rate;

    private ImageView contentIv;

    private AnimationDrawable animationDrawable;

    private ImageView resultRightIv;

    private ImageView resultWrongIv;

    private AnimationDrawable resultRightIvDrawable;

    private AnimationDrawable resultWrongIvDrawable;


    /**
     * Supplies face data for recognition and receives each final result.
     */
    OnFetchFaceInfoListener onFetchFaceInfoListener;


    /**
     * Smallest first-leg play time found by pauseGame. It is kept until set again, and 0 means
     * nothing has been recorded.
     */
    long currentPlayTime ;

    private static final String TAG="FaceJudge";
    private static final int UPDATE =3;
    private int index=0;

    public FaceGameProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public FaceGameProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceGameProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.face_judge, this, true);
        contentLayout = (RelativeLayout) findViewById(R.id.conentLL);
        contentIv = (ImageView) findViewById(R.id.conentIv);
        // The background is set in code, so the cast below reads the AnimationDrawable built from
        // jindulan.
        contentIv.setBackgroundResource(R.drawable.jindulan);
        animationDrawable = (AnimationDrawable) contentIv.getBackground();
        startSlot = (ImageView) findViewById(R.id.startIv);
        deadSlot = (ImageView) findViewById(R.id.deadIv);
        endSlot = (ImageView) findViewById(R.id.endIV);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        resultRightIv = (ImageView) findViewById(R.id.resultRightIv);
        resultWrongIv = (ImageView) findViewById(R.id.resultWrongIv);

        // These casts require both result images to have animation-list backgrounds in face_judge.
        resultRightIvDrawable = (AnimationDrawable) resultRightIv.getBackground();
        resultWrongIvDrawable = (AnimationDrawable) resultWrongIv.getBackground();
    }

    public void setOnFetchListener(OnFetchFaceInfoListener onFetchFaceInfoListener) {
        this.onFetchFaceInfoListener = onFetchFaceInfoListener;
    }

    public void updateItem(FaceGameItemView item) {
        // A view can have only one parent, so an item reused inside contentLayout is removed before it
        // is added again.
        contentLayout.removeView(item);
        // Items take the start slot's layout params, so they are placed where the start slot is
        // until their animation sets x.
        LayoutParams params = (LayoutParams) startSlot.getLayoutParams();
        contentLayout.addView(item, params);
        // This layout becomes the item's judge, so its onJudge runs when the item reaches the dead
        // slot.
        item.setOnJudgeListener(this);
        item.startAnimation();
    }


    public void clearAllViews() {

        int childCount = contentLayout.getChildCount();

        // Items are collected first and removed after the loop, because removing inside the index
        // loop would shift the children still to be visited.
        ArrayList<View> views =  new ArrayList<>();

        for (int i = 0; i < childCount; i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof FaceGameItemView) {
                ((FaceGameItemView) child).stopAnimation();
                views.add(child);
            }
        }

        for (View view : views) {
            contentLayout.removeView(view);
        }


        resultRightIv.setVisibility(GONE);
        resultWrongIv.setVisibility(GONE);


    }

    public void setCurrentPlayTime(long time){
        currentPlayTime = time;
    }
    public long getCurrentPlayTime() {
        return currentPlayTime;
    }


    @Override
    public void onJudge(final FaceGameItemView item) {

        // create builds a cold Observable, so the recognition work runs only when subscribe is
        // called below.
        Observable<Boolean> booleanObservable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {

                // A result is computed only with a listener set while roundRunning; otherwise no
                // Boolean is handed to the emitter.
                if (onFetchFaceInfoListener != null && GameConfig.roundRunning) {
                    float[] array = onFetchFaceInfoListener.onFetchInfo();
                    FaceExpression faceExpression = FaceExpression.recognizeResult(array);
                    Log.d("#####info:",faceExpression.toString());
                    // The match is decided by equals between the joint cached for the item's face
                    // type and the joint computed from the live expression.
                    FaceJoint definedJoint = FaceJointCache.getJoint(item.getFaceBean().getType());
                    FaceJoint faceJointResult = new FaceJoint(faceExpression);
                    faceJointResult.recognizeFaceJoint();
                    boolean result = definedJoint.equals(faceJointResult);
                    FaceBean faceBean = item.getFaceBean();
                    // The bean's count rises by one for each completed recognition, whether it
                    // matched or not.
                    faceBean.setCount(faceBean.getCount()+1);
                    emitter.onNext(result);
                    emitter.onComplete();

                } else {
                    emitter.onComplete();
                }
            }
        });

        // recognise on a background scheduler, handle the result on the main thread
        booleanObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {

                        // Checked again because the listener or roundRunning may have changed while
                        // recognition ran.
                        if (onFetchFaceInfoListener != null && GameConfig.roundRunning) {

                            // A match hides the item and reports it at once, whether or not the
                            // item is out of time.
                            if (result) {         //匹配成功

                                // Stopping first lets start play the animation again from its
                                // first frame, even if an earlier one is still running.
                                resultRightIvDrawable.stop();
                                item.setVisibility(GONE);
                                onFetchFaceInfoListener.onFetchResult(item, result);

                                resultRightIv.setVisibility(VISIBLE);
                                resultRightIvDrawable.start();

                                Log.d("@@@@@@1",""+System.currentTimeMillis());

                                // The right mark is hidden 400 ms after it is shown.
                                resultRightIv.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("@@@@@@11",""+System.currentTimeMillis());
                                        resultRightIv.setVisibility(GONE);
                                    }
                                }, 400);


                            } else {              //未匹配到

                                Log.d("##########faceItemView","_"+item.getFaceBean().hashCode());
                                // isOutTime is set when the item's second leg ends, so a miss
                                // becomes final only after the item has reached the end slot.
                                if (item.getFaceBean().isOutTime()) {   //已经超出播放时间，回判失败，开始红色叉叉动画

                                    resultWrongIvDrawable.stop();
                                    item.setVisibility(GONE);
                                    onFetchFaceInfoListener.onFetchResult(item, result);

                                    resultWrongIv.setVisibility(VISIBLE);
                                    resultWrongIvDrawable.start();

                                    Log.d("@@@@@@2",""+System.currentTimeMillis());


                                    resultWrongIv.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("@@@@@@22",""+System.currentTimeMillis());
                                            resultWrongIv.setVisibility(GONE);
                                        }
                                    }, 400);

                                } else {                                           //还在播放时间范围内，允许重新回判
                                    // The item is still inside its recognition window, so it
                                    // schedules another onJudge 100 ms later. Judging repeats
                                    // until there is a match or the item expires.
                                    item.reJudge();
                                }
                            }
                        }


                    }
                });

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The positions are read after super.onLayout has placed the slots, so they match the
        // current layout.
        start = startSlot.getX();
        end = endSlot.getX();
        dead = deadSlot.getX();

        itemWidth = startSlot.getX();
        // Position of the dead slot between end (0) and start (1): start 900, dead 300, end 100
        // gives 200 / 800 = 0.25. Float division, so start equal to end gives Infinity or NaN
        // instead of an exception.
        rate = (dead - end) / (start - end);
    }

    public void pauseGame(){
        int childCount = contentLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof FaceGameItemView) {
                ((FaceGameItemView) child).pauseGame();
                // The first item seeds the value when none is stored, and any smaller play time
                // then replaces it. With items at 1200 ms and 800 ms, the first sets 1200 and the
                // second lowers it to 800.
                if (getCurrentPlayTime() == 0) {
                    setCurrentPlayTime(((FaceGameItemView) child).getCurrentPlayTime());
                }
                if (((FaceGameItemView) child).getCurrentPlayTime() < getCurrentPlayTime()) {
                    setCurrentPlayTime(((FaceGameItemView) child).getCurrentPlayTime());
                }
            }
        }
    }


    /**
     * Each item resumes only the legs that it paused.
     */
    public void resumeGame(){
        int childCount = contentLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof FaceGameItemView) {
                ((FaceGameItemView) child).resumeGame();
            }
        }
    }


    /**
     * Removes the items and stops each of the three drawables that is running.
     */
    public void release() {
        clearAllViews();
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        if (resultRightIvDrawable.isRunning()) {
            resultRightIvDrawable.stop();
        }
        if (resultWrongIvDrawable.isRunning()) {
            resultWrongIvDrawable.stop();
        }
    }

    /**
     * onFetchInfo is called on an io thread and must return the array that
     * FaceExpression.recognizeResult reads. onFetchResult is called on the main thread.
     */
    public static interface OnFetchFaceInfoListener {
        void onFetchResult(FaceGameItemView item, boolean result);
        float[] onFetchInfo();
    }

}
