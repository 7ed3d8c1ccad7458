/*
 * Keeps one static SoundPool for short game sound effects and loads fixed asset files into it,
 * storing each returned sound ID in static fields of GameSoundIds. init must run first: every
 * other method except release throws IllegalStateException until both the pool and the context are
 * set. The loads are grouped by game stage, and playSound takes one of the stored IDs. release
 * drops the pool, so the next init builds a new one.
 */
package com.yixia.xiaokaxiu.facedance.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.yixia.xiaokaxiu.facedance.config.GameSoundIds;

import java.io.IOException;

public class SoundPoolHelper {
	
	/**
	 * Null until init and again after release. IDs from a released pool are no longer valid, so
	 * the load methods must run again after a new init.
	 */
	public static SoundPool soundPool;
	/**
	 * The application context taken in init. release leaves it set.
	 */
	public static Context context;
	
	/**
	 * 用时初始化
	 */
	public static void init(Context c) {
		// Built only once; later calls just refresh the context. At most 5 streams play at the
		// same time.
		if (soundPool == null) {
			AudioAttributes.Builder builder = new AudioAttributes.Builder();
    		builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
    		builder.setUsage(AudioAttributes.USAGE_GAME);
    		builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			soundPool = new SoundPool.Builder()
											  .setMaxStreams(5)
											  .setAudioAttributes(builder.build())
											  .build();
		}
		context = c.getApplicationContext();
	}
	
	/**预加载游戏中音效*/
	public static void loadPlaySounds(SoundPool.OnLoadCompleteListener listener) {
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		// Each asset is opened, queued for loading and its descriptor closed. load returns the ID
		// at once, before the sample is ready. An IOException skips the remaining files and leaves
		// their IDs as they were.
		AssetFileDescriptor afd;
		try {
			afd = context.getAssets().openFd("play/play_faile.mp3");
			GameSoundIds.playFail = soundPool.load(afd, 1);
			afd.close();
			afd = context.getAssets().openFd("play/play_judge_false.mp3");
			GameSoundIds.judgeFalse = soundPool.load(afd, 1);
			afd.close();
			afd = context.getAssets().openFd("play/play_judge_true.mp3");
			GameSoundIds.judgeTrue = soundPool.load(afd, 1);
			afd.close();
			afd = context.getAssets().openFd("play/play_success.mp3");
			GameSoundIds.success = soundPool.load(afd, 1);
			afd.close();
			afd = context.getAssets().openFd("play/play_time_count.mp3");
			GameSoundIds.timeCount = soundPool.load(afd, 1);
			afd.close();
			// SoundPool keeps a single load listener, so this replaces any listener set by another
			// load method. It is then told of every sample in the pool as each one finishes.
			if (listener != null) {
				soundPool.setOnLoadCompleteListener(listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**预加载游戏结束音效*/
	public static void loadPlayOverSounds(SoundPool.OnLoadCompleteListener listener) {
		// Same pattern as loadPlaySounds for the two end-of-game sounds.
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		AssetFileDescriptor afd;
		try {
			afd = context.getAssets().openFd("playover/play_over_new_record.mp3");
			GameSoundIds.newRecord = soundPool.load(afd, 1);
			afd.close();
			afd = context.getAssets().openFd("playover/play_over_play_again.mp3");
			GameSoundIds.playAgain = soundPool.load(afd, 1);
			afd.close();
			if (listener != null) {
				soundPool.setOnLoadCompleteListener(listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**预加载定义阶段音效*/
	public static void loadDefineSounds(SoundPool.OnLoadCompleteListener listener) {
		// Same pattern for six sounds. Loading stops at the first file that fails to open.
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		AssetFileDescriptor afd;
		try {
			
			afd = context.getAssets().openFd("define/define_laugh.mp3");
			GameSoundIds.laugh = soundPool.load(afd, 1);
			afd.close();
			
			afd = context.getAssets().openFd("define/define_anger.mp3");
			GameSoundIds.anger = soundPool.load(afd, 1);
			afd.close();
			
			afd = context.getAssets().openFd("define/define_sad.mp3");
			GameSoundIds.sad = soundPool.load(afd, 1);
			afd.close();
			
			afd = context.getAssets().openFd("define/define_happy.mp3");
			GameSoundIds.happy = soundPool.load(afd, 1);
			afd.close();
			
			afd = context.getAssets().openFd("define/define_btn_begin.mp3");
			GameSoundIds.btnBegin = soundPool.load(afd, 1);
			afd.close();
			
			afd = context.getAssets().openFd("define/define_btn_ok.mp3");
			GameSoundIds.btnOk = soundPool.load(afd, 1);
			afd.close();
			
			if (listener != null) {
				soundPool.setOnLoadCompleteListener(listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**播放一个音效*/
	public static void playSound(int soundId, boolean repeat) {
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		// Plays at volume 1 on both sides, priority 0 and rate 1. Loop -1 repeats until stopped,
		// and 0 plays once. The returned stream ID is dropped, so here a repeating sound is halted
		// only through pauseAll or release.
		soundPool.play(soundId, 1, 1, 0, repeat ? -1 : 0, 1);
	}
	
	public static void pauseAll() {
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		// autoPause pauses every active stream; autoResume later resumes only the streams it
		// paused.
		soundPool.autoPause();
	}
	
	public static void resumeAll() {
		if (soundPool == null || context == null) {
			throw new IllegalStateException("has not init");
		}
		soundPool.autoResume();
	}
	
	/**释放soundpool*/
	public static void release() {
		// Does nothing when the pool is already released. The context is kept, so a later init
		// rebuilds the pool.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
}
