/*
 * Builds the HTTP requests for each stage of a video upload against ClientConfig.baseUrl: creating
 * an upload record, fetching a part's upload address, sending file bytes, finishing, refreshing
 * tokens and deleting. The request-building methods only assemble an HttpRequest (query string
 * plus form fields) and wrap it, with the HTTP method and start time, in a result object for the
 * caller to send. uploadPart and uploadPartFromFile instead open an HttpURLConnection, stream file
 * bytes with PUT, and fill an EtagUploadResult with status, message and ETag. Both share the
 * helper headers and params map; resetParams replaces these once the headers are applied.
 */
package com.yixia.upload.client;

import com.yixia.upload.UploadConfig;
import com.yixia.upload.model.EtagUploadResult;
import com.yixia.upload.model.ImageUploadResult;
import com.yixia.upload.model.ResumeUploadResult;
import com.yixia.upload.model.ScidUploadResult;
import com.yixia.upload.model.UploadIdResult;
import com.yixia.upload.model.UploadOptions;
import com.yixia.upload.model.UploadTask;
import com.yixia.upload.service.UploaderService;
import com.yixia.upload.util.DeviceInfo;
import com.yixia.upload.util.FileUtil;
import com.yixia.upload.util.HttpRequest;
import com.yixia.upload.util.Logger;
import com.yixia.upload.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 封装上传过程,包括获取token,获取uploadId,上传数据和通知存储服务上传结束
 */
public class S3UploadClient {

	/**
	 * Shared by every instance and sent as the "os" field by createUploadId and finishUpload; it
	 * stays null until setOs is called.
	 */
	private static String os;

	public static String getOs() {
		return os;
	}

	public static void setOs(String os) {
		S3UploadClient.os = os;
	}

	/**
	 * May be null, in which case notifyProgress drops every event.
	 */
	private StatusCallback listener;

	/**
	 * Headers added here are written onto the connection by applyHeaders in the two PUT methods,
	 * then cleared by resetParams.
	 */
	protected RequestHeaders helper = new RequestHeaders();

	protected HashMap<String, Integer> statusCodes = new HashMap<String, Integer>();

	/**
	 * Collects the parameters of the current PUT so they can be copied onto its result via
	 * appendParams; resetParams swaps in a fresh map afterwards.
	 */
	protected HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Runs init so a new client starts with no extra headers, an empty params map and the DELETE
	 * status entry.
	 */
	public S3UploadClient() {
		this.init();
	}

	



	/**
	 * 创建空的uploadId
	 * 
	 */
	public static UploadIdResult createUploadId(UploadTask task, String accessToken) {
		Logger.info("clipapp", "[SinaS3Client]createUploadId...");

		String url;
		long start = System.currentTimeMillis();
		// Channel and access token travel in the query string; all other values are sent as form
		// fields.
		url = String.format("%s/video/create.json?source=%s&access_token=%s", ClientConfig.baseUrl,
				UploadConfig.getChannel(), UploadConfig.getAccessToken());

		HashMap<String, Object> hash = new HashMap<String, Object>(15);

		// Joins version name, version code, brand, model, OS version and package name with
		// underscores after the "android_" prefix.
		hash.put("device_name", String.format("android_%s_%s_%s_%s_%s_%s", UploadConfig.getCachedVersionName(),
				UploadConfig.getVersionCodeString(), DeviceInfo.getBrand(), DeviceInfo.getModel(),
				DeviceInfo.getOsVersion(), UploadConfig.getPackageName()));

		hash.put("status", task.getType());
		hash.put("file_name", task.getFileName());
		hash.put("title", task.getRegion());
		hash.put("width", task.getWidth());
		hash.put("token", UploadConfig.getBackupAccessToken());
		hash.put("height", task.getHeight());
		hash.put("ext", FileUtil.getExtension(task.getFileName()));
		// A duration of 1000 or more is taken as milliseconds and truncated to seconds, e.g. 65432
		// becomes 65; anything below 1000 is sent unchanged, so 999 stays 999.
		int timelen = task.getDuration();
		if (timelen >= 1000) {
			timelen = timelen / 1000;
		}
		hash.put("video_len", timelen);
		hash.put("offset_time", task.getRotation());
		hash.put("vend", UploadConfig.getSdkSource());
		File file = new File(task.getFilePath());
		hash.put("file_size", file.length());
		// Hashes the whole file before the request is built, so the cost of this call grows with
		// file size.
		hash.put("file_md5", FileUtil.getMd5(file));
		hash.put("mime_type", FileUtil.getMimeType(task.getFilePath()));

		hash.put("network", NetworkUtils.getNetworkGeneration(UploadConfig.getContext()));
		hash.put("up_type", "qiniu");
		hash.put("version", UploadConfig.getCachedVersionName());
		hash.put("os", os);
		// 日志中不输出token
		HashMap<String, Object> loggedHash = new HashMap<String, Object>(hash);
		loggedHash.remove("token");
		Logger.info("clipapp", "[SinaS3Client]hash... " + loggedHash);

		// The accessToken argument is set through HttpRequest.accessToken, separately from the
		// UploadConfig token placed in the URL.
		HttpRequest request = HttpRequest.post(url).configure().prepare().connectTimeout(10 * 1000)
				.accessToken(accessToken);
		for (String key : hash.keySet()) {
			request.form(key, hash.get(key));
		}
		// The request is returned unsent; the full hash, token included, travels with the result.
		return new UploadIdResult(request, url, "POST", start, hash);
	}

	public static ScidUploadResult deleteUpload(String scid, int uploadTime, long uploadSize, long fileSize) {
		long start = System.currentTimeMillis();
		String url = String.format("%s/video/delete.json?source=%s&access_token=%s&scid=%s&channel=%s",
				ClientConfig.baseUrl, UploadConfig.getChannel(), UploadConfig.getAccessToken(), scid,
				UploadConfig.getAppKey());

		// Uses shorter 5 second timeouts than the create and finish requests, which use 10
		// seconds.
		HttpRequest request = HttpRequest.post(url).connectTimeout(5000).readTimeout(5000);
		HashMap<String, Object> hash = new HashMap<String, Object>(10);

		hash.put("scid", scid);
		hash.put("upload_time", uploadTime);
		hash.put("upload_size", uploadSize);
		hash.put("file_size", fileSize);
		hash.put("token", UploadConfig.getBackupAccessToken());
		for (String key : hash.keySet()) {
			request.form(key, hash.get(key));
		}
		return new ScidUploadResult(request, url, "POST", start, hash);
	}

	public static UploadIdResult refreshToken(String scid) {
		String url;

		long start = System.currentTimeMillis();
		// Sends an empty mimeType and no form body; everything is carried in the GET query string.
		url = String.format("%s/video/refresh_token.json?scid=%s&token=%s&mimeType=%s", ClientConfig.baseUrl, scid,
				UploadConfig.getBackupAccessToken(), "");
		HttpRequest request = HttpRequest.get(url);

		return new UploadIdResult(request, url, "GET", start);
	}

	public UploadIdResult refreshUploadId(String scid) {
		String url;
		long start = System.currentTimeMillis();
		url = String.format("%s/video/refresh_uploadid.json?source=%s&access_token=%s&scid=%s&token=%s&channel=%s",
				ClientConfig.baseUrl, UploadConfig.getChannel(), UploadConfig.getAccessToken(), scid,
				UploadConfig.getBackupAccessToken(), UploadConfig.getAppKey());
		HttpRequest request = HttpRequest.get(url);

		// Unlike createUploadId, no form map is attached, so null is passed in its place.
		return new UploadIdResult(request, url, "GET", start, null);
	}

	/**
	 * 上传结束后，通知服务器
	 * 
	 * @param scid
	 * @param unused 未使用
	 * @param fileSize 文件大小
	 * @param uploadTime 上传耗时
	 * @param task
	 */

	public ImageUploadResult finishUpload(String scid, int unused, long fileSize, float uploadTime,
			UploadTask task) {

		long start = System.currentTimeMillis();
		// The task's first-upload flag is turned into a string and sent in the query rather than
		// the form body.
		String url = String.format("%s/video/finish_upload.json?source=%s&access_token=%s&firstUpload=%s&channel=%s",
				ClientConfig.baseUrl, UploadConfig.getChannel(), UploadConfig.getAccessToken(),
				String.valueOf(task.getFirstUpload()), UploadConfig.getAppKey());

		HttpRequest request = HttpRequest.post(url).connectTimeout(10 * 1000).readTimeout(10 * 1000);
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("scid", scid);
		hash.put("file_size", fileSize);
		hash.put("token", UploadConfig.getBackupAccessToken());
		hash.put("upload_time", uploadTime);
		hash.put("os", os);
		hash.put("version", UploadConfig.getCachedVersionName());
		File file = new File(task.getFilePath());
		// Computes the MD5 over the whole file again, as createUploadId also does, so the server
		// receives a digest of the file as it is at finish time.
		hash.put("file_md5", FileUtil.getMd5(file));
		Logger.debug("[clipapp]uploads3", "scid = " + scid + " file_size =" + fileSize + " upload_time="
				+ uploadTime);
		Iterator<String> it = hash.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			request.form(key, hash.get(key));
		}

		return new ImageUploadResult(request, url, "POST", start, hash);

	}

	/**
	 * 获取一个upload的上传地址
	 */
	public ResumeUploadResult blockUrl(UploadOptions part, String scid, int partNumber) {
		String url;
		long start = System.currentTimeMillis();

		// The part number is formatted with %d; the result is built with null and an empty string
		// for its last two arguments.
		url = String.format("%s/video/block_url.json?source=%s&access_token=%s&scid=%s&number=%d&token=%s&channel=%s",
				ClientConfig.baseUrl, UploadConfig.getChannel(), UploadConfig.getAccessToken(), scid, partNumber,
				UploadConfig.getBackupAccessToken(), UploadConfig.getAppKey());
		HttpRequest request = HttpRequest.get(url);
		return new ResumeUploadResult(request, url, "GET", start, null, "");
	}

	/**
	 * 上传一个视频片段
	 * 
	 * @param result 上传地址
	 * @param part 片段信息
	 * @param fileMd5
	 * @param partDigest
	 * @return 上传结果
	 * @throws IOException
	 */

	public EtagUploadResult uploadPart(ResumeUploadResult result, UploadOptions part, String fileMd5, String partDigest)
			throws IOException {

		// The PUT target is the host joined to url2 of the given result, with no separator added
		// between them.
		String partUrl = result.host + result.url2;
		int partNumber = part.getPartNumber();
		String srcFile = part.getFilePath();
		long offset = part.getOffset();
		// Narrowed to int, so the Content-Length header and the read limit both assume a part size
		// that fits in an int.
		int partSize = (int) part.getPartSize();
		long start = System.currentTimeMillis();

		EtagUploadResult uploadResult = new EtagUploadResult(partUrl, "PUT", start);
		HttpURLConnection conn;
		URL url = new URL(partUrl);
		conn = (HttpURLConnection) url.openConnection();
		// 清空Content-Type，并显式设置Content-Length
		helper.addHeader("Content-Type", "");
		helper.addHeader("Content-Length", partSize + "");

		// These values are only recorded on the result through appendParams; none of them is added
		// to the PUT URL.
		params.put("uploadId", result.uploadId);
		params.put("partNumber", partNumber + "");
		params.put("source", UploadConfig.getChannel());
		params.put("access_token", UploadConfig.getAccessToken());
		params.put("token", UploadConfig.getBackupAccessToken());
		params.put("partSize", partSize + "");
		uploadResult.appendParams(params);

		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("PUT");
		// Headers must be applied before resetParams runs, because resetParams clears them;
		// reversing these two calls would send the PUT without Content-Length.
		helper.applyHeaders(conn);
		resetParams();
		// Opening the output stream starts the request, so a connection failure throws here,
		// before the source file is opened.
		OutputStream ops = conn.getOutputStream();
		byte[] data = new byte[16*1024];
		int len = 0;
		InputStream ins = null;
		try {
			ins = new FileInputStream(srcFile);
			int cur = 0;
			long totalSize = FileUtil.getFileSize(srcFile);

			// Moves to the part's start, so this call sends the bytes from offset up to offset +
			// partSize.
			ins.skip(offset);
			// A part ends at end of file, on thread interrupt, or once cur reaches partSize; no read
			// goes past partSize.
			while (cur < partSize && (len = ins.read(data, 0, Math.min(data.length, partSize - cur))) != -1 && !Thread.currentThread().isInterrupted()) {
				ops.write(data, 0, len);
				ops.flush();
				cur += len;
				// Speed is bytes per millisecond since start, e.g. 32768 bytes after 16 ms reports
				// 2048.
				long span = (System.currentTimeMillis() - start);
				// 102: 上传速度；101: 上传百分比
				if (span > 0) {
					notifyProgress(UploaderService.INF_UPLOAD, (long) ((cur * 1.0f / span)));
				}
				// Percentage of the whole file, not of the part: offset 4000000, cur 1000000 and
				// total 10000000 give (5000000 * 100) / 10000000 = 50. The guard avoids dividing
				// by zero on an empty or missing file.
				if (totalSize > 0) {
					notifyProgress(UploaderService.INF_PROGRESS, ((cur + offset) * 100) / totalSize);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing a caught Exception compiles under "throws IOException" because only
			// IOException can be thrown from the try block; the finally still closes the input
			// stream.
			throw e;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
		}

		// Blocks until the server replies to the body that was written.
		uploadResult.httpCode = conn.getResponseCode();
		// Starts as the HTTP status message; on a non-200 reply the error stream text is appended
		// to it.
		uploadResult.httpBody = conn.getResponseMessage();
		uploadResult.etag = conn.getHeaderField("ETag");

		Logger.info("[clipapp]uploads3", " httpCode:" + uploadResult.httpCode + " httpBody:" + uploadResult.httpBody
				+ " etag:" + uploadResult.etag);

		// Any code other than 200, including other 2xx codes, takes this path. If getErrorStream
		// returns null, building the reader throws, the catch logs the error, and httpBody keeps
		// only the status message.
		if (uploadResult.httpCode != HttpURLConnection.HTTP_OK) {
			BufferedReader stdError = null;
			try {
				stdError = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String s;
				StringBuffer sBuffer = new StringBuffer();
				while ((s = stdError.readLine()) != null)
					sBuffer.append(s);
				uploadResult.httpBody += sBuffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("[clipapp]uploads3", "putUploadPart...", e);
			} finally {
				if (stdError != null) {
					try {
						stdError.close();
					} catch (IOException e) {
						Logger.error("[clipapp]uploads3", "putUploadPart...", e);
					}
				}
			}
		}
		// The input stream is touched only on 200, because getInputStream throws for error
		// statuses.
		if (uploadResult.httpCode == HttpURLConnection.HTTP_OK) {
			conn.getInputStream().close();
		}
		return uploadResult;

	}

	/**
	 * 将整个文件上传到指定地址
	 * 
	 * @param uploadId
	 * @param partUrl 上传地址
	 * @param srcFile 本地文件路径
	 * @param digest
	 * @return 上传结果
	 * @throws IOException
	 */

	public EtagUploadResult uploadPartFromFile(String uploadId, String partUrl, String srcFile, String digest)
			throws IOException {

		// Sends the whole file as one PUT with no offset or part number, and reports no progress
		// while doing so.
		long start = System.currentTimeMillis();

		HttpURLConnection conn;
		URL url = new URL(partUrl);
		conn = (HttpURLConnection) url.openConnection();
		EtagUploadResult uploadResult = new EtagUploadResult(partUrl, "PUT", start);
		// 清空Content-Type，并显式设置Content-Length
		helper.addHeader("Content-Type", "");
		// Content-Length is the full file size, so the file must not change between this line and
		// the end of the write loop.
		helper.addHeader("Content-Length", FileUtil.getFileSize(srcFile) + "");

		params.put("source", UploadConfig.getChannel());
		params.put("access_token", UploadConfig.getAccessToken());
		params.put("token", UploadConfig.getBackupAccessToken());
		params.put("uploadId", uploadId);
		uploadResult.appendParams(params);

		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("PUT");
		helper.applyHeaders(conn);
		resetParams();
		OutputStream ops = conn.getOutputStream();
		// Uses a 1 KiB buffer and flushes once after the loop, unlike the per-chunk flush in
		// uploadPart.
		byte[] data = new byte[1024];
		int len = 0;
		InputStream ins = null;
		try {
			ins = new FileInputStream(srcFile);
			// An interrupt ends the write loop early, but the response is still read, so the
			// server decides the outcome of the short body.
			while ((len = ins.read(data)) != -1 && !Thread.currentThread().isInterrupted()) {
				ops.write(data, 0, len);
			}
			ops.flush();

		} catch (Exception e) {
			throw e;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
		}

		uploadResult.httpCode = conn.getResponseCode();
		uploadResult.httpBody = conn.getResponseMessage();
		uploadResult.etag = conn.getHeaderField("ETag");

		if (uploadResult.httpCode != HttpURLConnection.HTTP_OK) {
			BufferedReader stdError = null;
			try {
				stdError = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String s;
				StringBuffer sBuffer = new StringBuffer();
				while ((s = stdError.readLine()) != null)
					sBuffer.append(s);
				uploadResult.httpBody += sBuffer.toString();
			} catch (Exception e) {
				Logger.error("[clipapp]uploads3", "putUploadPart...", e);
			} finally {
				if (stdError != null) {
					try {
						stdError.close();
					} catch (IOException e) {
						Logger.error("[clipapp]uploads3", "putUploadPart...", e);
					}
				}
			}
			// Both branches return the same object; the caller tells success from failure through
			// httpCode.
			return uploadResult;
		}
		return uploadResult;

	}

	// 空闲时的回调，默认不做任何处理
	public void onIdle() {
	}

	/**
	 * 向侦听者通告进度及状态
	 * 
	 * @param type
	 * @param value
	 */
	public void notifyProgress(int type, long value) {
		// The third argument to onStatus is always null from this method.
		if (listener != null) {
			listener.onStatus(type, value, null);
		}
	}

	/**
	 * Only logs; no request is built or sent here.
	 */
	public void beginUpload(UploadTask task) {
		Logger.info("[clipapp][S3UploadClient]", "beginUpload...");
		if (task != null) {
			Logger.info("[clipapp][S3UploadClient]", "beginUpload tryGetUploadId success! partNumber:" + task.getPartNumber()
					+ " partSize:" + task.getChunkSize());
		}
	}

	public void setListener(StatusCallback listener) {
		this.listener = listener;
	}

	public void init() {
		helper.clearExtraHeaders();
		resetParams();
		// Maps DELETE to 204 (HTTP_NO_CONTENT).
		this.statusCodes.put("DELETE", HttpURLConnection.HTTP_NO_CONTENT);
	}

	protected void resetParams() {
		// A new map is created rather than clearing the old one, so a map already handed to
		// appendParams is not changed by later puts on this client.
		this.params = new HashMap<String, String>();
		this.helper.clearHeaders();
	}

}
