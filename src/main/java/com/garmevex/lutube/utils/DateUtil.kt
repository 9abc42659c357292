/*
 * Formats a millisecond timestamp passed as text, using the device time zone. Non-numeric text
 * throws NumberFormatException.
 */
package com.garmevex.lutube.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    /** Milliseconds as "yyyy-MM-dd HH:mm". */
    fun TimeYMDHM(millis: String): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis.toLong()))
}
