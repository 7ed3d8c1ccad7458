/*
 * Compound view that inflates dialog_round_progress into itself. It forwards progress to the
 * RoundProgressBar and text to the tvShowText TextView found there.
 */
package com.yixia.xiaokaxiu.facedance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.R;

public class RoundNumberProgressView extends RelativeLayout {

    private RoundProgressBar mRoundProgressBar;
    private TextView mTextView;



    public RoundNumberProgressView(Context context) {
        super(context);
        init(context);
    }

    public RoundNumberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * attachToRoot true makes the inflated views children of this layout.
     */
    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.dialog_round_progress, this, true);
        mRoundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        mTextView = (TextView) findViewById(R.id.tvShowText);

    }


    public void setProgress(int progress) {
        // Progress is skipped when the layout has no roundProgressBar. setText has no such check,
        // so it needs tvShowText to be present.
        if (mRoundProgressBar != null) {
            mRoundProgressBar.setProgress(progress);
        }
    }

    public void setText(String str){
        mTextView.setText(str);
    }
}
