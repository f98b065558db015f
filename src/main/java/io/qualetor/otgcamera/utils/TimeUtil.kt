/*
 * Formats the current clock as a date-time string and a millisecond count as a minutes:seconds
 * label.
 */
package io.qualetor.otgcamera.utils

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {

    private const val pattern = "yyyy-MM-dd HH:mm:ss"

    /**
     *获取当前系统时间
     */
    fun getCurrentTime(): String {
        val date = Date()
        // A new formatter is built on each call and uses the default locale and time zone.
        val sdf = SimpleDateFormat(pattern)
        return sdf.format(date)
    }

    /**
     * Input is milliseconds, truncated to whole seconds; minutes and seconds under ten get a
     * leading zero.
     */
    fun transTime(time: Int): String {
        var min: Int
        var sec: Int
        return if (time < 10000) {
            "00:0${time / 1000}"
        } else if (time < 60000) {
            "00:${time / 1000}"
        } else if (time < 600000) {
            // For example, 75500 gives min 1 and sec 15500, so "01:15"; at 600000 and above,
            // minutes are not padded.
            min = time / 60000
            sec = time - min * 60000
            if (sec < 10000) {
                "0$min:0${sec / 1000}"
            } else {
                "0$min:${sec / 1000}"
            }

        } else {
            min = time / 60000
            sec = time - min * 60000
            if (sec < 10000) {
                "$min:0${sec / 1000}"
            } else {
                "$min:${sec / 1000}"
            }
        }
    }
}
