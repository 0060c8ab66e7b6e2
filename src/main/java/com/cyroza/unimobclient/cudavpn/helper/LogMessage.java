/*
 * Holds one log entry's level, tag and text and renders it as a single CRLF-terminated line.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public class LogMessage {

    private String m_strTag;
    private String m_strMessage;
    private ELogLevel m_eLogLevel;

    LogMessage(String tag, String message)
    {
        // The two-argument constructor defaults the level to ERROR.
        m_eLogLevel = ELogLevel.ERROR;

        m_strTag = tag;
        m_strMessage = message;
    }

    LogMessage(ELogLevel level, String tag, String message)
    {
        m_eLogLevel = level;

        m_strTag = tag;
        m_strMessage = message;
    }

    public String FormatMessage()
    {
        // For example, level DEBUG, tag "Net" and text "up" give "D - Net: up\r\n".
        return this.m_eLogLevel.toString()+ " - " + this.m_strTag + ": " + this.m_strMessage + "\r\n";
    }
}
