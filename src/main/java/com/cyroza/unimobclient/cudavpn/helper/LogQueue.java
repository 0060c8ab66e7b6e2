/*
 * Keeps the most recent 100 LogItem entries in a static queue and pushes each new entry to
 * registered listeners. All its methods synchronize on the class, so registration, appending and
 * notification do not interleave.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import java.util.LinkedList;
import java.util.Vector;

public class LogQueue {
    
    private static final int MAXENTRIES = 100;

    private static Vector<LogListener> mListLogListeners = new Vector<LogQueue.LogListener>();

    public static LinkedList<LogItem>   mLogQueue = new LinkedList<LogItem>();

    public static synchronized void addLogListener(LogListener logListener) {
        mListLogListeners.add(logListener);
    }

    public static synchronized void removeLogListener(LogListener logListener) {
        mListLogListeners.remove(logListener);
    }
    
    public static synchronized void logMessage(String message)
    {
        addLogMessage(new LogItem(message));
    }
    
    /**
     * Appends the entry, then drops the oldest once the queue exceeds MAXENTRIES, so the 101st
     * entry evicts the first. Listeners are then called one by one on the caller's thread while
     * the class lock is still held.
     */
    public static synchronized void addLogMessage(LogItem logItem) {
        mLogQueue.addLast(logItem);
        
        if ( mLogQueue.size() > MAXENTRIES ) {
            mLogQueue.removeFirst();
        }
        
        for (LogListener logListener : mListLogListeners) {
            logListener.notify(logItem);
        }
    }


    public interface LogListener {
        void notify(LogItem logItem);
    }
}
