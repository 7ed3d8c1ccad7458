/*
 * Runs one round of a face-matching rhythm game inside a fragment: a countdown, then music while
 * face items are produced at times read from an asset, then a game-over hand-off to MainActivity.
 * All timing goes through one main-looper Handler. Countdown ticks chain into startPlay, a
 * java.util.Timer posts a tick each second to count played seconds and update the speed label, and
 * FLAG_PRODUCE_ITEM messages walk the time points by curIndex. mGameState (1 initial, 2 countdown,
 * 3 playing, 4 over) decides what resumeGame restarts after onPause/onResume. Answers come back
 * through onFetchResult, which costs lives and ends the game on zero lives or a final item.
 */
package com.yixia.xiaokaxiu.facedance.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.base.BaseFragment;
import com.yixia.xiaokaxiu.facedance.bean.TimePointContainer;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;
import com.yixia.xiaokaxiu.facedance.model.GameSpeed;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundInkPlayer;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;
import com.yixia.xiaokaxiu.facedance.utils.FaceItemViewGenerate;
import com.yixia.xiaokaxiu.facedance.utils.TimeUtils;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameLifeBar;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameProgressLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏界面
 */
public class PlayFragment extends BaseFragment implements View.OnClickListener, FaceGameProgressLayout.OnFetchFaceInfoListener {
    private static final int FLAG_COUNTDOWN_UPDATE_TIME = 100;//更新消息触发标记
    private static final int FLAG_SHOW_START_INFO = 101;//显示开始出现信息标记
    private static final int FLAG_GAME_USED_TIME = 102;//显示游戏已经使用的时间标志
    private static final int FLAG_PRODUCE_ITEM = 103;//生产游戏节点

    /**
     * Handler on the main looper; countdown steps, played-second updates and item production all
     * run here, so these UI and GameConfig.playedSeconds changes happen on the main thread.
     */
    private Handler mHandler;
    private FaceGameProgressLayout mFaceMoveLayout;
    /**
     * Time points loaded in initApplicationData; curIndex walks them in order, and each point
     * gives the delay before its item is produced plus the item's run and recognize times.
     */
    private TimePointContainer mTimePointContainer;

    private TextView mTvCountTime;//显示倒计时
    /**
     * Starts at GameConfig.countDownStart and is decremented once per countdown tick; nothing else
     * in this class resets it.
     */
    private int mTotalCountDownTime = GameConfig.countDownStart;

    private ImageView mIvRight;//答对提示
    private ImageView mIvWrong;//错误方块
    private ImageView mIvWrongBg;//错误背景

    private ImageView mIvStart;

    private FaceGameLifeBar mGameLifeBar;

    private TextView mPlaySpeed;

    /**
     * Inflated once in initApplicationView and restarted on every answer in onFetchResult.
     */
    private Animator mRightAnimator, mWrongAnimator, mWrongBgAnimator;

    private TextView mTvGameUsedTime;

    /**
     * The timer and its task are created together in startPlay and resumeGame and dropped together
     * in releaseTimer.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Static, so it is reachable outside this fragment; initApplicationData replaces it with a new
     * generator for each game.
     */
    public static FaceItemViewGenerate faceItemViewGenerate;

    /**
     * Index of the next time point to turn into an item; only FLAG_PRODUCE_ITEM advances it, and
     * resumeGame reschedules from it.
     */
    private int curIndex = 0;

    private Object lock = new Object();

    //游戏状态:数字对应游戏开始->游戏倒计时->游戏进行(开始播放)->游戏结束
    private int mGameState = 1;// 游戏状态 1为初始状态
    /**
     * Both flags flip together in pauseGame and resumeGame; GameTimerTask and the countdown sound
     * runnable read them to skip work while paused, and gameOver clears isRunning after notifying
     * the activity.
     */
    private boolean isPause = false, isRunning = true;// 游戏暂停/运行 变量

    @Override
    protected void initApplicationData() {
        // playedSeconds counts the whole seconds of play elapsed; it must restart at 0 for
        // each game.
        GameConfig.playedSeconds = 0;
        GameConfig.roundRunning = true;
        // This generator supplies the FaceGameItemView instances handed to the layout in
        // FLAG_PRODUCE_ITEM.
        faceItemViewGenerate = new FaceItemViewGenerate(mContext);
        SoundPoolHelper.init(mContext);
        SoundPoolHelper.loadPlaySounds(null);
        // The integers from the soldier.point asset become the time points that startPlay and
        // FLAG_PRODUCE_ITEM read by index.
        final List<Integer> readIntsFromAssets = TimeUtils.readIntsFromAssets(mContext, "soldier.point");
        mTimePointContainer = new TimePointContainer(readIntsFromAssets, 3);
        mTvGameUsedTime.setText("表演时间：" + TimeUtils.formatDuration(0));
        mGameLifeBar.initLife(GameConfig.defaultLives);
        // The countdown text is shown first; the start image stays hidden until
        // showStartAnimation.
        mIvStart.setVisibility(View.GONE);
        mTvCountTime.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initApplicationListener() {
        mGameLifeBar.setOnClickListener(this);
        mFaceMoveLayout.setOnFetchListener(this);
    }

    @Override
    protected void initApplicationView() {
        mIvRight = (ImageView) rootView.findViewById(R.id.iv_right);
        mIvWrong = (ImageView) rootView.findViewById(R.id.iv_wrong);
        mIvWrongBg = (ImageView) rootView.findViewById(R.id.iv_wrong_bg);
        mPlaySpeed = (TextView) rootView.findViewById(R.id.play_speed);
        mGameLifeBar = (FaceGameLifeBar) rootView.findViewById(R.id.game_life_bar);
        mFaceMoveLayout = (FaceGameProgressLayout) rootView.findViewById(R.id.face_move_layout);
        mTvCountTime = (TextView) rootView.findViewById(R.id.tv_time);
        mTvGameUsedTime = (TextView) rootView.findViewById(R.id.game_time_tv);
        mIvStart = (ImageView) rootView.findViewById(R.id.iv_start);

        // Right and wrong marks share the scale_in resource, but each gets its own inflated
        // instance and target, so they animate independently.
        mRightAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_in);
        mRightAnimator.setTarget(mIvRight);
        mRightAnimator.setInterpolator(new OvershootInterpolator());
        mWrongAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_in);
        mWrongAnimator.setTarget(mIvWrong);
        mWrongAnimator.setInterpolator(new OvershootInterpolator());
        mWrongBgAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.alpha_in);
        mWrongBgAnimator.setTarget(mIvWrongBg);
        mWrongBgAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // The handler is created here, so startGame and the lifecycle callbacks rely on this
        // method having run first.
        initHandler();
    }

    private void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case FLAG_COUNTDOWN_UPDATE_TIME://倒计时
                        // Example: starting at 3, startGame shows 3; ticks then show 2 (still
                        // above 1, so another tick in 1000 ms) and 1 (not above 1), after which
                        // FLAG_SHOW_START_INFO arrives 1000 ms later and play begins.
                        mTotalCountDownTime--;
                        updateCountDownTime(mTotalCountDownTime);
                        if (mTotalCountDownTime > 1) {
                            mHandler.sendEmptyMessageDelayed(FLAG_COUNTDOWN_UPDATE_TIME, 1000);
                        } else {
                            mHandler.sendEmptyMessageDelayed(FLAG_SHOW_START_INFO, 1000);
                        }
                        break;
                    case FLAG_SHOW_START_INFO:
                        startPlay();
                        break;

                    case FLAG_GAME_USED_TIME:
                        Log.d("#@#@#@", "FLAG_GAME_USED_TIME");
                        // Play is capped at 60 seconds; once playedSeconds reaches 60, the timer
                        // stops and the label stays at that value.
                        if (GameConfig.playedSeconds * 1000 >= 60000) {
                            releaseTimer();
                            return;
                        }
                        // Each tick adds one second, refreshes the label and asks GameSpeed for a
                        // message for that second; updateSpeed leaves the speed label alone when
                        // it gets null.
                        GameConfig.playedSeconds++;
                        mTvGameUsedTime.setText("表演时间：" + TimeUtils.formatDuration(GameConfig.playedSeconds));
                        String speedInfo = GameSpeed.getSpeedInfo(GameConfig.playedSeconds);
                        updateSpeed(speedInfo);
                        break;
                    case FLAG_PRODUCE_ITEM:
                        // Math.random() is in [0,1), so the first argument is 1, 2, 3 or 4. The
                        // last argument turns true once playedSeconds*1000 exceeds 60000 minus
                        // SPEED8's speed; with a SPEED8 value of 2000 that is above 58000, so from
                        // second 59.
                        final FaceGameItemView item = faceItemViewGenerate.obtain((int) (1 + Math.random() * 4),
                                mTimePointContainer.getTimePointAtIndex(curIndex).getRunTime(),
                                mTimePointContainer.getTimePointAtIndex(curIndex).getRecognizeTime(), GameConfig.playedSeconds * 1000 > 60 * 1000 - GameSpeed.SPEED8.getSpeed());
                        mFaceMoveLayout.updateItem(item);
                        curIndex++;
                        // The next item is scheduled with the next point's delay only while a
                        // point remains; after the last one the chain stops.
                        if (curIndex <= mTimePointContainer.size() - 1) {
                            mHandler.sendEmptyMessageDelayed(FLAG_PRODUCE_ITEM, mTimePointContainer.getTimePointAtIndex(curIndex).getMsg_delay_time());
                        }
                        break;
                }
            }
        };
    }

    /**
     * 暂停游戏
     */
    private void pauseGame() {
        // A second pause without a resume in between is ignored.
        if (!isRunning) return;
        isPause = true;
        isRunning = false;
        // Stops the countdown chain; resumeGame restarts it when the state is 2.
        mHandler.removeMessages(FLAG_COUNTDOWN_UPDATE_TIME);
        SoundPoolHelper.pauseAll();
        // While music plays, item production, the seconds timer, the music and the layout stop at
        // once; otherwise the same steps run 1000 ms later on the handler.
        if (SoundInkPlayer.getInstance().isPlaying()) {
            mHandler.removeMessages(FLAG_PRODUCE_ITEM);
            releaseTimer();
            SoundInkPlayer.getInstance().pause();
            mFaceMoveLayout.pauseGame();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeMessages(FLAG_PRODUCE_ITEM);
                    releaseTimer();
                    SoundInkPlayer.getInstance().pause();
                    mFaceMoveLayout.pauseGame();
                }
            }, 1000);
        }
    }

    /**
     * 释放本地timer
     */
    private void releaseTimer() {
        // timer and timerTask are always set and nulled together, so checking timer covers both; a
        // cancelled Timer cannot be scheduled again, so callers create a fresh one.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 恢复游戏
     */
    private void resumeGame() {
        if (isRunning) return;// 如果是播放中直接return
        if (!isPause) return;// 如果不是暂停也直接return
        isPause = false;
        isRunning = true;

        // During the countdown only one pending tick is kept: any queued tick is dropped, a new
        // one is sent after 1000 ms, and paused sounds resume.
        if (mGameState == 2) {
            if (mHandler.hasMessages(FLAG_COUNTDOWN_UPDATE_TIME)) {
                mHandler.removeMessages(FLAG_COUNTDOWN_UPDATE_TIME);
            }
            mHandler.sendEmptyMessageDelayed(FLAG_COUNTDOWN_UPDATE_TIME, 1000);
            SoundPoolHelper.resumeAll();
        } else if (mGameState == 3) {
            // Drops any queued production message so only the one scheduled below remains.
            if (mHandler.hasMessages(FLAG_PRODUCE_ITEM)) {
                mHandler.removeMessages(FLAG_PRODUCE_ITEM);
            }
            if (mTimePointContainer.size() == 0) {// 如果没有打点信息就直接结束游戏
                gameOver();
                return;
            }

            int currentPosition = SoundInkPlayer.getInstance().getCurrentPosition();
            // A new Timer is needed because pauseGame cancelled the old one through releaseTimer.
            timer = new Timer();
            timerTask = new GameTimerTask();
            // First tick delay is the playback position minus the whole seconds already counted,
            // floored at 0. For example, 12400 ms with playedSeconds 12 gives a first tick after
            // 400 ms, then one every 1000 ms.
            int time = currentPosition - GameConfig.playedSeconds * 1000;
            if (time <= 0) {
                time = 0;
            }
            timer.schedule(timerTask, time, 1000);

            Log.d("!!!", "time=" + (currentPosition - GameConfig.playedSeconds * 1000));
            // Playback restarts from the same position the timer delay was computed from, so
            // second counting and music stay aligned.
            SoundInkPlayer.getInstance().reStartPlay(currentPosition);
            mFaceMoveLayout.resumeGame();
            // Subtracts the layout's current play time from the point's delay; a negative result
            // makes Handler deliver the message at once. Nothing is left to produce after the last
            // point.
            if (curIndex <= mTimePointContainer.size() - 1) {
                mHandler.sendEmptyMessageDelayed(FLAG_PRODUCE_ITEM, mTimePointContainer.getTimePointAtIndex(curIndex).getMsg_delay_time() - (int) mFaceMoveLayout.getCurrentPlayTime());
            }
        } else if (mGameState == 4) {
            // isPause is false and isRunning true here, since both were just set above, so a
            // resume after game over notifies a MainActivity host and then marks the fragment
            // stopped.
            if (!isPause && isRunning && mContext instanceof MainActivity) {
                ((MainActivity) mContext).onGameFinish();
                isPause = false;
                isRunning = false;
            }
        }
    }

    /**
     * 显示游戏倒计时开始动画
     */
    private void showStartAnimation() {
        // Swaps the countdown number for the start image, pops it from scale 0 through 1.5 to 1
        // over 500 ms, and hides it 500 ms after the pop ends.
        mIvStart.setVisibility(View.VISIBLE);
        mTvCountTime.setVisibility(View.GONE);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mIvStart, "scaleX", 0f, 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mIvStart, "scaleY", 0f, 1.5f, 1f);
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIvStart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIvStart.setVisibility(View.GONE);
                    }
                }, 500);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void startPlay() {

        mGameState = 3;// 当前游戏状态 游戏进行中

        showStartAnimation();

        /** 启动定时器,开始计时 */
        timer = new Timer();
        timerTask = new GameTimerTask();
        timer.schedule(timerTask, 1000, 1000);

        /** 开始播放音乐, 出现第一个脸 */
        SoundInkPlayer.getInstance().checkPlay("play/soldier.mp3", true, false, mContext);
        // The first item waits for the current point's delay (curIndex is still 0 on a first
        // play); each produced item then schedules the next.
        mHandler.sendEmptyMessageDelayed(FLAG_PRODUCE_ITEM, mTimePointContainer.getTimePointAtIndex(curIndex).getMsg_delay_time());
    }

    /**
     * 结束游戏
     */
    public void gameOver() {
        // Shared GameConfig state is reset (round flag off, speed back to SPEED1) so the next
        // round starts from the first speed.
        mGameState = 4;// 游戏结束状态标记
        mFaceMoveLayout.release();
        GameConfig.roundRunning = false;
        GameConfig.currentGameSpeed = GameSpeed.SPEED1;
        mTimePointContainer.clear();
        mHandler.removeMessages(FLAG_PRODUCE_ITEM);
        // A null token removes every pending message and posted runnable on this handler,
        // including countdown ticks, queued seconds ticks and the delayed pause runnable.
        mHandler.removeCallbacksAndMessages(null);
        releaseTimer();
        SoundInkPlayer.getInstance().release();
        // The activity is told only while running; clearing isRunning afterwards keeps a second
        // call, such as zero lives and a final item on one answer, from notifying again. If the
        // fragment is paused, resumeGame's state-4 branch notifies instead.
        if (!isPause && isRunning && mContext instanceof MainActivity) {
            ((MainActivity) mContext).onGameFinish();
            isPause = false;
            isRunning = false;
        }
    }

    /**
     * 游戏计时定时器
     */
    class GameTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only posts a message and lets the
            // handler change state on the main thread; ticks while paused are dropped.
            if (!isPause && isRunning)
                mHandler.sendEmptyMessage(FLAG_GAME_USED_TIME);
        }
    }

    @Override
    protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container here.
        return inflater.inflate(R.layout.layout_play, null);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Enters state 2 and starts the countdown: the starting value shows now, and the first tick
     * comes after 1000 ms. The countdown sound also starts after 1000 ms unless the fragment was
     * paused by then.
     */
    public void startGame() {
        mGameState = 2;// 设置状态为开始状态
        updateCountDownTime(mTotalCountDownTime);
        mHandler.sendEmptyMessageDelayed(FLAG_COUNTDOWN_UPDATE_TIME, 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPause || !isRunning) return;
                SoundPoolHelper.playSound(GameSoundIds.timeCount, false);
            }
        }, 1000);
    }
    public void updateCountDownTime(int time) {
        // Each call pops the number in from scale 0 through 1.5 to 1 over 500 ms with an
        // overshoot.
        mTvCountTime.setText(String.valueOf(time));

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mTvCountTime, "scaleX", 0f, 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mTvCountTime, "scaleY", 0f, 1.5f, 1f);
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    private void start() {
    }



    @Override
    public void onResume() {
        super.onResume();
        // resumeGame returns at once unless pauseGame ran before, so the first onResume does
        // nothing.
        resumeGame();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseGame();
    }

    public void updateSpeed(String info) {
        // A null info leaves the label untouched; otherwise the text pops from scale 0 to 1 over
        // 500 ms, shown when the animation starts and made invisible when it ends.
        if (info != null) {
            mPlaySpeed.setText(info);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mPlaySpeed, "scaleX", 0f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mPlaySpeed, "scaleY", 0f, 1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new OvershootInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mPlaySpeed.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPlaySpeed.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.play(scaleX).with(scaleY);
            animatorSet.start();
        }
    }


    @Override
    public float[] onFetchInfo() {
        // Face data comes from the hosting MainActivity; any other host gets null.
        if (mContext instanceof MainActivity) {
            return ((MainActivity) mContext).getFaceInfo();
        }
        return null;
    }

    @Override
    public void onFetchResult(FaceGameItemView item, boolean result) {
        if (result) {
            // A running animator is cancelled and restarted, so quick successive results each show
            // the mark from its start.
            if (mRightAnimator.isRunning()) {
                mRightAnimator.cancel();
            }
            mRightAnimator.start();

            //播放音乐
            SoundPoolHelper.playSound(GameSoundIds.judgeTrue, false);
        } else {
            if (mWrongAnimator.isRunning()) {
                mWrongAnimator.cancel();
            }
            mWrongAnimator.start();

            if (mWrongBgAnimator.isRunning()) {
                mWrongBgAnimator.cancel();
            }
            mWrongBgAnimator.start();

            //播放音乐
            SoundPoolHelper.playSound(GameSoundIds.judgeFalse, false);

            // Only wrong answers cost a life; at zero the check below ends the game.
            mGameLifeBar.reduceCurrentLife();
        }
        if (mGameLifeBar.getCurrentLife() == 0) {// 如果失败则结束游戏
            gameOver();
        }
        // This can follow the zero-life gameOver on the same result; gameOver's isRunning guard
        // keeps the activity from being notified twice.
        if (item.getFaceBean().isFinalItem()) {// 收到标记 游戏结束
            gameOver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
