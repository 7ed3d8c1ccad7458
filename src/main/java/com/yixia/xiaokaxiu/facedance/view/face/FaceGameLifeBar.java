/*
 * Horizontal row of heart views, one per life. initLife builds the row, reduceCurrentLife breaks
 * one heart at a time, and getCurrentLife gives the remaining count. Each heart is inflated from
 * life_item with an 8 dp right margin. A broken heart plays its break animation and is removed 300
 * ms later.
 */
package com.yixia.xiaokaxiu.facedance.view.face;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.utils.DensityUtils;

public class FaceGameLifeBar extends LinearLayout {

    private int mTotalLife;

    private int mCurrentLife;


    public FaceGameLifeBar(Context context) {
        super(context);
        init();
    }

    public FaceGameLifeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceGameLifeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public void initLife(int life) {

        // removeAllViews lets initLife be called again for a new game. A life of 0 or less adds no
        // hearts.
        mTotalLife = life;
        mCurrentLife = mTotalLife;
        removeAllViews();
        for (int i = 0; i < mTotalLife; i++) {
            // The heart is inflated with no parent, so its layout params are set here before it is
            // added.
            ImageView lifeItem = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.life_item, null);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = DensityUtils.dip2px(getContext(), 8);
            addView(lifeItem, layoutParams);
        }

    }

    /**
     * Breaks the leftmost heart that is not breaking yet; those still breaking stay in front of it
     * until their 300 ms are over. The count drops even when no hearts are left, so it can go below
     * zero.
     */
    public void reduceCurrentLife() {
        mCurrentLife--;
        if(getChildCount()>0){
            // The index is childCount - mCurrentLife - 1. With 3 hearts and life 3, the first call
            // makes life 2 and picks index 3-2-1 = 0. A second call within 300 ms still sees 3
            // children, so life 1 gives index 1. After both are removed, a third call sees 1
            // child, so life 0 gives index 0.
            final View child = getChildAt(getChildCount() - mCurrentLife - 1);
            if(child instanceof ImageView){
                ImageView imageView =(ImageView) child;
                imageView.setImageResource(R.drawable.life_heart_break);
                ((AnimationDrawable)imageView.getDrawable()).start();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeView(child);
                    }
                },300);
            }else {
                // A child that is not an ImageView is removed at once, with no animation.
                removeView(child);
            }

        }
    }

    public int getCurrentLife() {
        return mCurrentLife;
    }
}
