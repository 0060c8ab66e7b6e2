/*
 * Collects lines of text in a lazily created shared list. addLine appends a line and writes it to
 * logcat at verbose level, and clear empties the list.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkSettings {
    private static final String TAG = "CudaVPN_NetworkSettings";

    private static NetworkSettings mInstance = null;

    //array
    private List<String> mContent = null;

    public NetworkSettings()
    {
        mContent = new ArrayList<String>();
    }


    /**
     * Synchronized so concurrent first calls still create one instance, which every later call
     * returns.
     */
    public static synchronized NetworkSettings getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new NetworkSettings();
        }

        return mInstance;
    }

    /**
     * Hands out the live backing list rather than a snapshot, so later lines and clears show up in
     * it.
     */
    public List<String> getContent()
    {
        return mContent;
    }

    public void addLine(String line)
    {
        Log.v(TAG, "NetworkSettings-addLine(): " + line);
        this.mContent.add(line);
    }

    public void clear()
    {
        Log.v(TAG, "NetworkSettings-clear()");
        this.mContent.clear();
    }
}
