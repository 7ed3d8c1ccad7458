/*
 * Splits a file into fixed-size parts for a multipart upload, and each call to nextPart returns
 * one UploadOptions holding a part's offset, number and length. Remaining bytes, offset and part
 * number advance together under the object's lock in hasRemaining and nextPart; a task with a part
 * number above 0 resumes after the parts already sent.
 */
package com.yixia.upload.internal;

import com.yixia.upload.model.UploadOptions;
import com.yixia.upload.model.UploadTask;
import com.yixia.upload.util.FileUtil;
import com.yixia.upload.util.Logger;

public class PartIterator {

	private long remainingBytes;
	private int partNumber = 1;
	private final long partSize;
	private final String uploadId;
	private final String uploadServer;
	private final String filePath;
	private long uploadedBytes = 0L;

	/**
	 * Resuming at part 3 with a 1048576-byte part size sets the offset to 2097152 and subtracts
	 * that from the file size; a part number of 0 or below starts at offset 0.
	 */
	public PartIterator(UploadTask task, long partSize){
		this.uploadId = task.getUploadToken();
		this.partSize = partSize;
		this.uploadServer = task.getFileId();
		this.filePath = task.getFilePath();
		this.remainingBytes = FileUtil.getFileSize(task.getFilePath());
		this.partNumber = task.getPartNumber();
		Logger.log("UploadPartRequestFactory", "[UploadPartRequestFactory]fileSize:" + remainingBytes + " partNumber:" + partNumber);
		if (partNumber > 0) {
			uploadedBytes = (partNumber-1) * partSize;
			remainingBytes -= uploadedBytes;
			task.setPartNumber(partNumber);
		}
	}

	public void reset(){
		partNumber = 0;
		remainingBytes = FileUtil.getFileSize(filePath);
		uploadedBytes = 0;
	}
	
	public  void setPartNumber(int partNumber){
		this.partNumber=partNumber;
	}
	
	public synchronized boolean hasRemaining(){
		return remainingBytes > 0;
	}
	
	public int getPartCount(){
		// Ceiling division of the bytes still to send: 2500000 remaining at 1000000 per part gives
		// 3.
		return (int) ((remainingBytes + partSize - 1) / partSize);
	}
	
	/**
	 * 生成下一个分片的上传参数，并推进偏移量和分片号
	 */
	public synchronized UploadOptions nextPart(){
		// isLast is true only when this part takes the final bytes of the file, and it is then
		// passed to setSecure.
		long size = Math.min(partSize, remainingBytes);
		boolean isLast = !(remainingBytes - size > 0);
		
		UploadOptions option = new UploadOptions()
		.withDomain(uploadServer).withFileName(uploadId).withFilePath(filePath).withOffset(uploadedBytes).withPartNumber(partNumber).withPartSize(size);
		
		remainingBytes -= size;
		uploadedBytes +=size;
		partNumber++;

		option.setSecure(isLast);
		return option;
		
	}

	public long getOffset() {
		return uploadedBytes;
	}

	public long getPartSize() {
		return partSize;
	}
}
