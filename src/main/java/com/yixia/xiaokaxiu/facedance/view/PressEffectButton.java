/*
 * Button that darkens its background while pressed and while disabled, by putting a black_50
 * colour filter in SRC_ATOP mode on the background drawable and clearing it again. The touch
 * handling only adds or removes the tint and then hands the event to Button, so clicks work as
 * usual.
 */
package com.yixia.xiaokaxiu.facedance.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.yixia.xiaokaxiu.facedance.R;

/**
 * @ClassName: PressEffectButton
 * @Description: 按钮按下效果
 */
public class PressEffectButton extends Button {

	public PressEffectButton(Context context) {
		super(context);
	}

	public PressEffectButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public PressEffectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PressEffectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled or non-clickable buttons get no press tint here, so a disabled button keeps the
		// tint that setEnabled gave it.
		if (isEnabled() && isClickable()) {
			Drawable drawable = getBackground();
			if (drawable != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					drawable.setColorFilter(getResources().getColor(R.color.black_50), PorterDuff.Mode.SRC_ATOP);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					drawable.clearColorFilter();
				}
				// Both UP and CANCEL clear the filter; without the CANCEL case, a touch taken away
				// from the button would leave it dark.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					drawable.clearColorFilter();
				}
			}

		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The tint is set before the enabled state changes; with a null background only the state
		// changes.
		Drawable drawable = getBackground();
		if (drawable != null) {
			if (enabled) {
				drawable.clearColorFilter();
			}else{
				drawable.setColorFilter(getResources().getColor(R.color.black_50), PorterDuff.Mode.SRC_ATOP);
			}
		}
		super.setEnabled(enabled);
	}

}
