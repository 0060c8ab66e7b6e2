/*
 * Holds the state of one upload or download and serializes it to JSON for the JavaScript side.
 * Each instance takes the next number from a static counter as its id; downloads are identified
 * outward by their full URL and uploads by that number, and the message id and resource prefix
 * follow from the type. The transfer threads set state, local file, content length and byte count,
 * while toJSON and getProgressPercentage read them back for status reports.
 */
package com.cyroza.filetransfers;

import java.io.File;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Transfer {
	
	/**
	 * Incremented before use, so the first transfer gets id 1.
	 */
	private static int currentId = 0;
	private static final String UPLOAD_RES_PREFIX = "upload_";
	private static final String DOWNLOAD_RES_PREFIX = "download_";
	private static final String LOCAL_MSG_DOWN_PREFIX = "downloadState_";
	private static final String LOCAL_MSG_UP_PREFIX = "uploadState_";
	private static final String JSON_ID_KEY = "transferId";
	private static final String JSON_STATUS_KEY = "status";
	private static final String JSON_TRANSFERRED_KEY = "transferred";
	private static final String JSON_PROGRESS_KEY = "progress";
	private static final String JSON_START_TIME_KEY = "startTime";
	private static final String JSON_TYPE_KEY = "transferType";
	private static final String JSON_TARGETDIR_KEY = "targetDir";
	private static final String JSON_FILENAME_KEY = "filename";
	private static final String JSON_ERROR_RESPONSE_KEY = "errorResponse";
	
	protected enum TransferType {
		UPLOAD("upload"), DOWNLOAD("download");
		private String type;
		
		private TransferType(String type) {
			this.type = type;
		}
		
		@Override
		public String toString() {
			return type;
		}
	}
	
	private final int id;
	private final URL fileURL;
	private final TransferType type;
	private final long startTime;
	private final String transferManagerId;
	private final String resourcePrefix;
	private final String messageId;
	/**
	 * -1 means unknown; only values above zero enable the progress percentage and the completeness
	 * check.
	 */
	private long contentLength = -1L;
	private File localFile;
	private TransferState state = TransferState.UNINITIALIZED;
	private long bytesTransferred = 0;
	/**
	 * Boxed so null can mean no id was ever set.
	 */
	private Long downloadManagerId;
	private String errorResponse;
	private String targetDir;
	
	public Transfer(URL fileURL, TransferType type) {
		this.fileURL = fileURL;
		this.id = ++Transfer.currentId;
		this.type = type;
		this.startTime = System.currentTimeMillis();
		if (type == TransferType.DOWNLOAD) {
			// Two downloads of the same URL therefore share transferManagerId and messageId while
			// their numeric ids differ.
			this.transferManagerId = fileURL.toExternalForm();
			this.messageId = LOCAL_MSG_DOWN_PREFIX + this.transferManagerId;
			this.resourcePrefix = DOWNLOAD_RES_PREFIX;
		} else {
			// Upload ids are the decimal counter value, e.g. id 7 gives message id
			// "uploadState_7".
			this.transferManagerId = "" + this.id;
			this.messageId = LOCAL_MSG_UP_PREFIX + this.transferManagerId;
			this.resourcePrefix = UPLOAD_RES_PREFIX;
		}
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(JSON_ID_KEY, transferManagerId);
		jsonObj.put(JSON_STATUS_KEY, state.toString());
		jsonObj.put(JSON_START_TIME_KEY, startTime);
		jsonObj.put(JSON_TYPE_KEY, type.toString());
		if (targetDir != null) {
			jsonObj.put(JSON_TARGETDIR_KEY, targetDir);
		}
		if (getLocalFileName() != null) {
			jsonObj.put(JSON_FILENAME_KEY, getLocalFileName());
		}
		// Byte count and percentage are sent only while TRANSFERRING; the percentage is left out
		// when the length is -1, since getProgressPercentage then returns -1.
		if (state == TransferState.TRANSFERRING) {
			jsonObj.put(JSON_TRANSFERRED_KEY, bytesTransferred);
			int progress = getProgressPercentage();
			if (progress >= 0) {
				jsonObj.put(JSON_PROGRESS_KEY, progress);
			}
		}
		if (errorResponse != null) {
			jsonObj.put(JSON_ERROR_RESPONSE_KEY, errorResponse);
		}
		return jsonObj;
	}
	
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	public File getLocalFile() {
		return localFile;
	}
	
	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}
	
	public String getLocalFileName() {
		return localFile != null? localFile.getName() : null;
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	
	public boolean isTransferIncomplete() {
		// An unknown or zero length never counts as incomplete; with length 1000, both 999 and
		// 1001 bytes do.
		return (contentLength > 0 && bytesTransferred != contentLength);
	}
	
	public TransferState getState() {
		return state;
	}
	
	public void setState(TransferState newState) {
		this.state = newState;
	}
	
	public int getProgressPercentage() {
		if (contentLength > 0) {
			// Example: 250 of 1000 bytes gives round(25.0) = 25, and min caps it at 100 when more
			// arrives than announced. Without a positive length the raw length is returned: -1
			// when unknown, 0 when empty.
			return Math.min(100, Math.round(((float)bytesTransferred / contentLength) * 100));
		}
		return (int) contentLength;
	}
	
	public URL getURL() {
		return fileURL;
	}
	
	public int getId() {
		return id;
	}
	
	public String getIdStr() {
		return "" + id;
	}

	public String getTransferManagerId() {
		return transferManagerId;
	}

	public String getMessageId() {
		return messageId;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getResourcePrefix() {
		return resourcePrefix;
	}

	public TransferType getType() {
		return type;
	}
	
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public Long getDownloadManagerId() {
		return downloadManagerId;
	}

	/**
	 * Autoboxed into the Long field, so after this call the getter returns non-null.
	 */
	public void setDownloadManagerId(long downloadManagerId) {
		this.downloadManagerId = downloadManagerId;
	}

	public void setErrorResponse(String errorResponse) {
		this.errorResponse = errorResponse;
	}
}
