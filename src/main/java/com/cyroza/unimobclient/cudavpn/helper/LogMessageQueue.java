/*
 * Keeps an in-memory list of LogMessage entries behind a lazily created shared instance.
 * addMessage appends an entry and echoes it to logcat at verbose level, and clear empties the
 * list; nothing else removes entries.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogMessageQueue {
    private static final String TAG = "CudaVPN_VPNClientLog";

    private static LogMessageQueue mInstance = null;

    //array
    private List<LogMessage> mContent = null;

    public LogMessageQueue()
    {
        mContent = new ArrayList<LogMessage>();
    }


    /**
     * Synchronized so two first callers cannot each create an instance; later calls return the
     * same object.
     */
    public static synchronized LogMessageQueue getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new LogMessageQueue();
        }

        return mInstance;
    }

    /**
     * Returns the backing list itself, so callers see later additions and clears.
     */
    public List<LogMessage> getContent()
    {
        return mContent;
    }

    public void addMessage(ELogLevel level, String tag, String message)
    {
        Log.v(TAG, "VPNClientLog-addMessage(" + level + ", " + tag + ", " + message);
        this.mContent.add(new LogMessage(level, tag, message));
    }

    public void clear()
    {
        Log.v(TAG, "VPNClientLog-clear()");
        this.mContent.clear();
    }
}
