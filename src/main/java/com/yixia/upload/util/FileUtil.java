package com.yixia.upload.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers of the uploader: sizes, copies, names and MD5 digests (lower-case hex, the form
 * the upload server's ETag takes).
 */
public class FileUtil {

	/**
	 * The size in bytes, 0 for a missing file.
	 */
	public static long getFileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	public static boolean copyFile(File src, File dest) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[16 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			Logger.error("FileUtil", "copyFile", e);
			return false;
		}
	}

	/**
	 * The part of the name after its last dot, "" when there is none.
	 */
	public static String getExtension(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * The MIME type the platform knows for the file's extension, "" when it knows none.
	 */
	public static String getMimeType(String path) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).toLowerCase());
		return type == null ? "" : type;
	}

	public static String getMd5(File file) {
		return getFileDigest(file, 0, file.length());
	}

	public static String getFileMd5(String path) {
		return getMd5(new File(path));
	}

	public static String getFileDigest(File file) {
		return getMd5(file);
	}

	/**
	 * The MD5 of length bytes from offset on; null when the file can't be read.
	 */
	public static String getFileDigest(File file, long offset, long length) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				in.skip(offset);
				byte[] buffer = new byte[16 * 1024];
				int len;
				while (length > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1) {
					md5.update(buffer, 0, len);
					length -= len;
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			Logger.error("FileUtil", "getFileDigest", e);
			return null;
		}
	}
}
