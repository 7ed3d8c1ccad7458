/*
 * Modal dialog that shows encode progress through a RoundNumberProgressView inflated in onCreate.
 * The progress view exists only after Dialog has run onCreate, so setMsg and setProgress called
 * earlier change nothing. The setters return the dialog for chaining. By default the dialog cannot
 * be cancelled with the back key or by a touch outside it.
 */
package com.yixia.xiaokaxiu.facedance.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.yixia.xiaokaxiu.facedance.R;

/**
 * @ClassName: RecordEncodeProgressDialog
 * @Description: Encode的时候的进度条
 */
public class RecordEncodeProgressDialog extends Dialog {

	private Context mContext;
	private RecordEncodeProgressDialog progressDialog;
	private RoundNumberProgressView mRoundProgressView;

	public RecordEncodeProgressDialog(Context context) {
		// Uses the EncodeProgressDialog style when no theme is given.
		super(context, R.style.EncodeProgressDialog);
		this.mContext = context;
	}

	public RecordEncodeProgressDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated from the stored context with no parent, and it becomes the whole
		// content view.
		View view = ((LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_record_encode, null);
		setContentView(view);

		mRoundProgressView = (RoundNumberProgressView) findViewById(R.id.roundProgressBarView);
		mRoundProgressView.setProgress(0);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1.0f;
		// A dimAmount of 0 leaves the screen behind the dialog undimmed, and an alpha of 1 keeps
		// the dialog fully opaque.
		lp.dimAmount = 0f;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

	}

	public RecordEncodeProgressDialog setMsg(String msg) {

		if (mRoundProgressView != null && !TextUtils.isEmpty(msg)) {
			mRoundProgressView.setText(msg);
		}
		return this;

	}

	public RecordEncodeProgressDialog setProgress(Activity activity, String msg, int progressValue) {

		// Negative values are clamped to 0, and no upper bound is applied here.
		if (progressValue < 0) {
			progressValue = 0;
		}
		if (mRoundProgressView != null) {
			// A null or empty msg keeps the text that is already shown.
			if (!TextUtils.isEmpty(msg)) {
				mRoundProgressView.setText(msg);
			}
			mRoundProgressView.setProgress(progressValue);
		}
		return this;

	}

	/**
	 * Sets back-key cancel and outside-touch cancel to the same flag. onCreate sets both to false,
	 * so a call made before the dialog is first created is overwritten.
	 */
	public RecordEncodeProgressDialog setProgressCancelable(boolean flag) {

		setCancelable(flag);
		setCanceledOnTouchOutside(flag);
		return this;

	}
}
