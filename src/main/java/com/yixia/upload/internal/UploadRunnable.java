/*
 * Uploads one video and its cover image for an UploadTask on its own thread, keeping progress in
 * the UploaderProvider table in the row whose _data column matches the task, so an interrupted
 * upload can resume from the saved statuses, keys and part counts. run calls uploadFile, which
 * checks both files, reads the saved row, gets or restores an upload id and picks a client from
 * the task's platform flags. Qiniu tasks send the cover and then the video through the Qiniu SDK,
 * waiting in loops on volatile flags that the SDK completion handlers set and retrying token
 * refreshes and qiniu_callback posts; other tasks send the cover as part 0 and the video in
 * chunks, then finish with mergeUploader. Most network steps retry by calling themselves with a
 * doubled sleep while the network is up and the thread is not interrupted, bounded by
 * checkRequestTimeout's 60-second window since the last success. Results go out through the task's
 * progress and upload listeners and a log file.
 */
package com.yixia.upload.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yixia.upload.UploadConfig;
import com.yixia.upload.UploadLogger;
import com.yixia.upload.model.BaseUploadResult;
import com.yixia.upload.model.EtagUploadResult;
import com.yixia.upload.model.ImageUploadResult;
import com.yixia.upload.model.ResumeUploadResult;
import com.yixia.upload.model.ScidUploadResult;
import com.yixia.upload.model.UploadIdResult;
import com.yixia.upload.model.UploadOptions;
import com.yixia.upload.model.UploadTask;
import com.yixia.upload.client.QiniuUploadClient;
import com.yixia.upload.client.SinaS3Client;
import com.yixia.upload.client.YixiaS3Client;
import com.yixia.upload.provider.UploaderProvider;
import com.yixia.upload.service.UploaderService;
import com.yixia.upload.util.FileUtil;
import com.yixia.upload.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRunnable extends Thread {

	/**
	 * Start of the current timeout window for checkRequestTimeout; uploadFile sets it just before
	 * the first request, and each successful request moves it forward to the time of that check.
	 */
	private long startTime;
	private Context context;
	/**
	 * Digest of the whole source file, computed once when the runnable is built and sent both when
	 * asking for an upload id and with every video chunk.
	 */
	private final String fileMd5;
	private UploadLogger logger;
	/**
	 * Shared mutable state for the whole run: platform, bucket, remote key, upload token, chunk
	 * size and part number are written back into it as the server answers, and both listeners are
	 * read from it.
	 */
	private final UploadTask task;
	/**
	 * Selection argument for every "_data=?" update, built from the constructor's filename; the
	 * read in uploadFile matches task.getFilePath() instead, so both must name the same row for
	 * reads and writes to meet.
	 */
	private String[] dataSelectionArgs;
	private ContentResolver resolver;
	/**
	 * Image URL reported with INF_COMPLETE and stored in upload_thumb; it is filled from the merge
	 * result on the chunked path or from the "img" field of the Qiniu video response, and is
	 * otherwise still null.
	 */
	private String thumbUrl;
	/** 是否需要断点续传 */
	private boolean resumeFlag;
	// 数据库中记录的图片上传状态
	private int imageUploadStatus = 0;
	// 数据库中记录的视频上传状态
	private int videoUploadStatus = 0;

	/**
	 * resume is kept in resumeFlag; the log file is named here but opened and closed in run, so
	 * logging through logger belongs between those two calls.
	 */
	public UploadRunnable(UploadTask task, Context context,
			ContentResolver resolver, String filename, boolean resume) {
		this.task = task;
		this.context = context;
		this.fileMd5 = FileUtil.getFileMd5(task.getFilePath());
		this.logger = new UploadLogger("log_upload.log");
		this.resolver = resolver;
		this.dataSelectionArgs = new String[] { filename };
		resumeFlag = resume;
	}

	/**
	 * Upload client, created lazily: SinaS3Client when task.isWeibo(), QiniuUploadClient when
	 * task.isQiniu(), else YixiaS3Client; once set it is reused for every later step, and run
	 * calls onIdle on it when the upload ends.
	 */
	private YixiaS3Client client;

	@Override
	public void run() {
		// The log must be opened before uploadFile runs because every step writes to it; it is
		// closed only after the client goes idle.
		logger.open();

		// Any false result, whether from a missing file, a timeout, an interruption or a refused
		// request, leaves the row in STATUS_ERROR with upload_first set to 1, so the next run
		// reads a non-zero first-upload flag and the Qiniu branch of uploadFile reuses the stored
		// keys instead of requesting a new upload id.
		if (!uploadFile()) {
			// 更新数据库upload_first状态
			ContentValues values1 = new ContentValues();
			values1.put("status", UploaderProvider.STATUS_ERROR);
			values1.put("upload_first", 1);
			if (resolver != null) {
				resolver.update(UploaderProvider.CONTENT_URI, values1,
						"_data=?",
						dataSelectionArgs);
			}
			if (logger != null) {
				logger.logMessage(String
						.format("-----------------------upload faild !!! try faild !!! need reUpload !!! current PartNumber:%d scid:%s",
								task.getPartNumber(), task.getRemoteKey()));
			}
			Logger.log("[miaopai]UploadRunnable",
					"run... uploadPartsInSeries faild!!   isInterrupted:"
							+ Thread.currentThread().isInterrupted());
			// Failure is reported as ERR_IO_EXCEP whatever the cause; a timeout has already sent
			// ERR_TIME_OUT from checkRequestTimeout, so listeners can see both.
			notifyProgress(UploaderService.ERR_IO_EXCEP, 0L);
		}

		// client is still null when uploadFile fails before a client is chosen, for example when
		// the cover file is missing.
		if (client != null) {
			client.onIdle();
		}

		logger.close();
	}

	private UploadIdResult requestUploadId(long time) {
		// Requests a fresh upload id; time is the backoff base, and each retry sleeps time*2 and
		// passes time*2 on, so a call with 3000 sleeps 6, 12, 24 and 48 seconds on successive
		// retries. The chain ends with null when checkRequestTimeout sees more than 60 seconds
		// since the last success (after those four sleeps, 90 s in total, at the latest), when the
		// thread is interrupted, or when the network is down.
		try {
			UploadIdResult uploadId = YixiaS3Client.createUploadId(task,
					fileMd5);
			// The timeout check runs before the null test, so an empty answer still counts against
			// the window, while a successful one restarts it.
			if (checkRequestTimeout("tryGetUploadId", uploadId)) {
				return null;
			}
			if (uploadId != null) {
				if (logger != null) {
					logger.logMessage(uploadId.buildLogEntry());
				}
				Logger.log("[UploadRunnable]", "tryGetUploadId... == ok ? "
						+ uploadId.isSuccess());
				// On success the task takes the platform, server, scid, upload id and chunk size
				// so the client and later steps use them; a client is chosen here only if none
				// exists yet.
				if (uploadId.isSuccess()) {
					task.setPlatform(uploadId.baseStorage);
					task.setBucket(uploadId.server);
					task.setRemoteKey(uploadId.scid);
					task.setUploadToken(uploadId.uploadId);
					task.setChunkSize(uploadId.getChunkSize());
					if (client == null) {
						if (task.isWeibo()) {
							client = new SinaS3Client();
						}else if(task.isQiniu()){
							client = new QiniuUploadClient();
						}
						else {
							client = new YixiaS3Client();
						}
					}
					// INF_STARTING carries the task itself, already filled with the new remote key
					// and token.
					notifyProgressWithData(UploaderService.INF_STARTING, 0, task);
					ContentValues values = new ContentValues();
					values.put("upload_part_size",
							uploadId.getChunkSize());
					values.put("upload_id",
							uploadId.uploadId);
					values.put("upload_scid",
							uploadId.scid);
					values.put("upload_server",
							uploadId.server);
					values.put("upload_base_storage",
							uploadId.baseStorage);
					values.put("status", UploaderProvider.STATUS_ING);
					//需要把qiniu四个值存入数据库
					if(uploadId.imageKey!=null && !uploadId.imageKey.equals("")){
						values.put("imagekey", uploadId.imageKey);
						values.put("mediakey", uploadId.mediaKey);
						values.put("imagetoken", uploadId.imageToken);
						values.put("mediatoken", uploadId.mediaToken);
					}
					if (resolver != null) {
						int i = resolver.update(UploaderProvider.CONTENT_URI,
								values, "_data=?", dataSelectionArgs);
						if (logger != null) {
							logger.logMessage("插入数据库返回值i="+i);
						}
						// The id is returned only after the row is updated; with no resolver a
						// successful answer still falls through to null and uploadFile fails.
						return uploadId;
					}
				} else if (uploadId.isRetryable()) {
					if (Thread.currentThread().isInterrupted()) {

					} else if (context != null
							&& UploaderService.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return requestUploadId(time * 2);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				if (logger != null) {
					logger.logMessage(String.format(
							"method=tryGetUploadId&errorMessage=%s",
							e.getMessage()));
				}
				e.printStackTrace();
			}
			if (checkRequestTimeout("tryGetUploadId", null)) {
				return null;
			}
			// Exceptions are retried like retryable answers, with the same doubling sleep and the
			// same timeout, interruption and network checks.
			if (Thread.currentThread().isInterrupted()) {
			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return requestUploadId(time * 2);
			}
		}
		return null;
	}
	
	//尝试刷新token
	private UploadIdResult refreshQiniuToken(final String scid, long time){
		// Fetches new Qiniu keys and tokens for an existing scid after a 401. Unlike
		// requestUploadId, success is a raw status of 200 and any other status returns null at
		// once; only exceptions retry with the doubling sleep. Callers test imageKey on the
		// result, since a 200 answer with a null imageKey gives no usable token.
		try {
			UploadIdResult uploadId = YixiaS3Client.refreshToken(scid);
			if(logger!=null){
				logger.logMessage("tryRefreshQiniuUploadToken 刷新token.scid=  "+scid);
			}
			// Timeouts here are logged under the tryGetUploadId name as well.
			if (checkRequestTimeout("tryGetUploadId", uploadId)) {
				if(logger!=null){
					logger.logMessage("tryRefreshQiniuUploadToken 刷新token 超时");
				}
				return null;
			}
			if (uploadId != null) {
				if (logger != null) {
					logger.logMessage(uploadId.buildLogEntry());
				}
				Logger.log("[UploadRunnable]", "tryGetUploadId... == ok ? "
						+ uploadId.isSuccess());
				if(uploadId.status==200){
					task.setBucket(uploadId.server);
					task.setRemoteKey(uploadId.scid);
					if (client == null) {
						client = new QiniuUploadClient();
					}
					if(logger!=null){
						if(uploadId.imageKey==null){
							logger.logMessage("tryRefreshQiniuUploadToken 刷新token 成功但是uploadId.imageKey==null(刷新token失败) ");
						}else{
							logger.logMessage("tryRefreshQiniuUploadToken 刷新token 成功但是uploadId.imageKey="+uploadId.imageKey+",mediaKey="+uploadId.mediaKey);
						}
					}
					notifyProgressWithData(UploaderService.INF_STARTING, 0, task);
					ContentValues values = new ContentValues();
					// Only a non-empty scid and server overwrite the stored ones, while the
					// platform column is forced to "qiniu" because only the Qiniu upload steps
					// call this method.
					if(uploadId.scid != null && !uploadId.scid.equals("")){
						values.put("upload_scid",uploadId.scid);
					}
					if(uploadId.server != null && !uploadId.server.equals("")){
						values.put("upload_server",uploadId.server);
					}
					values.put("upload_base_storage",
							"qiniu");
					values.put("status", UploaderProvider.STATUS_ING);
					if(uploadId.imageKey != null && !uploadId.imageKey.equals("")){
						values.put("imagekey", uploadId.imageKey);
						values.put("mediakey", uploadId.mediaKey);
						values.put("imagetoken", uploadId.imageToken);
						values.put("mediatoken", uploadId.mediaToken);
					}
					// As in requestUploadId, a missing resolver turns a successful refresh into
					// null.
					if (resolver != null) {
						resolver.update(UploaderProvider.CONTENT_URI,values, "_data=?", dataSelectionArgs);
						return uploadId;
					}else{
						if(logger!=null){
							logger.logMessage("tryRefreshQiniuUploadToken 刷新token 数据库操作异常");
						}
					}
				}else{
					if(logger!=null){
						logger.logMessage("tryRefreshQiniuUploadToken 刷新token失败,status="+uploadId.status);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				if (logger != null) {
					logger.logMessage(String.format(
							"method=tryGetUploadId&errorMessage=%s",
							e.getMessage()));
				}
				e.printStackTrace();
			}
			if (checkRequestTimeout("tryGetUploadId", null)) {
				if(logger!=null){
					logger.logMessage("tryRefreshQiniuUploadToken 刷新token 超时");
				}
				return null;
			}
			if (Thread.currentThread().isInterrupted()) {
			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return refreshQiniuToken(scid,time * 2);
			}
		}
		return null;
	}

	/**
	 * Latest upload id result, shared by the Qiniu steps: requestUploadId sets it, uploadFile
	 * rebuilds it from stored columns on a resumed run, and token refreshes in uploadImage and
	 * uploadVideo overwrite it; the Qiniu branch reads the scid, keys and tokens from it.
	 */
	private UploadIdResult uploadId;

	private boolean uploadFile() {

		// Returns true only when the row is already done, or when the chosen path finishes and a
		// resolver exists to record STATUS_DONE; each failing step returns false and leaves the
		// error handling to run. The cover and the source file must both exist before any request,
		// and each missing file logs its own error code.
		File coverFile = new File(task.getCoverPath());
		if (!coverFile.exists()) {// 缩略图
			if (logger != null) {
				logger.logMessage(String.format("errorCode=%d",
						11105));
			}
			return false;
		}

		File sourceFile = new File(task.getFilePath());
		if (!sourceFile.exists()) {// 源文件
			if (logger != null) {
				logger.logMessage(String.format("errorCode=%d",
						11106));
			}
			return false;
		}
		// An interrupt that arrives before any request stops the upload here.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}

		// 查询本地数据库记录是否已经上传完毕
		boolean hasUploadComplate = false;
		if (resumeFlag) {

		}
		// The saved row drives a resumed run: it supplies the first-upload flag, the per-file
		// statuses, the platform and the Qiniu keys and tokens.
		if (resolver != null && !hasUploadComplate) {
			String columns[] = new String[] { "status",
					"upload_first",// 是否是首次上传
					"image_upload_status",// 图片上传状态
					"video_upload_status",// 视频上传状态
					"upload_base_storage",// 平台
					"imagekey",// 图片key
					"mediakey",// 视频key
					"imagetoken",// 图片token
					"mediatoken",// 视频token
					"upload_scid",// scid
			};
			Cursor cursor = resolver.query(UploaderProvider.CONTENT_URI,
					columns, "_data=?",
					new String[] { task.getFilePath() }, null);
			// Cursor indexes follow the columns array, so adding or reordering a column means
			// changing these reads too; when no row matches, none of this state is set and
			// uploadId keeps its previous value.
			if (cursor.moveToFirst()) {
				task.setFirstUpload(cursor.getInt(1));// 首次上传标记
				imageUploadStatus = cursor.getInt(2);// 图片上传状态
				videoUploadStatus = cursor.getInt(3);// 视频上传状态
				task.setPlatform(cursor.getString(4));// 平台
				String imageKey = cursor.getString(5);// 图片key
				String mediaKey = cursor.getString(6);// 视频key
				String imageToken = cursor.getString(7);// 图片token
				String mediaToken = cursor.getString(8);// 视频token
				String scid = cursor.getString(9);// scid
				if(logger!=null){
					logger.logMessage("不是第一次上传,查询数据库scid="+scid+",imagekey="+imageKey+",videokey="+mediaKey);
				}
				// The stored scid, keys and tokens are wrapped in an UploadIdResult so the Qiniu
				// branch can use them like a fresh answer; the task's remote key is filled from it
				// only when empty.
				uploadId = new UploadIdResult();
				uploadId.scid = scid;
				if(task.getRemoteKey()==null||task.getRemoteKey().equals("")){
					task.setRemoteKey(scid);
				}
				uploadId.imageKey = imageKey;
				uploadId.imageToken = imageToken;
				uploadId.mediaKey = mediaKey;
				uploadId.mediaToken = mediaToken;
				// A row already at STATUS_DONE ends the run as a success with no network call and
				// no listener event.
				if (cursor.getInt(0) == UploaderProvider.STATUS_DONE) {
					hasUploadComplate = true;
				}
			}
			cursor.close();
			if (hasUploadComplate) {
				if (UploadConfig.isLogEnabled()) {
					Logger.log("[miaopai]UploadRunnable",
							"hasUploadComplate... true!!");
				}
				return true;
			}
		}
		// The 60-second window starts here, just before the first request.
		startTime = System.currentTimeMillis();
		// An empty upload token means this task has no id yet; with a token the id step is skipped
		// and only a client is picked.
		if (TextUtils.isEmpty(task.getUploadToken())) {

			if (task.isQiniu()) {
				// Four Qiniu cases: a first upload requests a new id; a resumed upload whose cover
				// and video both reached storage only needs the qiniu_callback confirm; one with a
				// stored image key keeps its scid and asks for a new token; otherwise a new id is
				// requested.
				if (task.getFirstUpload() == 0) {// 第一次上传
					if(logger!=null){
						logger.logMessage("第一次要去获取上传token");
					}
					uploadId = requestUploadId(3000L);
				} else if (imageUploadStatus == 200 && videoUploadStatus == 200 ) {
					if(logger!=null){
						logger.logMessage("不是第一次上传,但是上传成功了,需要qiniu_callback");
					}
					client = new QiniuUploadClient();
					// After a successful confirm the task is recorded as done and nothing is uploaded
					// again.
					if(!confirmQiniuCallback(task.getRemoteKey())){

						if(logger!=null){
							logger.logMessage("图片和视频已经上传成功,但是qiniu_callback失败");
						}
						return false;
					}

					// 告诉任务完成了上传
					ContentValues values1 = new ContentValues();
					values1.put("status", UploaderProvider.STATUS_DONE);
					values1.put("upload_thumb", thumbUrl);
					if (resolver != null) {
						resolver.update(UploaderProvider.CONTENT_URI,values1, "_data=?", dataSelectionArgs);
					}
					notifyProgressWithData(UploaderService.INF_COMPLETE, 0L, thumbUrl);
					// As on the main path, success also depends on a resolver being present.
					return resolver != null;
				}else if(uploadId.imageKey!= null&& !uploadId.imageKey.equals("")){
					if(logger!=null){
						logger.logMessage("不是第一次上传,但是上传没成功成功了,需要刷新token  putObjectRequest.getScid()="+task.getRemoteKey());
					}
					client = new QiniuUploadClient();
					try {
						// The refreshed result replaces uploadId directly, without the row update
						// and retries of refreshQiniuToken; if the call throws, the keys restored
						// from the row stay in uploadId.
						uploadId = YixiaS3Client.refreshToken(task.getRemoteKey());
					} catch (Exception e) {
					}
				}else{
					if(logger!=null){
						logger.logMessage("不是第一次上传,但是上传没成功成功了并且本地存储token为空,直接重新获取token");
					}
					client = new QiniuUploadClient();
					try {
						uploadId = requestUploadId(3000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				uploadId = requestUploadId(3000L);
			}
			// A missing upload id, from any branch, ends the upload as a failure.
			if (uploadId == null) {
				return false;
			}
		} else {
			// With a token already in the task no id is requested, so the client comes straight
			// from the platform flags.
			if (client == null) {
				if (task.isWeibo()) {
					client = new SinaS3Client();
				} else if (task.isQiniu()) {
					client = new QiniuUploadClient();
				} else {
					client = new YixiaS3Client();
				}
			}
		}
		if (client == null) {
			Logger.log("[miaopai]UploadRunnable", "s3 == null!!!");
			if(logger!=null){
				logger.logMessage("s3 == null!!!");
			}
			return false;
		}
		// The listener is set before init, and init runs before either upload path starts.
		client.setListener(task.getUploadListener());
		client.init();
		if(task.isQiniu()) {
			Logger.log("MM","使用七牛上传");
			if(logger!=null){
				logger.logMessage("使用七牛上传");
			}
		// The Qiniu path needs uploadId for its scid, keys and tokens, so a missing one fails
		// here.
		if(uploadId == null){
			Logger.log("[miaopai]UploadRunnable", "qiniu uploadId == null!!!");
			return false;
		}
		if (!uploadVideo(uploadId.scid, uploadId.imageKey,uploadId.imageToken,uploadId.mediaKey,uploadId.mediaToken)){
			return false;
		}
		
		}else{//微博或者其他上传方式
			Logger.log("MM","使用s3上传");
			if(logger!=null){
				logger.logMessage("使用s3上传");
			}
			// beginUpload is called once, before the part loop.
			client.beginUpload(task);
			if (UploadConfig.isLogEnabled()) {
				Logger.log("[miaopai]UploadRunnable", "tryGetUploadId success!"
						+ " partNumber:" + task.getPartNumber() + " partSize:"
						+ task.getChunkSize());
			}
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// Parts use the chunk size held by the task, which requestUploadId sets from the
			// server's answer.
			if (!uploadAllParts(task.getChunkSize(), 3000L)) {
				return false;
			}
			if (UploadConfig.isLogEnabled()) {
				Logger.log("[miaopai]UploadRunnable",
						"tryUploadPartAll success!");
			}
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// Finishing through mergeUploader is the last network step; only a successful result
			// supplies thumbUrl.
			ImageUploadResult uploader = mergeUploader(3000L);
			if (uploader != null && uploader.isSuccess()) {
				if (UploadConfig.isLogEnabled()) {
					Logger.log("[miaopai]UploadRunnable",
							"tryMergeUploader success!" + " img:"
									+ uploader.imageUrl + " scid:"
									+ uploader.scid);
				}
				thumbUrl = uploader.imageUrl;
			} else {
				// When the merge fails with the network up, listeners get INF_REUPLOAD and the
				// row's upload_number goes back to 0 with STATUS_ERROR; when interrupted or
				// offline the row is left for run to mark.
				if (Thread.currentThread().isInterrupted()) {

				} else if (context != null
						&& UploaderService.isNetworkAvailable(context)) {
					notifyProgressWithData(UploaderService.INF_REUPLOAD, 0L, null);
					ContentValues values1 = new ContentValues();
					values1.put("upload_number", 0);
					values1.put("status", UploaderProvider.STATUS_ERROR);
					if (resolver == null) {
						return false;
					}
					resolver.update(UploaderProvider.CONTENT_URI, values1,
							"_data=?",
							dataSelectionArgs);
				}
				return false;
			}
		}
		
		// Both paths end here: the row is marked STATUS_DONE with the thumbnail URL, and listeners
		// get INF_COMPLETE carrying it.
		ContentValues values1 = new ContentValues();
		values1.put("status", UploaderProvider.STATUS_DONE);
		values1.put("upload_thumb", thumbUrl);
		if (resolver != null) {
			resolver.update(UploaderProvider.CONTENT_URI, values1,
					"_data=?",
					dataSelectionArgs);
		}
		notifyProgressWithData(UploaderService.INF_COMPLETE, 0L, thumbUrl);
		return resolver != null;
	}
	
	public static ScidUploadResult removeUploader(long time, Context context,
			String scid, int uploadTime, long uploadSize, long fileSize) {
		// Static helper that asks the server to delete the upload for scid, sending the upload
		// time and the uploaded and total sizes. It does not use checkRequestTimeout, so retries
		// with the doubling sleep stop only when an answer is a success or not retryable, the
		// thread is interrupted or the network is down. Each log entry opens and closes its own
		// UploadLogger, since no instance logger exists here.
		try {
			ScidUploadResult scidUpload = YixiaS3Client.deleteUpload(scid, uploadTime,
					uploadSize, fileSize);
			if (scidUpload != null) {
				UploadLogger logger = new UploadLogger("log_upload.log");
				logger.open();
				logger.logMessage(scidUpload.buildLogEntry());
				logger.close();
				if (scidUpload.isSuccess()) {
					return scidUpload;
				} else if (scidUpload.isRetryable()) {
					if (Thread.currentThread().isInterrupted()) {
					} else if (context != null
							&& UploaderService.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return removeUploader(time * 2, context,
								scid, uploadTime, uploadSize, fileSize);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				UploadLogger logger = new UploadLogger("log_upload.log");
				logger.open();
				logger.logMessage(String
						.format("method=tryRemoveUploader&errorMessage=%s&scid=%s&upload_time=%d",
								e.getMessage(), scid, uploadTime));
				logger.close();
				e.printStackTrace();
			}
			if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				if (Thread.currentThread().isInterrupted()) {
				} else {
					SystemClock.sleep(time * 2);
					return removeUploader(time * 2, context, scid,
							uploadTime, uploadSize, fileSize);
				}
			}
		}
		return null;
	}
	
	private void markUploadFailed() {
		// Writes the same error columns as run plus INF_REUPLOAD; uploadImage calls it when a
		// token refresh fails or its retries run out, and run writes the error columns again once
		// uploadFile returns false.
		ContentValues values1 = new ContentValues();
		values1.put("status", UploaderProvider.STATUS_ERROR);
		values1.put("upload_first", 1);
		if (resolver != null) {
			resolver.update(UploaderProvider.CONTENT_URI, values1,
					"_data=?",
					dataSelectionArgs);
		}
		notifyProgressWithData(UploaderService.INF_REUPLOAD, 0L, null);
	}

	/**
	 * notify progress update
	 * 
	 * @param what
	 *            message type
	 * @param progress
	 *            current progress
	 */
	private void notifyProgress(int what, long progress) {
		// Progress events go to the task's progress listener, separate from the upload listener
		// used by notifyProgressWithData; nothing is sent when either is absent.
		if (task != null && task.getProgressListener() != null) {
			task.getProgressListener().onProgress(what, progress);
		}
	}

	private void notifyProgressWithData(int what, long total, Object result) {
		// Status events go to the upload listener's onStatus, where result may be the task, the
		// thumbnail URL or null depending on what.
		if (task != null && task.getUploadListener() != null) {
			task.getUploadListener().onStatus(what, total, result);
		}
	}

	/**
	 * Count of qiniu_callback retries made from the uploadVideo loop; the loop allows three, and
	 * sendQiniuCallback resets it to 0 on a status 200 answer or an HTTP failure.
	 */
	private int callbackRetryCount = 0;

	/**
	 * Posts qiniu_callback and reports only through the video flags. Status 200 marks success,
	 * 26910 and 26904 ask for another retry, and other codes, HTTP errors, bad JSON and exceptions
	 * end the wait as failed.
	 */
	private void sendQiniuCallback(String scid) {
		// The form matches confirmQiniuCallback's, including the backup access token; the outcome
		// is written to videoUploaded, videoFinished and videoCallbackFailed for the loop in
		// uploadVideo to read.
		final HttpPost request = new HttpPost("https://api.upload.example/open/video/qiniu_callback.json");
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("scid", scid));
		nameValuePairs.add(new BasicNameValuePair("vesion",UploadConfig.getCachedVersionName()));
		nameValuePairs.add(new BasicNameValuePair("firstUpload", String.valueOf(task.getFirstUpload())));
		nameValuePairs.add(new BasicNameValuePair("channel", UploadConfig.getAppKey()));
		nameValuePairs.add(new BasicNameValuePair("os", YixiaS3Client.getOs()));
		nameValuePairs.add(new BasicNameValuePair("token", UploadConfig.getBackupAccessToken()));
		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			request.setEntity(entity);
			final HttpResponse response = new DefaultHttpClient()
					.execute(request);
			//标识是否成功
			if (response.getStatusLine().getStatusCode() == 200) {
				final String result = EntityUtils.toString(response
						.getEntity());
				SimpleDateFormat sf = new SimpleDateFormat(
						"yyyy-MM-dd-HH:mm:ss");
				sf.format(new Date());
				JSONObject jo;
				int code;
				int err_code;
				try {
					jo = new JSONObject(result);
					code = 0;
					err_code = 0;
					// A missing status or error_code reads as 0, which matches neither success nor
					// the retry codes and so ends as a failure.
					if (!jo.isNull("status")) {
						code = jo.getInt("status");
					}
					if (!jo.isNull("error_code")) {
						err_code = jo.getInt("error_code");
					}
					if(logger!=null){
						logger.logMessage("[UploadRunnable] qiniu_callback.json onSuccess.code="+code+",err_code="+err_code);
					}
					if (code == 200) {
						// retry success
						callbackRetryCount = 0;
						// 上传成功
						videoUploaded = true;
						videoFinished = true;

					} else if (err_code == 26910 || err_code == 26904) {
						videoUploaded = false;
						videoFinished = false;
						videoCallbackFailed = true;

					} else {// 其他异常
						if(logger!=null){
							logger.logMessage("[UploadRunnable] 579调用 onSuccess...code="+code);
						}
						videoUploaded = false;
						videoFinished = true;
					}
				} catch (JSONException e) {
					// 上传失败
					videoUploaded = false;
					videoFinished = true;
					e.printStackTrace();
				}
			} else {// 调用失败
				if(logger!=null){
					logger.logMessage("[UploadRunnable] 579调用 onFailure...");
				}
				// callback没调用成功,直接退出,不重复调用
				// 上传失败
				videoUploaded = false;
				callbackRetryCount = 0;
				videoFinished = true;
			}

		} catch (Exception e1) {
			// 上传失败
			videoUploaded = false;
			videoFinished = true;
			e1.printStackTrace();
		}
	}

	/**
	 * 七牛上传视频
	 */
	private boolean uploadVideo(final String scid, String imagekey,String imageToken,String mediaKey,String mediaToken) {

		// 图片上传,上传过就不用再次上传
		boolean imageBool = false; // false本次上传图片失败
		// The cover is sent first, and only when the stored image_upload_status is not 200, so a
		// resumed run whose cover already arrived sends just the video.
		if (imageUploadStatus != 200) {
			imageBool = uploadImage( scid, imagekey, imageToken);
		}else{
			if (logger != null) {
				logger.logMessage("图片上次就上传成功 ,这次不用再次上传");
			}
			imageBool = true;
		}
		// 第二步上传视频
		if (imageBool) { // 图片上传成功
			if (logger != null) {
				logger.logMessage("图片上传成功 ");
			}
			Logger.log("[miaopai]UploadRunnable","图片上传成功");
			if (logger != null) {
				logger.logMessage("qiniu upload video token ="+(mediaToken == null ? "null" : "***"));
			}
			HashMap<String, String> params = new HashMap<String, String>();
			// 作为参数传入到七牛服务器，用于视频转码和图片合并
			params.put("x:scid", scid);
			params.put("x:version", UploadConfig.getCachedVersionName());
			params.put("x:firstUpload", String.valueOf(task.getFirstUpload()));
			params.put("x:channel", UploadConfig.getAppKey());
			params.put("x:os", YixiaS3Client.getOs());
			// The cancellation signal always returns false, so interrupting the thread does not
			// stop an SDK upload once it has started.
			com.qiniu.android.storage.UploadOptions uploadConfig = new com.qiniu.android.storage.UploadOptions(
					params,
					null,
					false,
					 new com.qiniu.android.storage.UpProgressHandler() {
						 @Override
						 public void progress(String key, double percent) {
							 if (logger != null) {
								 logger.logMessage("qiniu upload video progress "+percent);
							 }
							 Logger.log("[miaopai]UploadRunnable","qiniu upload video progress "+percent);
							 // The SDK reports a fraction from 0 to 1; it is scaled and rounded,
							 // so 0.456 becomes 46, and sent through the client's notifyProgress.
							 client.notifyProgress(UploaderService.INF_PROGRESS, Math.round(percent * 100));
						 }
					 },
					 new com.qiniu.android.storage.UpCancellationSignal() {
						 @Override
						 public boolean isCancelled() {
							 return false;
						 }
					 });
			final File v_file = new File(task.getFilePath());
			if (!v_file.exists()) {
				if (logger != null) {
					logger.logMessage("视频文件不存在!");
				}
				return false;
			}
			com.qiniu.android.storage.UploadManager videoManager = null;
			try {
				// The file recorder keeps resume records in a QiniuAndroid folder beside the
				// video, and the key generator names a record by the URL-safe Base64 of the
				// absolute path, so the same file maps to the same record across runs.
				com.qiniu.android.storage.persistent.FileRecorder recorder = new com.qiniu.android.storage.persistent.FileRecorder(
						v_file.getParentFile().getPath() + "/QiniuAndroid");
				videoManager = new com.qiniu.android.storage.UploadManager(recorder,
						new com.qiniu.android.storage.KeyGenerator() {
							@Override
							public String gen(String key, File file) {
								String path = v_file.getAbsolutePath();
								return com.qiniu.android.utils.UrlSafeBase64.encodeToString(path);
							}
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (logger != null) {
				logger.logMessage("qiniu upload video start !");
			}
			// If the recorder cannot be created, the IOException leaves videoManager null and the
			// video step fails.
			if (videoManager == null) {
				return false;
			}
			// put returns before the upload ends; the completion handler only sets the flags, and
			// the loop below waits on them.
			videoManager.put(v_file,
					mediaKey,
					mediaToken,
					new com.qiniu.android.storage.UpCompletionHandler() {

						@Override
						public void complete(String key, com.qiniu.android.http.ResponseInfo info,
								JSONObject response) {
							if (response!=null) {
								Logger.log("UploadRunnable", "status="+response.isNull("status"));
								Logger.log("UploadRunnable", "info.statusCode="+info.statusCode+"-info.isOK()="+info.isOK()+",status="+response.optInt("status")+",response="+response.toString());
								Logger.log("UploadRunnable", response.optInt("error_code")+"");
								Logger.log("UploadRunnable", (response.optInt("error_code") == 26910)+"");
							}
								
							//上传成功并且成功返回
							if (info.isOK()) {
								thumbUrl = response.optString("img");
								// 上传成功后,状态变成已上传
								ContentValues values1 = new ContentValues();
								values1.put("video_upload_status", 200);
								if (resolver != null) {
									resolver.update(UploaderProvider.CONTENT_URI,values1, "_data=?",dataSelectionArgs);
								}
							}
							// Outcomes in order: body status 200 succeeds, HTTP 401 asks for a
							// token refresh, a missing body fails, HTTP 579 or either retry error
							// code asks for a qiniu_callback retry, and anything else fails.
							if (response != null
									&& !response.isNull("status")
									&& response.optInt("status") == 200) {
								// 上传成功
								videoUploaded = true;
								videoFinished = true;

							} else if(info.statusCode == 401){
								if(logger!=null){
									logger.logMessage("[UploadRunnable] 401 -重试次数count="+videoRetryCount);
								}
								// 上传失败
								videoUploaded = false;
								videoFinished = false;
								videoTokenExpired = true;
							}else if(response == null) {
								if(logger!=null){
									logger.logMessage("[UploadRunnable] 异常response==null");
								}
								// 上传失败
								videoUploaded = false;
								videoFinished = true;
							}else if(info.statusCode == 579 || response.optInt("error_code") == 26910 || response.optInt("error_code") == 26904){
								if(logger!=null){
									logger.logMessage("[UploadRunnable] 579特殊处理,新加26910和26904重试 response是否为null."+(response == null)+"info.statusCode="+info.statusCode+",error_code="+response.optInt("error_code"));
								}
								// 上传失败
								videoUploaded = false;
								videoFinished = false;
								videoCallbackFailed = true;//重试callback

							} else {// 其他异常
								// 上传失败
								videoUploaded = false;
								videoFinished = true;
							}
							if (logger != null) {
								logger.logMessage(String
										.format("qiniu upload video end ! info=%s&key=%s&response=%s&statusCode=%s",
												info, key, response,
												info.statusCode));
							}
						}

					}, uploadConfig);
			// The loop polls the volatile flags without sleeping until videoFinished is set. A 401
			// allows three refreshes, each followed by a nested uploadVideo call that uses the
			// same flags, so its outcome ends this loop too, and a fourth 401 gives up. A callback
			// retry waits 6 seconds before each post, so three posts take at least 18 seconds, and
			// a fourth retry request ends the loop with videoUploaded false.
			while (!videoFinished) {
				if (videoTokenExpired) {
					videoTokenExpired = false;
					videoRetryCount++;
					if (videoRetryCount <= 3) {
						// 刷新token
						uploadId = refreshQiniuToken(scid, 3000L);
						// New keys and tokens are used only when the refresh gave a non-empty
						// imageKey; otherwise the nested call retries with the old ones.
						if (uploadId != null && uploadId.imageKey != null&& !uploadId.imageKey.equals("")) {
							imagekey = uploadId.imageKey;
							imageToken = uploadId.imageToken;// 图片token
							mediaKey = uploadId.mediaKey; // 视频key
							mediaToken = uploadId.mediaToken;// 视频token
						}
						uploadVideo(scid, imagekey, imageToken, mediaKey, mediaToken);
					} else {
						if (logger != null) {
							logger.logMessage("次数限制,结束循环,发送失败广播");
						}
						videoFinished = true;
						videoTokenExpired = false;
						// 记录重试次数
						videoRetryCount = 0;
					}
				}
				// videoCallbackFailed为true,重试callback
				if (videoCallbackFailed) {
					callbackRetryCount += 1;
					videoCallbackFailed = false;
					// 休眠6秒后重试qiniu_callback
					if (callbackRetryCount <= 3) {
						SystemClock.sleep(6000L);
						sendQiniuCallback(scid);
					} else {
						videoFinished = true;
						videoTokenExpired = false;
						videoCallbackFailed = false;
						// 记录重试次数
						videoRetryCount = 0;
					}
				}
			}
			if (videoUploaded) {
				Logger.log("[miaopai]UploadRunnable", "视频上传成功");
			}
			return imageBool && videoUploaded;
		} else {
			Logger.log("[miaopai]UploadRunnable", "图片上传失败");
			if (logger != null) {
				logger.logMessage("图片上传成失败 ");
			}
			return false;
		}
	}
	
	// 用于标记是否要重新刷新token
	private volatile boolean imageTokenExpired = false;
	/**
	 * Like imageTokenExpired, set on HTTP 401 by a completion handler and cleared by the waiting
	 * loop before it refreshes the token; volatile so the loop sees writes made in the handlers.
	 */
	private volatile boolean videoTokenExpired = false;
	// 图片刷新次数
	private int imageRetryCount;
	// 视频刷新次数
	private int videoRetryCount;
	// 上传是否完成
	private volatile boolean imageFinished;
	/**
	 * Exit condition of the waiting loop in uploadVideo: set by the completion handler, by
	 * sendQiniuCallback or when retries run out, and set back to false while a token refresh or
	 * callback retry is pending.
	 */
	private volatile boolean videoFinished;
	// 是否上传成功
	private volatile boolean imageUploaded;
	/**
	 * The video result read after the loop; true only after a body status 200 from the SDK or from
	 * qiniu_callback.
	 */
	private volatile boolean videoUploaded;
	// 是否需要重试qiniu_callback
	private volatile boolean videoCallbackFailed = false;

	/**
	 * 七牛上传图片
	 */
	private boolean uploadImage(final String scid,String imagekey,String imageToken) {

		HashMap<String, String> params = new HashMap<String, String>();
		// 作为参数传入到七牛服务器，用于视频转码和图片合并
		params.put("x:scid", scid);
		params.put("x:version", UploadConfig.getCachedVersionName());
		params.put("x:firstUpload", String.valueOf(task.getFirstUpload()));
		params.put("x:channel", UploadConfig.getAppKey());
		params.put("x:os", YixiaS3Client.getOs());
		com.qiniu.android.storage.UploadOptions uploadConfig = new com.qiniu.android.storage.UploadOptions(
				params,
				null,
				false,
				new com.qiniu.android.storage.UpProgressHandler() {
					@Override
					public void progress(String key, double percent) {
						Logger.log("[miaopai]UploadRunnable",
								"qiniu image progress " + percent);
					}
				},
				new com.qiniu.android.storage.UpCancellationSignal() {
					@Override
					public boolean isCancelled() {
						return false;
					}
				});
		// This manager has no recorder, so each attempt sends the whole cover.
		com.qiniu.android.storage.UploadManager imageManager = new com.qiniu.android.storage.UploadManager();
		if (logger != null) {
			logger.logMessage("qiniu upload image start !");
		}
		imageManager.put(task.getCoverPath(),
				imagekey, 
				imageToken,
				new com.qiniu.android.storage.UpCompletionHandler() {

					@Override
					public void complete(String key, com.qiniu.android.http.ResponseInfo info,
							JSONObject response) {
						Logger.log("[miaopai]UploadRunnable", "complete");
						// Success needs status 200 in the body and an OK response; a 401 asks the
						// loop below for a token refresh, and any other answer fails.
						if (response != null
								&& response.optInt("status") == 200
								&& info.isOK()) {
							imageUploaded = true;
							imageFinished = true;
							imageTokenExpired = false;
							// 记录重试次数
							imageRetryCount = 0;

						} else if (info.statusCode == 401) {// token失效
							// 上传失败
							imageUploaded = false;
							imageFinished = false;
							imageTokenExpired = true;
						} else {
							// 上传失败
							imageUploaded = false;
							imageFinished = true;
						}
						if (logger != null) {
							logger.logMessage(String
									.format("qiniu upload image end ! info=%s&key=%s&response=%s&tatusCode=%s",
											info, key, response,
											info.statusCode));
						}
					}

				}, uploadConfig);
		// Same polling as in uploadVideo, with up to three token refreshes; a failed refresh or a
		// fourth 401 marks the row failed through markUploadFailed before ending the loop.
		while (!imageFinished) {
			if (imageTokenExpired) {
				// token 过期，重新刷一下
				imageTokenExpired = false;
				imageRetryCount++;
				if (imageRetryCount <= 3) {
					// 刷新token
					uploadId = refreshQiniuToken(scid, 3000L);
					if (uploadId != null && uploadId.imageKey != null
							&& !uploadId.imageKey.equals("")) {
						imagekey = uploadId.imageKey;
						imageToken = uploadId.imageToken;// 图片token
						// On a successful refresh only the cover is sent again, with the new key and
						// the refreshed scid; its run sets the flags that end this loop.
						uploadImage(uploadId.scid, imagekey, imageToken);
					} else {
						if (logger != null) {
							logger.logMessage("图片上传tryRefreshQiniuUploadToken刷新失败,退出");
						}
						// 告诉任务上传过程,失败,请站内通知
						markUploadFailed();
						imageFinished = true;
						imageUploaded = false;
					}
				} else {
					if (logger != null) {
						logger.logMessage("次数限制,结束循环,发送失败广播");
					}
					// 告诉任务上传过程,失败,请站内通知
					markUploadFailed();
					imageFinished = true;
					imageUploaded = false;
					imageTokenExpired = false;
				}
			}
		}
		// The saved image_upload_status 200 lets later runs skip the cover, both in uploadVideo
		// and in uploadAllParts.
		if (imageUploaded) {// 图片上传成功
			// 上传成功后,状态变成已上传
			ContentValues values1 = new ContentValues();
			values1.put("image_upload_status", 200);
			if (resolver != null) {
				resolver.update(UploaderProvider.CONTENT_URI,
						values1, "_data=?", dataSelectionArgs);
			}
		}
		return imageUploaded;
	}

	/**
	 * 检查超时
	 */
	private boolean checkRequestTimeout(String method, BaseUploadResult result) {
		// The window is measured from startTime, which a successful result moves to now, so it
		// bounds the time since the last success rather than the whole upload: with startTime at
		// 10 000 ms and now at 75 000 ms, the 65 000 ms gap exceeds 60 000 and the method returns
		// true after sending ERR_TIME_OUT. A null or failed result never moves startTime, so once
		// the window has passed, every later check in this run also returns true.
		boolean flag = false;
		long endLong = System.currentTimeMillis();
		if (endLong - startTime > 60 * 1000) {
			flag = true;
			Logger.log("[miaopai]UploadRunnable",
					"run... checkRequestTimeout faild!! method:" + method);
			if (logger != null) {
				logger.logMessage("run... checkRequestTimeout faild!! method:"
						+ method);
			}
			if (logger != null) {
				logger.logMessage("[UploadRunnable]timeout..." + endLong
						+ " method:" + method);
			}
			notifyProgress(UploaderService.ERR_TIME_OUT, 0L);
		} else {
			if (result != null && result.isSuccess()) {
				startTime = endLong;
			}
		}
		return flag;
	}
	
	/**
	 * 检查callback状态
	 */
	private boolean confirmQiniuCallback(String remoteKey) {
		// Posts the same qiniu_callback form as sendQiniuCallback but returns the verdict instead
		// of setting flags, and does not retry: only a body status of 200 gives true, while the
		// retry codes, other codes, bad JSON, a non-200 HTTP status and exceptions all give false.
		final HttpPost request = new HttpPost("https://api.upload.example/open/video/qiniu_callback.json");
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("scid", remoteKey));
		nameValuePairs.add(new BasicNameValuePair("vesion", UploadConfig.getCachedVersionName()));
		nameValuePairs.add(new BasicNameValuePair("firstUpload", String.valueOf(task.getFirstUpload())));
		nameValuePairs.add(new BasicNameValuePair("channel", UploadConfig.getAppKey()));
		nameValuePairs.add(new BasicNameValuePair("os", YixiaS3Client.getOs()));
		nameValuePairs.add(new BasicNameValuePair("token", UploadConfig.getBackupAccessToken()));
		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			request.setEntity(entity);
			final HttpResponse response = new DefaultHttpClient()
					.execute(request);
			//标识是否成功
			if (response.getStatusLine().getStatusCode() == 200) {
				final String result = EntityUtils.toString(response
						.getEntity());
				SimpleDateFormat sf = new SimpleDateFormat(
						"yyyy-MM-dd-HH:mm:ss");
				sf.format(new Date());
				JSONObject jo;
				int code;
				int err_code;
				try {
					jo = new JSONObject(result);
					code = 0;
					err_code = 0;
					if (!jo.isNull("status")) {
						code = jo.getInt("status");
					}
					if (!jo.isNull("error_code")) {
						err_code = jo.getInt("error_code");
					}
					if(logger!=null){
						logger.logMessage("[UploadRunnable] qiniu_callback.json onSuccess.code="+code+",err_code="+err_code);
					}
					if (code == 200) {
						//上传成功
						if(logger!=null){
							logger.logMessage("qiniu_callback成功");
						}
						return true;
					} else if (err_code == 26910 || err_code == 26904) {
						if(logger!=null){
							logger.logMessage("qiniu_callback失败 else if(err_code==26910 || err_code==26904");
						}
						return false;
					}
				} catch (JSONException e) {
					if(logger!=null){
						logger.logMessage("qiniu_callback异常");
					}
					e.printStackTrace();
				}
			} else {// 调用失败
				if(logger!=null){
					logger.logMessage("qiniu_callback失败.status="+response.getStatusLine().getStatusCode());
				}
				return false;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	private boolean uploadAllParts(long chunksize, long time) {
		// Nothing is sent when the saved row already marks both the cover and the video as
		// uploaded.
		if (imageUploadStatus == 200 && videoUploadStatus == 200) {
			return true;
		}
		PartIterator partIter = new PartIterator(task, chunksize);
		if (UploadConfig.isLogEnabled()) {
			Logger.log("[miaopai]UploadRunnable",
					"[tryUploadPartAll]part count:" + partIter.getPartCount()
							+ " partNumber:" + task.getPartNumber() + " offset:"
							+ partIter.getOffset() + " partSize:"
							+ partIter.getPartSize());
		}
		int partCount = partIter.getPartCount();
		// Each pass sends one item: the cover while the part number is 0 and the cover has no
		// saved status, otherwise the next video chunk. The loop ends when the iterator is empty
		// or the thread is interrupted, and an interrupt makes the method return false.
		while (partIter.hasRemaining() && !Thread.currentThread().isInterrupted()) {
			// 先上传封面
			if (task.getPartNumber() == 0 && imageUploadStatus == 0) {
				Logger.log("[miaopai][UploadRunnable]",
						"------------------------------\nbegin upload cover:"
								+ task.getCoverPath());

				UploadOptions finalOptions = new UploadOptions();
				finalOptions.withFilePath(task.getCoverPath());
				finalOptions.withPartSize(new File(task.getCoverPath())
						.length());
				// The cover goes up whole, as part 0.
				finalOptions.withPartNumber(0);
				finalOptions
						.setDigest(FileUtil.getFileDigest(new File(
								finalOptions.getFilePath())));
				ResumeUploadResult rr = getUploadPartInfo(finalOptions,
						0, 3000L, partCount);
				if (rr == null) {
					return false;
				}
				// restart 1 is answered with refreshUploadId; after it the iterator and part
				// number go back to 0, so the next pass starts over, with the cover again while
				// imageUploadStatus is still 0.
				if (rr.restart == 1) {
					// token is invalid!
					UploadIdResult refreshResult = refreshUploadId(3000L);
					if (refreshResult != null) {
						partIter.reset();
						task.setPartNumber(0);
						continue;
					} else {
						return false;
					}
				}
				EtagUploadResult etagResult = uploadPartWithOffset(rr, 3000L,
						0, partCount);
				if (etagResult == null || !etagResult.isSuccess()) {
					return false;
				}
				// The part number counts parts done and is stored as upload_number so a resumed run
				// continues from it.
				task.setPartNumber(1);
				notifyProgressWithData(UploaderService.INF_COMPLETE_PART, 0, task);
				ContentValues values = new ContentValues();
				values.put("upload_number",
						task.getPartNumber());
				values.put("status", UploaderProvider.STATUS_ING);
				if (etagResult != null && etagResult.isSuccess()) {
					values.put("image_upload_status", 200);
				}
				if (resolver != null) {
					resolver.update(UploaderProvider.CONTENT_URI,
							values, "_data=?", dataSelectionArgs);
				} else {
					return false;
				}
				// The iterator moves on to part 1 so the next pass takes the first video chunk.
				partIter.setPartNumber(1);
				continue;
			}
			// A saved video status of 200 ends the method as a success even while parts remain.
			if (videoUploadStatus == 0) {
				UploadOptions part = partIter.nextPart();
				// Each chunk's digest covers only its own byte range, from the part's offset for
				// its part size.
				part.setDigest(FileUtil.getFileDigest(new File(part.getFilePath()), part.getOffset(), part.getPartSize()));
				ResumeUploadResult rr = getUploadPartInfo(part,
						part.getPartNumber(), 3000L, partCount);
				if (rr == null) {
					return false;
				}
				if (rr.restart == 1) {
					if (UploadConfig.isLogEnabled()) {
						Logger.log("[miaopai][UploadRunnable]", "restart...");
					}
					UploadIdResult refreshResult = refreshUploadId(3000L);
					if (refreshResult != null) {
						partIter.reset();
						task.setPartNumber(0);
						continue;
					} else {
						return false;
					}
				}
				Logger.log("[miaopai]UploadResult", "info.md5" + rr.tag);
				EtagUploadResult etagResult = uploadPartWithDigest(rr, part,
						3000L, partCount);
				if (etagResult == null || !etagResult.isSuccess()) {
					return false;
				}
				// The part number becomes the saved progress.
				task.setPartNumber(part.getPartNumber());
				notifyProgressWithData(UploaderService.INF_COMPLETE_PART, part.getPartNumber(), task);
				ContentValues values = new ContentValues();
				values.put("upload_number",
						task.getPartNumber());
				values.put("status", UploaderProvider.STATUS_ING);
				if (resolver == null) {
					return false;
				}
				resolver.update(UploaderProvider.CONTENT_URI,
						values, "_data=?", dataSelectionArgs);
			} else if (videoUploadStatus == 200) {
				// 返回上传成功
				return true;
			}

			// After the last chunk the row records video_upload_status 200, so a later run with
			// the cover also done skips the part loop entirely.
			if (!partIter.hasRemaining()) {
				ContentValues values = new ContentValues();
				values.put("video_upload_status", 200);
				if (resolver != null) {
					resolver.update(UploaderProvider.CONTENT_URI,
							values, "_data=?", dataSelectionArgs);
				} else {
					return false;
				}
			}
		}
		return !Thread.currentThread().isInterrupted();
	}

	private ResumeUploadResult getUploadPartInfo(UploadOptions finalOptions,
			int type, long time, int partCount) {
		try {
			// Asks the client where to send a part; type is the part number, 0 for the cover. The
			// tag is set to the part digest so the upload call can send it and checkEtag can
			// compare the server's etag with it. Retries follow the same doubling sleep and
			// timeout rules as requestUploadId.
			ResumeUploadResult uploadResult = client.blockUrl(finalOptions,
					task.getRemoteKey(), type);
			uploadResult.tag = finalOptions.getDigest();
			if (checkRequestTimeout("tryGetUploadPartInfo." + type,
					uploadResult)) {
				return null;
			}
			if (uploadResult != null) {
				if (logger != null) {
					logger.logMessage(uploadResult.buildLogEntry());
				}
				if (uploadResult.isSuccess()) {
					return uploadResult;
				} else if (uploadResult.isRetryable()) {
					if (Thread.currentThread().isInterrupted()) {
					} else if (context != null
							&& UploaderService.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return getUploadPartInfo(finalOptions, type,
								time * 2, partCount);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				if (logger != null) {
					logger.logMessage(String
							.format("method=tryGetUploadPartInfo&errorMessage=%s&scid=%s&partNumber=%d&partCount=%d",
									e.getMessage(), task.getRemoteKey(),
									type, partCount));
				}
				e.printStackTrace();
			}
			if (checkRequestTimeout("tryGetUploadPartInfo." + type, null)) {
				return null;
			}
			if (Thread.currentThread().isInterrupted()) {

			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return getUploadPartInfo(finalOptions, type, time * 2,
						partCount);
			}
		}
		return null;
	}

	/**
	 * Sends the cover file named by task.getCoverPath() to the host and path given in rr.
	 */
	private EtagUploadResult uploadPartWithOffset(ResumeUploadResult rr,
			long time, int type, int partCount) {
		try {
			// The cover goes to rr.host followed by rr.url2 under the upload id in rr, with rr.tag
			// as its digest.
			EtagUploadResult result = client.uploadPartFromFile(
					rr.uploadId, rr.host + rr.url2,
					task.getCoverPath(), rr.tag);
			if (checkRequestTimeout("tryUploadPart." + type, result)) {
				
				return null;
			}
			if (result != null) {
				if (logger != null) {
					logger.logMessage(result.buildLogEntry());
				}
				// When interrupted, the result is only logged and the method returns null.
				if (Thread.currentThread().isInterrupted()) {
					logger.logMessage(String
							.format("method=tryUploadPart&message=currentThread interrupted&partNumber=%d",
									type));
				} else {
					// With && binding before ||, a result is returned when it succeeded with a
					// matching etag, or when it is not retryable at all, which the caller then
					// treats as a failure; a success whose etag differs from rr.tag is retried if
					// retryable.
					if (result.isSuccess() && result.checkEtag(rr.tag)
							|| !result.isRetryable()) {
						return result;
					}
					if (Thread.currentThread().isInterrupted()) {

					} else if (context != null
							&& UploaderService
									.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return uploadPartWithOffset(rr, 2 * time,
								type, partCount);
					}
				}
			} else {
				if (logger != null) {
					logger.logMessage(String
							.format("method=tryUploadPart&putUploadFile=null&partNumber=%d",
									type));
				}
			}
			return null;
		} catch (Exception e) {
			Logger.log("[miaopai]UploadRunnable",
					"[tryUploadPart]Exception..." + e);
		
			if (e != null) {
				e.printStackTrace();
				if (logger != null) {
					logger.logMessage(String
							.format("method=tryUploadPart&errorMessage=%s&partNumber=%d",
									e.getMessage(), type));
				}
			}
			if (checkRequestTimeout("tryUploadPart." + type, null)) {
				return null;
			}
			if (Thread.currentThread().isInterrupted()) {

			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return uploadPartWithOffset(rr, 2 * time, type, partCount);
			}
		}
		return null;
	}

	private UploadIdResult refreshUploadId(long time) {
		try {
			// Called when a part request comes back with restart 1; asks the current client for a
			// new upload id under the same remote key, then updates the task's bucket, key and
			// token and the row's upload_id, upload_scid and upload_server. Without a client it
			// returns null at once, and retries follow the same doubling sleep and timeout rules.
			if (client != null) {
				UploadIdResult uploadId = client.refreshUploadId(task.getRemoteKey());
				if (checkRequestTimeout("tryRefreshUploadId", uploadId)) {
					return null;
				}
				if (uploadId != null) {
					if (logger != null) {
						logger.logMessage(uploadId.buildLogEntry());
					}
					if (uploadId.isSuccess()) {
						task.setBucket(uploadId.server);
						task.setRemoteKey(uploadId.scid);
						task.setUploadToken(uploadId.uploadId);
						if (client == null) {
							if (task.isWeibo()) {
								client = new SinaS3Client();
							} else if (task.isQiniu()) {
								client = new QiniuUploadClient();
							} else {
								client = new YixiaS3Client();
							}
						}
						notifyProgressWithData(UploaderService.INF_STARTING, 0, task);
						ContentValues values = new ContentValues();
						values.put("upload_id", uploadId.uploadId);
						values.put("upload_scid", uploadId.scid);
						values.put("upload_server", uploadId.server);
						values.put("status", UploaderProvider.STATUS_ING);

						if (resolver != null) {
							resolver.update(
									UploaderProvider.CONTENT_URI, values,
									"_data=?",
									dataSelectionArgs);
							return uploadId;
						}
					} else if (uploadId.isRetryable()) {
						if (Thread.currentThread().isInterrupted()) {

						} else if (context != null
								&& UploaderService.isNetworkAvailable(context)) {
							SystemClock.sleep(time * 2);
							return refreshUploadId(time * 2);
						}
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				if (logger != null) {
					logger.logMessage(String.format(
							"method=tryRefreshUploadId&errorMessage=%s",
							e.getMessage()));
				}
				e.printStackTrace();
			}
			if (checkRequestTimeout("tryRefreshUploadId", null)) {
				return null;
			}
			if (Thread.currentThread().isInterrupted()) {

			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return refreshUploadId(time * 2);
			}
		}
		return null;
	}

	private EtagUploadResult uploadPartWithDigest(ResumeUploadResult rr,
			UploadOptions finalOptions, long time, int partCount) {
		try {
			// Sends one video chunk described by finalOptions, with the whole-file digest and the
			// chunk's digest in rr.tag; the same success-or-not-retryable rule as
			// uploadPartWithOffset decides what is returned, and a null result returns null
			// without a retry.
			EtagUploadResult uploadResult = client.uploadPart(rr,
					finalOptions, fileMd5, rr.tag);
			if (checkRequestTimeout("tryUploadPart", uploadResult)) {
				return null;
			}
			if (uploadResult != null) {
				if (logger != null) {
					logger.logMessage(uploadResult.buildLogEntry());
				}
				if (Thread.currentThread().isInterrupted()) {
					logger.logMessage(String
							.format("method=tryUploadPart&message=currentThread interrupted&partNumber=%d",
									finalOptions.getPartNumber()));
				} else {
					if (uploadResult.isSuccess()
							&& uploadResult.checkEtag(rr.tag)
							|| !uploadResult.isRetryable()) {
						return uploadResult;
					}
					if (Thread.currentThread().isInterrupted()) {
					} else if (context != null
							&& UploaderService
									.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return uploadPartWithDigest(rr,
								finalOptions, time * 2, partCount);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				if (logger != null) {
					logger.logMessage(String
							.format("method=tryUploadPart&errorMessage=%s&partNumber=%d",
									e.getMessage(),
									finalOptions.getPartNumber()));
				}
				e.printStackTrace();
			}
			if (checkRequestTimeout("tryUploadPart", null)) {
				return null;
			}
			if (Thread.currentThread().isInterrupted()) {
			} else if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				SystemClock.sleep(time * 2);
				return uploadPartWithDigest(rr, finalOptions, time * 2,
						partCount);
			}
		}
		return null;
	}

	private ImageUploadResult mergeUploader(long time) {
		// Stays null unless finishUpload succeeds, so a failure the server marks as not retryable
		// returns null just like a timeout.
		ImageUploadResult result = null;

		long ed = System.currentTimeMillis();
		long st = task.getCreatedTime();
		// upload_time is (now − task.getCreatedTime()) / 1000 as a float, so a difference of 5500
		// gives 5.5.
		float upload_time = (float) (ed - st) / 1000;
		try {
			// finishUpload gets the remote key, the constant 1 (logged as trans), the source file
			// length, the elapsed time and the task.
			ImageUploadResult merge = client.finishUpload(
					task.getRemoteKey(), 1, new File(task.getFilePath())
							.length(), upload_time, task);
			if (checkRequestTimeout("tryMergeUploader", merge)) {
				return null;
			}
			if (merge != null) {
				if (logger != null) {
					logger.logMessage(merge.buildLogEntry());
				}
				if (merge.isSuccess()) {
					result = merge;
				} else if (merge.isRetryable()) {
					if (Thread.currentThread().isInterrupted()) {
					} else if (context != null
							&& UploaderService.isNetworkAvailable(context)) {
						SystemClock.sleep(time * 2);
						return mergeUploader(time * 2);
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
				if (logger != null) {
					logger.logMessage(String
							.format("method=tryMergeUploader&errorMessage=%s&scid=%s&trans=%d&upload_time=%s",
									e.getMessage(), task.getRemoteKey(),
									1, "" + upload_time));
				}
			}
			if (checkRequestTimeout("tryMergeUploader", null)) {
				return null;
			}
			// Here the network check comes before the interrupt check; the outcome matches that of
			// the other methods.
			if (context != null
					&& UploaderService.isNetworkAvailable(context)) {
				if (Thread.currentThread().isInterrupted()) {
				} else {
					SystemClock.sleep(time * 2);
					return mergeUploader(time * 2);
				}
			}
		}
		return result;
	}

}
