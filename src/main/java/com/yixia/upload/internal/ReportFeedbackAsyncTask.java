/*
 * An AsyncTask that takes File arguments and keeps a Context and a content name; its background
 * step returns null.
 */
package com.yixia.upload.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class ReportFeedbackAsyncTask extends AsyncTask<File, Void, Void> {

	private Context context;
	private String contentName;

	public ReportFeedbackAsyncTask(Context context,String contentName){
		this.context=context;
		this.contentName=contentName;
	}

	@Override
	protected Void doInBackground(File... params) {
		return null;
	}

}
