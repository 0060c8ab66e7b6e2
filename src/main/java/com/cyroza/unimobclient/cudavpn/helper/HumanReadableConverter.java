/*
 * Formats a byte count as text in decimal (1000, "kB") or binary (1024, "KiB") units.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import java.util.Locale;

public class HumanReadableConverter {

	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp is the largest power of unit not above bytes. For example, 1536 in binary units
	    // gives exp 1 and "1.5 KiB".
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format(Locale.getDefault(),"%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
