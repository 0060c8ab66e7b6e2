/*
 * Lists three log levels, each carrying a numeric value 0 to 2 and a one-letter tag.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public enum ELogLevel {
    ERROR(0),
    DEBUG(1),
    VERBOSE(2);

    private int m_value;

    ELogLevel(int value)
    {
        this.m_value = value;
    }

    public int getValue()
    {
        return this.m_value;
    }

    @Override
    public String toString()
    {
        // Produces the prefix that LogMessage.FormatMessage puts before each line, for example
        // DEBUG gives "D".
        switch(this.m_value)
        {
            case 0:
                return "E";
            case 1:
                return "D";
            case 2:
                return "V";
        }
        return "X";
    }
}
