/*
 * Downloads one file over HTTPS into the public Downloads directory for a Transfer, reporting
 * progress and the final state to the parent TransferService. The constructor reads the "target"
 * query parameter of the transfer URL, derives a name and extension from its last path segment,
 * reserves a non-colliding file, and only then marks the transfer INITIALIZED. run requires that
 * state, opens a GET connection carrying the WebView cookies, streams the body into the reserved
 * file while updating the byte count, and ends in FINISHED or calls abort. abort deletes the
 * partial file and notifies the parent, and the read loop stops as soon as the state leaves
 * TRANSFERRING.
 */
package com.cyroza.filetransfers;

import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DownloadThread extends TransferThread implements Runnable {

    private static final String TAG = "Xfers.DownloadThread";
    
    private static final String GET_METHOD = "GET";
    
    /**
     * Server-side path from the "target" query parameter; supplies the file name and appears in
     * log lines.
     */
    private String vfsPath;
    private String targetName;
    /**
     * Includes the leading dot, or is empty when the name has none.
     */
    private String targetExtension;
    
	public DownloadThread(TransferService parent, Transfer transfer, boolean useTrustAllFactory) {
		super(parent, transfer, useTrustAllFactory);

		
		// get info from the url
		try {
			Map<String, String> params = getQueryParamMap(transfer.getURL());
			vfsPath = params.get("target");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getLocalizedMessage());
			// transfer state is "uninitialized"
			return;
		}
		
		// create the file name
		setTargetNameAndExtension();

		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloadDir.mkdirs();
		File targetFile = new File(downloadDir, targetName + targetExtension);
		try {
			Log.d(TAG, "Trying to download to: " + targetFile.getAbsolutePath());
			// Probes "name.ext", then "name (1).ext", "name (2).ext" and so on; createNewFile
			// creates the file only if absent, so the chosen name is reserved, and a file
			// appearing between the check and the create moves the loop on. Example: with
			// report.pdf present the result is report (1).pdf.
			int n = 1;
			while (targetFile.exists() || !targetFile.createNewFile()) {
				targetFile = new File(downloadDir, targetName + " (" + n++ + ")" + targetExtension);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			// transfer state is "uninitialized"
			return;
		}

		// Reached only when a file was reserved, so an INITIALIZED transfer always has a local
		// file.
		transfer.setLocalFile(targetFile);
		Log.d(TAG, "Downloading to: " + targetFile.getAbsolutePath());

		// set initialized state
		transfer.setState(TransferState.INITIALIZED);
	}
	
	private Map<String, String> getQueryParamMap(URL url) throws UnsupportedEncodingException {
		// The first value of a repeated name wins, a parameter without "=" gets an empty value,
		// and one starting with "=" becomes a whole-string name with an empty value. Example:
		// "target=a%2Fb.txt&target=c" maps target to "a/b.txt".
		Map<String, String> queryParams = new HashMap<String, String>();
		String query = url.getQuery();
		String[] params = query.split("&");	// NOTE: not URL-decoded
		for (String param : params) {
			// split at the first '=' only, the value may contain further '='
			int separatorIndex = param.indexOf("=");
			String name = separatorIndex > 0? URLDecoder.decode(param.substring(0, separatorIndex), "UTF-8") : URLDecoder.decode(param, "UTF-8");
			String val = separatorIndex > 0 && param.length() > separatorIndex + 1? URLDecoder.decode(param.substring(separatorIndex + 1), "UTF-8") : "";
			if (!queryParams.containsKey(name)) {
				queryParams.put(name, val);
			}
		}
		return queryParams;
		
	}
	
	private void setTargetNameAndExtension() {
		
		String extension;
		String filename;		

		// Example: "/docs/report.final.pdf" gives filename "report.final.pdf", then targetName
		// "report.final" and extension ".pdf"; ".profile" gives an empty targetName and extension
		// ".profile".
		int lastSlashIndex = vfsPath.lastIndexOf("/");
		if (lastSlashIndex >= 0) {
			filename = vfsPath.substring(lastSlashIndex + 1);
		} else {
			filename = vfsPath;
		}
		this.targetName = filename;
		
		int lastDotIndex = filename.lastIndexOf(".");
		if (lastDotIndex >= 0) {
			extension = targetName.substring(lastDotIndex);
			targetName = targetName.substring(0, lastDotIndex);
		} else {
			extension = "";
		}
		this.targetExtension = extension;
	}

	@Override
	public void abort(boolean ignoreInState) {
		// Stopped unconditionally, so even an abort after completion halts the updater.
		stopProgressUpdater();
		TransferState prevState = transfer.getState();
		File localFile = transfer.getLocalFile();
		// Only INITIALIZED or TRANSFERRING transfers are changed; a second abort sees ABORTED and
		// neither deletes nor notifies again.
		if (prevState == TransferState.INITIALIZED || prevState == TransferState.TRANSFERRING) {
			transfer.setState(TransferState.ABORTED);
			Log.d(TAG, "Stopped DOWNLOADING: " + vfsPath);
			
			// remove incomplete file
			Log.i(TAG, "Removing incomplete download: " + localFile.getName());
			if (!localFile.delete()) {
				Log.w(TAG, "Could not remove incomplete download: " + localFile.getName());
			}

			// message parent
			if (!ignoreInState) {
				parent.setStopped(transfer);
			}
		}
	}

	private HttpsURLConnection connect(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setRequestMethod(GET_METHOD);

		// avoid cached response
		conn.setUseCaches(false);
		
		conn.setRequestProperty(HOST_HDR, url.getHost());
		// add cookies for session token
		conn.setRequestProperty(COOKIE_HDR, CookieManager.getInstance().getCookie(url.toString()));
		
		if (useTrustAllFactory) {
			// trust the self-signed certificate the user accepted
			if (trustAllFactory == null) {
				trustAllFactory = TrustAllFactory.initFactory(parent.getTrustedCert());
			}
			conn.setSSLSocketFactory(trustAllFactory);
			conn.setHostnameVerifier(new NullHostNameVerifier());
		}
		
		// connect
		conn.connect();
		
		Log.i(TAG, "SSL handshake complete");
		return conn;
	}
	
	private String readInputStream(InputStream is) {
	    if (is == null) {
	    	return null;
	    }
	    try {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuilder response = new StringBuilder();
			String curLine;
			// readLine drops line terminators, so a multi-line error body is joined without
			// separators.
			while ((curLine = in.readLine()) != null) {
			    response.append(curLine);
			}
			in.close();
			return response.toString();
		} catch (IOException e) {
			Log.e(TAG, "Failed to read stream");
			// just return null
			return null;
		}
	}
	
	@Override
	public void run() {
		
		// A constructor that returned early leaves the state UNINITIALIZED and no local file, so
		// nothing is downloaded.
		if (transfer.getState() != TransferState.INITIALIZED) {
			Log.e(TAG, "DownloadThread was not initialized, cannot download file");
			return;
		}
		
		try {
			transfer.setState(TransferState.TRANSFERRING);
			URL url = transfer.getURL();
			
	        // start progress updater
			startProgressUpdater();
	        
			// establish connection
	        HttpsURLConnection conn = connect(url);
	        
	        // check response code
	        int responseCode = conn.getResponseCode();
	        // getResponseCode returns -1 when the response is not valid HTTP; the request is
	        // retried once on a new connection and that second code is used as is.
	        if (responseCode == -1) {
	        	// could not get a response code here, establish a NEW connection
	        	Log.d(TAG, "A response code for the download request can't be discerned - establishing a new connection");
	        	conn = connect(url);
	        	responseCode = conn.getResponseCode();
	        }
	        if (responseCode != HttpURLConnection.HTTP_OK) {
	        	Log.e(TAG, "Bad response code: " + responseCode);
				String response = readInputStream(conn.getErrorStream());
				if (response != null) {
					Log.d(TAG, "Error response: " + response);
					transfer.setErrorResponse(response);
				}
	        	// abort download
	        	abort(false);

	        	return;
	        }

	        // determine content length
	        String lengthHeader = conn.getHeaderField("Content-Length");
			try {
				// A missing header makes parseLong(null) throw NumberFormatException, so -1 marks
				// the length unknown, disabling the percentage and the completeness check in
				// Transfer.
				transfer.setContentLength(Long.parseLong(lengthHeader));
			} catch (NumberFormatException nfe) {
				transfer.setContentLength(-1);
			}
			
	        // create streams
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
	        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(transfer.getLocalFile()));
	        
	        // read file
	        long bytesTransferred = 0;
	        byte buffer[] = new byte[BUFFER_SIZE];
	        int bytesRead;
	        // Rechecked before each buffer, so a state change made elsewhere, such as by abort,
	        // ends the loop after at most one more write.
	        while (transfer.getState() == TransferState.TRANSFERRING) {
	        	if ((bytesRead = in.read(buffer, 0, buffer.length)) == -1) {
	        		break;
	        	}
	            out.write(buffer, 0, bytesRead);
	            bytesTransferred += bytesRead;
	            
		        // update progress
		        transfer.setBytesTransferred(bytesTransferred);
	        }
	        out.close();
	        in.close();
	        
	        // stop progress updater
	        stopProgressUpdater();
	        
	        // download finished
	        if (transfer.getState() == TransferState.TRANSFERRING) {
	        	// A byte count differing from a known Content-Length, e.g. 800 of 1000, counts as
	        	// a failed download and the file is removed.
	        	if (transfer.isTransferIncomplete()) {
	        		Log.w(TAG, "Download " + transfer.getLocalFileName() + " incomplete");
	        		abort(false);
	        	} else {
	        		transfer.setState(TransferState.FINISHED);
	        		Log.d(TAG, "Download " + vfsPath + " finished");
	        		
	        		// message parent	
	        		parent.setStopped(transfer);
	        	}
	        }

	        
		} catch (IOException e) {
			// A FINISHED transfer is kept; any other state goes through abort, which only acts on
			// INITIALIZED or TRANSFERRING.
			if (transfer.getState() != TransferState.FINISHED) {
				// only generate error if the transfer was NOT already finished
				Log.e(TAG, e.getLocalizedMessage());
				abort(false);
			}
		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.getLocalizedMessage());
			abort(false);
		}
	}

}
