package com.cyroza.filetransfers;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadThread extends TransferThread implements Runnable {
    private static final String TAG = "Xfers.UploadThread";
    public static final String MULTIPART_FORM_DATA_HDR = "multipart/form-data;boundary=";
    public static final String CONTENT_TYPE_HDR = "Content-Type";
    public static final String CONTENT_DISPOSITION_KEY = "Content-Disposition: form-data; name=\"";

    private static final String CRLF = "\r\n";
    private static final String POST_METHOD = "POST";

    private String csrfKey;
    private String csrfToken;
    private String boundary;
    private String vfsId;
    private String destination;

    public UploadThread(TransferService service, UpTransfer tr, boolean useTrustAllFactory,
                        String vfsId, String destination, String csrfKey, String csrfToken) {
        super(service, tr, useTrustAllFactory);
        this.vfsId = vfsId;
        this.destination = destination;
        this.csrfKey = csrfKey;
        this.csrfToken = csrfToken;
        this.boundary = "--------------------" + tr.getIdStr() + "-" + tr.getStartTime();
        Log.d(TAG, "Uploading from: " + tr.getLocalFilePath());
        // Set the state of the transfer to initialized since we created a thread for work
        tr.setState(TransferState.INITIALIZED);
    }

    @Override
    public void abort(boolean aborted) {
        stopProgressUpdater();
        // Only cancel if we have not finished or aborted this thread already
        TransferState state = transfer.getState();
        if (state == TransferState.INITIALIZED || state == TransferState.TRANSFERRING) {
            transfer.setState(TransferState.ABORTED);
            Log.d(TAG, "Stopped UPLOADING: " + transfer.getLocalFileName());
            if (!aborted) {
                parent.setStopped(transfer);
            }
        }
    }

    // Append a multipart form data block
    private static final String TWO_HYPHENS = "--";
    private static final String FILE_NAME = "\"; filename=\"";
    private static final String CONTENT_TYPE_PREFIX = "Content-Type: ";

    private void appendContentBlock(StringBuffer buf, String contentType, String name, String value) {
        buf.append(CRLF);
        buf.append(TWO_HYPHENS).append(boundary).append(CRLF);
        buf.append(CONTENT_DISPOSITION_KEY).append(name).append("\"").append(CRLF);
        if (!contentType.isEmpty()) {
            buf.append(CONTENT_TYPE_PREFIX).append(contentType).append(CRLF);
        }
        buf.append(CRLF);
        buf.append(value);
    }

    public void run() {
        if (transfer.getState() != TransferState.INITIALIZED) {
            Log.e(TAG, "UploadThread was not initialized, cannot upload file");
            return;
        }
        try {
            transfer.setState(TransferState.TRANSFERRING);
            URL url = transfer.getURL();
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(POST_METHOD);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty(HOST_HDR, url.getHost());
            // Set the session cookie from the CookieManager
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url.toString());
            conn.setRequestProperty(COOKIE_HDR, cookie);
            String contentType =
                    MULTIPART_FORM_DATA_HDR + boundary;
            conn.setRequestProperty(CONTENT_TYPE_HDR, contentType);

            String localFileName = transfer.getLocalFileName();
            long fileSize = ((UpTransfer) transfer).getLocalFileSize();

            StringBuffer multipartHeader = new StringBuffer();
            Log.d(TAG, "localFileName: " + localFileName);
            Log.d(TAG, "fileSize: " + fileSize);
            appendContentBlock(multipartHeader, "", csrfKey, csrfToken);
            appendContentBlock(multipartHeader, "", "vfsId", vfsId);
            appendContentBlock(multipartHeader, "", "destination", destination);
            String fileSizeTxt = "[" + fileSize + "]";
            appendContentBlock(multipartHeader, "", "sizes[]", fileSizeTxt);
            // File part header carrying the file name; the file data follows it
            String fileHdr = "files[]" + FILE_NAME + localFileName;
            appendContentBlock(multipartHeader, "application/octet-stream", fileHdr, "");
            byte[] multipartHdr = multipartHeader.toString().getBytes();
            // We need the tail of the multipart header in order to calculate the content length
            String tailHdr = CRLF + TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF;
            long contentLen = multipartHdr.length + fileSize + tailHdr.length();
            transfer.setContentLength(contentLen);
            // Stream the whole multipart body with a fixed content length
            conn.setRequestProperty("Content-Length", "" + contentLen);
            conn.setFixedLengthStreamingMode(contentLen);
            if (useTrustAllFactory) {
                if (trustAllFactory == null) {
                    try {
                        trustAllFactory = TrustAllFactory.initFactory(parent.getTrustedCert());
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        abort(false);
                        return;
                    }
                }
                conn.setSSLSocketFactory(trustAllFactory);
                conn.setHostnameVerifier(new NullHostNameVerifier());
            }
            try {
                conn.connect();
            } catch (IOException io) {
                Log.e(TAG, "SSL handshake error");
                abort(false);
                return;
            }
            Log.i(TAG, "SSL handshake complete");
            startProgressUpdater();
            BufferedInputStream bis = new BufferedInputStream(((UpTransfer) transfer).getLocalFileInputStream());
            MeteredBufferedOutputStream wr = new MeteredBufferedOutputStream(conn.getOutputStream());
            // Write our header bytes before we enter the chunked file loop
            wr.meteredWrite(multipartHdr);
            transfer.setBytesTransferred(wr.written());
            byte[] buffer = new byte[BUFFER_SIZE];
            while (transfer.getState() == TransferState.TRANSFERRING) {
                int bytesRead = bis.read(buffer, 0, BUFFER_SIZE);
                if (bytesRead == -1) {
                    // -1 means EOF
                    break;
                }
                wr.meteredWrite(buffer, 0, bytesRead);
                transfer.setBytesTransferred(wr.written());
            }
            bis.close();
            // Write the tail of the multipart form message to terminate the resource
            wr.meteredWrite(tailHdr.getBytes());
            transfer.setBytesTransferred(wr.written());
            wr.close();
            transfer.setBytesTransferred(wr.written());
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // If we get a non-200 response we have failed, abort
                Log.e(TAG, "Bad response code: " + responseCode);
                abort(false);
                return;
            }
            stopProgressUpdater();
            // Only finish the transfer if it was not aborted while writing
            if (transfer.getState() == TransferState.TRANSFERRING) {

                if (transfer.isTransferIncomplete()) {
                    Log.w(TAG, "Upload " + localFileName + " incomplete");
                    abort(false);
                } else {
                    transfer.setState(TransferState.FINISHED);
                    Log.d(TAG, "Upload " + localFileName + " finished");
                    parent.setStopped(transfer);
                }

            }
        } catch (IOException e) {
            if (transfer.getState() != TransferState.FINISHED) {
                Log.e(TAG, e.getLocalizedMessage());
                abort(false);
            }
        }
    }

    // An Output Stream class to enable totalling out the multipart form headers and data as
    // they are written to the server.
    private class MeteredBufferedOutputStream extends BufferedOutputStream {
        private long fed = 0;

        public MeteredBufferedOutputStream(OutputStream out) {
            super(out);
        }

        public void meteredWrite(byte[] b, int off, int len) throws IOException {
            // Count the bytes handed to the stream
            fed += len;
            write(b, off, len);
        }

        public void meteredWrite(byte[] b) throws IOException {
            // Count the bytes handed to the stream
            fed += b.length;
            write(b);
        }

        // Bytes handed in minus bytes still held in the buffer
        public long written() {
            return fed - count;
        }
    }
}
