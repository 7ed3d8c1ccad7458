/*
 * Drives the game-over screen, which shows the score and three buttons. Becoming visible plays the
 * end music, resets and stops the presenter's editing, loads the end sounds, schedules the screen
 * recording to stop 1500 ms later and starts the light animation. Becoming invisible releases the
 * edit manager, cancels authorisation and stops that animation. Button clicks and setScoreInfo are
 * the other paths between this view and PlayOverPresenter.
 */
package com.yixia.xiaokaxiu.facedance.controller;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.base.ViewController;
import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;
import com.yixia.xiaokaxiu.facedance.fresco.ImageLoader;
import com.yixia.xiaokaxiu.facedance.presenter.PlayOverPresenter;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;
import com.yixia.xiaokaxiu.facedance.stats.AnalyticsHelper;
import com.yixia.xiaokaxiu.facedance.view.PressEffectButton;

public class PlayOverViewController extends ViewController<Object, PlayOverPresenter> implements View.OnClickListener {
    public PressEffectButton mBtnSync;
    public PressEffectButton mBtnPlayAgain;
    public SimpleDraweeView mIvBlingLight;

    public TextView mTvBestRecord;
    public TextView mTvPlayTime;
    public ImageView mIvPlayTime;
    public ImageView mIvPlayoverNewRecord;
    public ImageView mIvPlayoverTitle;
    private ImageView mIvSave;
    /**
     * Kept from onViewVisible so onViewInvisible can stop it, and cleared there so the next
     * showing fetches it from the controller again.
     */
    private Animatable animatable;

    public PlayOverViewController(Context context) {
        super(context);
    }

    @Override
    protected void initData() {
        Uri uri = UriUtil.getUriForResourceId(R.drawable.animation_define_score);
        ImageLoader.setImageUri(mIvBlingLight, uri, false, true);
    }

    @Override
    protected void initEvent() {
        mBtnSync.setOnClickListener(this);
        mBtnPlayAgain.setOnClickListener(this);
        mIvSave.setOnClickListener(this);
    }

    @Override
    protected void initView(View view) {
        mIvBlingLight = (SimpleDraweeView) view.findViewById(R.id.iv_bling_light);
        mBtnSync = (PressEffectButton) view.findViewById(R.id.btn_save);
        mBtnPlayAgain = (PressEffectButton) view.findViewById(R.id.btn_play_again);
        mTvBestRecord = (TextView) view.findViewById(R.id.tv_best_record);
        mTvPlayTime = (TextView) view.findViewById(R.id.tv_play_time);
        mIvPlayTime = (ImageView) view.findViewById(R.id.iv_play_time);
        mIvPlayoverNewRecord = (ImageView) view.findViewById(R.id.iv_playover_new_record);
        mIvPlayoverTitle = (ImageView) view.findViewById(R.id.iv_playover_title);
        mIvSave = (ImageView) view.findViewById(R.id.iv_save);
    }


    @Override
    protected void onBindView(Object data) {
    }

    @Override
    protected void onDestroyView(View view) {
    }

    @Override
    public void onResume() {
        // Restarts the end music on resume only while the screen is showing.
        if (viewIsVisible()) {
            mPresenter.playOverMusic();
        }
    }

    @Override
    protected void onViewVisible() {
        mPresenter.playOverMusic();

        mPresenter.resetEditManager();

        SoundPoolHelper.loadPlayOverSounds(null);

        mPresenter.stopEdit();

        // stopScreenRecord runs 1500 ms after the screen appears, posted on mIvSave's message
        // queue, after stopEdit has already been called.
        mIvSave.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.stopScreenRecord();
            }
        }, 1500);

        animatable = (Animatable) mIvBlingLight.getController().getAnimatable();
        // A null animatable, returned while the animated image is not loaded yet, leaves the light
        // static for this showing.
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    protected void onViewInvisible() {
        mPresenter.releaseEditManager();
        mPresenter.cancelAuth();
        if (animatable != null) {
            animatable.stop();
            animatable = null;
        }
    }

    /**
     * score and bestScore are shown as given, and the new-record badge appears only when
     * isBreakScore is true.
     */
    public void setScoreInfo(String score, String bestScore, boolean isBreakScore) {
        mTvPlayTime.setText(score);
        mTvBestRecord.setText("最佳纪录 " + bestScore);
        if (isBreakScore) {
            mIvPlayoverNewRecord.setVisibility(View.VISIBLE);
        } else {
            mIvPlayoverNewRecord.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int resLayoutId() {
        return R.layout.layout_playover;
    }

    @Override
    public void onClick(View v) {
        // mBtnSync is the button bound to btn_save and goes through checkLoginAndRegister, while
        // mIvSave only unregisters the download listener.
        if (v.equals(mBtnSync)) {
            mPresenter.checkLoginAndRegister();
        } else if (v.equals(mBtnPlayAgain)) {
            SoundPoolHelper.playSound(GameSoundIds.playAgain, false);
            mPresenter.restart();
            AnalyticsHelper.onEvent(getContext(), "playagain");
        } else if (v.equals(mIvSave)) {
            mPresenter.unregisterDownloadListener();
        }
    }

    /**
     * All three clickables share one enabled state, so none of them can fire while the others are
     * disabled.
     */
    public void setBtnEnable(boolean enable) {
        mBtnSync.setEnabled(enable);
        mBtnPlayAgain.setEnabled(enable);
        mIvSave.setEnabled(enable);
    }


}
