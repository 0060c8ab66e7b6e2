/*
 * Carries one log message and writes it to a Parcel as a single string, which CREATOR reads back
 * into a new LogItem.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One log line. Parcelable so LogItemArrayAdapter can hand it to its handler in a Bundle.
 */
public class LogItem implements Parcelable {

    private final String m_strMessage;

    public LogItem(String message) {
        m_strMessage = message;
    }

    public String getMessage() {
        return m_strMessage;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read exactly what is written here; a null message comes back null.
        out.writeString(m_strMessage);
    }

    public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel source) {
            return new LogItem(source.readString());
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
