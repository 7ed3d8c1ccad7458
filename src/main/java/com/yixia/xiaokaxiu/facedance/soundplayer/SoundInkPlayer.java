/*
 * Plays one sound at a time through one shared MediaPlayer and tracks its lifecycle as a string in
 * a static PlayState, which is also the lock. Callers go through play, preparePlay,
 * playAfterPrepare or checkPlay. Each call either resumes the current player when it is paused or
 * prepared on the same file name, or releases it and builds a new one through initDataSource or
 * initDataSourceFromAsset, then prepare and start. While the state is MP_STARTED, a Handler
 * reports the position about every 50 ms. Completion and error callbacks end that reporting.
 */
package com.yixia.xiaokaxiu.facedance.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.yixia.xiaokaxiu.facedance.utils.FaceLog;

import java.io.File;
import java.io.IOException;

public class SoundInkPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final java.lang.String TAG = "SoundInkPlayer";
	/**
	 * Static, so its state string is shared across the class, and it is the monitor that every
	 * synchronized block locks. It starts as MP_NULL, which isMediaPlayerNull treats as a usable
	 * player.
	 */
	private static PlayState mAudioPlayState = new PlayState();
	/**
	 * Created eagerly. release() sets it to null, and the initDataSource methods create a new one
	 * when it is null.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Last requested name, which the resume paths compare against. release() leaves it unchanged.
	 */
	private String fileName;
	private boolean mLooping;
	private static final SoundInkPlayer mAudioPlayer = new SoundInkPlayer();
	private OnPlayCompleteListener onPlayCompleteListener;
	/**
	 * Stored by checkPlay and passed back unchanged to onPlayComplete, together with
	 * groupPosition.
	 */
	private int childPosition;
	private int groupPosition;

	private SoundInkPlayer() {

	}

	public static SoundInkPlayer getInstance() {

		return mAudioPlayer;
	}

	/**
	 * Progress loop: each message reports the current position, then queues the next message 50 ms
	 * later, but only while the state is MP_STARTED. After a pause, one more report gets through
	 * and then the loop stops. After release, the null check ends it without a report. The no-arg
	 * Handler binds to the looper of the thread that first initialises this class.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (onPlayCompleteListener != null && mMediaPlayer != null) {
				int time = mMediaPlayer.getCurrentPosition();
				onPlayCompleteListener.onPlayProgress(time);
				if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_STARTED")
				mHandler.sendEmptyMessageDelayed(0, 50);
			}
		}
	};

	/**
	 * Loads a file path, moving the state to MP_IDLE and then MP_INITIALIZED. It reuses the
	 * current player or creates one if it was released.
	 */
	private void initDataSource(String path) {
		synchronized (mAudioPlayState) {
			try {

				if (mMediaPlayer == null) {

					mMediaPlayer = new MediaPlayer();
				}
				// Set before setDataSource, so a failure there leaves MP_IDLE instead of the
				// previous state. Exceptions are only logged; play() goes on only from MP_INITIALIZED.
				mAudioPlayState.state = "MP_IDLE";
				FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
				mMediaPlayer.setDataSource(path);

				mAudioPlayState.state = "MP_INITIALIZED";
				FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (SecurityException e) {

				e.printStackTrace();
			} catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Same steps as initDataSource, but the source is an asset opened through an
	 * AssetFileDescriptor. Its offset and length limit playback to that asset's bytes.
	 */
	private void initDataSourceFromAsset(String fileName, Context context) {
		synchronized (mAudioPlayState) {
			try {

				if (mMediaPlayer == null) {

					mMediaPlayer = new MediaPlayer();
				}
				mAudioPlayState.state = "MP_IDLE";
				FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
				// openFd only works on assets stored uncompressed. For other assets it throws an
				// IOException, which is caught below and leaves the state at MP_IDLE.
				AssetFileDescriptor assetFileDescriptor = context.getApplicationContext().getAssets().openFd(fileName);
				mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				// The player keeps its own copy of the descriptor.
				assetFileDescriptor.close();

				mAudioPlayState.state = "MP_INITIALIZED";
				FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (SecurityException e) {

				e.printStackTrace();
			} catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Resumes only when paused on the same file name. A player prepared with the same file name
	 * starts from its current position. Anything else reloads the file and plays from 0.
	 */
	public void playAfterPrepare(String fileName, boolean mLooping, boolean fromFile, Context context) {
		if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PAUSED" && fileName != null && fileName.equals(this.fileName))
			reStartPlay();
		else if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PREPARED" && fileName != null && fileName.equals(this.fileName))
			start();
		else
			play(fileName, mLooping, fromFile, context);

	}

	/**
	 * Works like the overload above, but seeks to mseconds on the resume and prepared paths. The
	 * reload path ignores mseconds: paused on a.mp3 with 3000 resumes at 3 s, while a call for
	 * b.mp3 plays b.mp3 from 0.
	 */
	public void playAfterPrepare(String fileName, boolean mLooping, boolean fromFile, Context context, int mseconds) {
		if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PAUSED" && fileName != null && fileName.equals(this.fileName))
			reStartPlay(mseconds);
		else if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PREPARED" && fileName != null && fileName.equals(this.fileName))
			start(mseconds);
		else
			play(fileName, mLooping, fromFile, context);

	}

	/**
	 * Returns true when the player is null, the state is null, or the state is MP_RELEASE.
	 * MP_NULL, MP_ERROR and every other state count as usable.
	 */
	private boolean isMediaPlayerNull() {
		boolean flag = true;
		if (mMediaPlayer == null) {
			FaceLog.debug(TAG + ":error:mMediaPlayer=null");
		} else {
			if (mAudioPlayState.state != null) {
				if (mAudioPlayState.state.equals("MP_RELEASE")) {
					FaceLog.debug(TAG + ":error:mMediaPlayer aleady relase ");
				} else {
					flag = false;
				}
			}

		}

		return flag;

	}

	/**
	 * Starts playback, marks MP_STARTED and sends the first progress message at once.
	 * MediaPlayer.start throws IllegalStateException in states such as idle, so it is reached only
	 * after prepare, pause or completion, and reStartPlay catches what it throws.
	 */
	private void start() {
		mMediaPlayer.start();
		mAudioPlayState.state = "MP_STARTED";
		FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Same as start(), but seeks to mseconds first.
	 */
	private void start(int mseconds) {
		mMediaPlayer.seekTo(mseconds);
		mMediaPlayer.start();
		mAudioPlayState.state = "MP_STARTED";
		FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * On failure the state stays as it was, not MP_PREPARED. play checks the state afterwards
	 * instead of seeing the exception.
	 */
	private void prepare() {
		try {

			mMediaPlayer.prepare();
			mAudioPlayState.state = "MP_PREPARED";
			FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Always returns true, even when nothing was paused. It skips the call when the state is
	 * already MP_PAUSED. An exception from MediaPlayer.pause is caught and leaves the state
	 * unchanged. Setting MP_PAUSED also stops the progress loop at its next tick.
	 */
	public boolean pause() {
		if (!isMediaPlayerNull()) {
			synchronized (mAudioPlayState) {

				if (mAudioPlayState.state != null) {
					if (mAudioPlayState.state.equals("MP_PAUSED")) {

						FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ",already paused");
					} else {
						try {
							mMediaPlayer.pause();
							mAudioPlayState.state = "MP_PAUSED";
							FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			}
		}

		return true;

	}

	/**
	 * Returns true if playback is already running or was started here. It returns false when no
	 * file name was ever set, when the player is released, or when start() throws. Either
	 * isPlaying() or state MP_STARTED counts as already playing.
	 */
	public boolean reStartPlay() {
		boolean flag = false;
		if (fileName == null) {
			FaceLog.debug(TAG + ": Error:play source is null ");
		} else {
			if (!isMediaPlayerNull()) {

				synchronized (mAudioPlayState) {

					if (mMediaPlayer.isPlaying()) {
						flag = true;
						FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ",already playing");
					} else {
						if (mAudioPlayState.state.equals("MP_STARTED")) {
							flag = true;
							FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ",already playing");

						} else {
							try {

								start();
								flag = true;
							} catch (Exception e) {

								e.printStackTrace();
								FaceLog.debug(TAG + ":reStart Errror:" + e);
							}
						}
					}

				}

			}
		}
		return flag;

	}

	/**
	 * Same as reStartPlay(), but seeks to mseconds before starting. When playback is already
	 * running, it does not seek.
	 */
	public boolean reStartPlay(int mseconds) {
		boolean flag = false;
		if (fileName == null) {
			FaceLog.debug(TAG + ": Error:play source is null ");
		} else {
			if (!isMediaPlayerNull()) {

				synchronized (mAudioPlayState) {

					if (mMediaPlayer.isPlaying()) {
						flag = true;
						FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ",already playing");
					} else {
						if (mAudioPlayState.state.equals("MP_STARTED")) {
							flag = true;
							FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ",already playing");

						} else {
							try {

								mMediaPlayer.seekTo(mseconds);
								start();
								flag = true;
							} catch (Exception e) {

								e.printStackTrace();
								FaceLog.debug(TAG + ":reStart Errror:" + e);
							}
						}
					}

				}

			}
		}
		return flag;

	}

	public void play(String fileName, boolean mLooping, boolean fromFile, Context context) {
		play(0, fileName, mLooping, fromFile, context);

	}

	/**
	 * Always releases the previous player first, so every call builds a fresh MediaPlayer. A
	 * missing file returns right after that release, leaving nothing loaded, and a source that
	 * cannot be set or prepared returns without starting. A null fileName does nothing.
	 */
	public void play(int mseconds, String fileName, boolean mLooping, boolean fromFile, Context context) {
		if (fileName != null) {
			release();
			// Recorded before the existence check, so a missing file still becomes the name that
			// later resume checks compare against.
			this.fileName = fileName;
			this.mLooping = mLooping;
			if (fromFile) {
				File file = new File(fileName);
				if (!file.exists())
					return;
				initDataSource(fileName);
			} else
				initDataSourceFromAsset(fileName, context);
			// An init failure leaves MP_IDLE, which skips prepare. A prepare failure leaves the
			// state short of MP_PREPARED. Both cases end at the return below, with nothing
			// started.
			if (mAudioPlayState.state.equals("MP_INITIALIZED"))
				prepare();
			if (!mAudioPlayState.state.equals("MP_PREPARED"))
				return;
			// Set before start so the first pass already repeats.
			mMediaPlayer.setLooping(this.mLooping);
			start(mseconds);
			// Only non-looping plays register for completion, so onCompletion runs only for them.
			if (!this.mLooping)
				mMediaPlayer.setOnCompletionListener(this);
			// Registered on each new player, because release() discards the previous instance
			// together with its listeners.
			mMediaPlayer.setOnErrorListener(this);
		}

	}

	/**
	 * 预播放
	 * 
	 * @param fileName
	 *            文件路径
	 * @param mLooping
	 *            是否循环
	 * @param fromFile
	 *            是否为文件
	 * @param context
	 * @param onPlayCompleteListener
	 *            准备播放后的监听
	 */
	public void preparePlay(String fileName, boolean mLooping, boolean fromFile, Context context, OnPlayCompleteListener onPlayCompleteListener) {
		// Loads and prepares without starting. A later playAfterPrepare sees MP_PREPARED and only
		// calls start().
		this.onPlayCompleteListener = onPlayCompleteListener;
		{
			// Unlike play, there is no null or existence check here. A missing source fails inside
			// the init method, prepare then fails, and the state stays at MP_IDLE.
			release();
			this.fileName = fileName;
			this.mLooping = mLooping;
			if (fromFile)
				initDataSource(fileName);
			else
				initDataSourceFromAsset(fileName, context);
			prepare();
			mMediaPlayer.setLooping(this.mLooping);
			if (!this.mLooping)
				mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
		}

	}

	/**
	 * Resumes only when paused on the same name. A player prepared on the same name is reloaded,
	 * unlike in playAfterPrepare. The listener and positions stored earlier are kept.
	 */
	public void checkPlay(String fileName, boolean mLooping, boolean fromFile, Context context) {
		if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PAUSED" && fileName != null && fileName.equals(this.fileName))
			reStartPlay();
		else
			play(fileName, mLooping, fromFile, context);

	}

	/**
	 * Stores the listener and list positions before branching, so they apply to both the resume
	 * path and the reload path.
	 */
	public void checkPlay(int mseconds, String fileName, boolean mLooping, boolean fromFile, Context context, OnPlayCompleteListener onPlayCompleteListener, int groupPosition, int childPosition) {
		this.onPlayCompleteListener = onPlayCompleteListener;
		this.childPosition = childPosition;
		this.groupPosition = groupPosition;
		if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PAUSED" && fileName != null && fileName.equals(this.fileName))
			reStartPlay(mseconds);
		else
			play(mseconds, fileName, mLooping, fromFile, context);

	}

	/**
	 * Same as the overload above without a start position: resume continues from the paused point,
	 * and reload starts at 0.
	 */
	public void checkPlay(String fileName, boolean mLooping, boolean fromFile, Context context, OnPlayCompleteListener onPlayCompleteListener, int groupPosition, int childPosition) {
		this.onPlayCompleteListener = onPlayCompleteListener;
		this.childPosition = childPosition;
		this.groupPosition = groupPosition;
		if (mAudioPlayState.state != null && mAudioPlayState.state == "MP_PAUSED" && fileName != null && fileName.equals(this.fileName))
			reStartPlay();
		else
			play(fileName, mLooping, fromFile, context);

	}

	/**
	 * Calls reset before release. Afterwards isMediaPlayerNull is true, isPlaying returns false
	 * and getCurrentPosition returns 0. fileName, the listener, the positions and queued progress
	 * messages are left in place.
	 */
	public void release() {

		synchronized (mAudioPlayState) {

			if (mMediaPlayer == null) {
				FaceLog.debug(TAG + ":mMediaPlayer aleady release");
			} else {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mLooping = false;
				mAudioPlayState.state = "MP_RELEASE";
				FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
			}
		}

	}

	/**
	 * The listener runs before the state changes, so inside it the state still reads its prior
	 * value. It receives the positions last stored by checkPlay.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!mLooping) {
			if (onPlayCompleteListener != null) {

				onPlayCompleteListener.onPlayComplete(groupPosition, childPosition);
			}

			mHandler.removeCallbacksAndMessages(null);
			mAudioPlayState.state = "MP_COMPLETED";

			FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state);
		}
	}

	/**
	 * Returning false lets MediaPlayer go on to call onCompletion. For a non-looping play, that
	 * reports completion and overwrites MP_ERROR with MP_COMPLETED.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mAudioPlayState.state = "MP_ERROR";
		FaceLog.debug(TAG + ":mAudioPlayState:" + mAudioPlayState.state + ":" + what);
		if (mp != null)
			mp.seekTo(0);
		mHandler.removeCallbacksAndMessages(null);
		return false;
	}

	/**
	 * Progress values come from MediaPlayer.getCurrentPosition, in milliseconds, about every 50 ms
	 * while started.
	 */
	public interface OnPlayCompleteListener {
		/**
		 * 播放完成时调用
		 */
		void onPlayComplete(int groupPosition, int childPosition);

		/**
		 * 播放中定期回调当前播放位置
		 */
		void onPlayProgress(int progress);
	}

	/**
	 * 清除监听
	 */
	public void removeCompleteListener() {
		// The progress loop needs a non-null listener to reschedule, so clearing the listener and
		// the queue ends it.
		onPlayCompleteListener = null;
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	public boolean isPlaying() {

		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {

		// Returns 0 after release instead of reading a null player.
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}
}
