/*
 * Describes an upload whose source is a content Uri. The base Transfer gets type UPLOAD and the
 * target directory. The file's display name and size are read by querying the content resolver,
 * and its data is opened there as a stream for sending.
 */
package com.cyroza.filetransfers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class UpTransfer extends Transfer {
    private final Uri localFileUri;
    private final Context context;

    public UpTransfer(URL url, String targetDir, Uri fileUri, Context context) {
        super(url, TransferType.UPLOAD);
        setTargetDir(targetDir);
        this.localFileUri = fileUri;
        this.context = context;
    }

    /**
     * Gives only the Uri's path part, which for a content Uri need not be a file system path.
     */
    public String getLocalFilePath() {
        return localFileUri.getPath();
    }

    @Override
    public String getLocalFileName() {
        // The display name for an uploaded file differs from the path
        Cursor returnCursor = context.getContentResolver().query(localFileUri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    public long getLocalFileSize() {
        Cursor returnCursor = context.getContentResolver().query(localFileUri, null, null, null, null);
        // The size is the SIZE column of the first row returned; each call runs a fresh query and
        // closes its cursor.
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        long size = returnCursor.getLong(sizeIndex);
        returnCursor.close();
        return size;
    }

    public InputStream getLocalFileInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(localFileUri);
    }

}
