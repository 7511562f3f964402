package app.prilalor.ui.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {

    /**
     * Clock time in the device time zone, "hh:mm a", e.g. "06:05 AM".
     */
    @JvmStatic
    fun formatTIMEIN12HRS(date: Date): String {
        return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date)
    }

    /**
     * Date and time in the RFC 822 layout, "EEE, dd MMM yyyy HH:mm:ss Z", in the device time zone.
     */
    @JvmStatic
    fun formatRFC822(date: Date): String {
        return SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.getDefault()).format(date)
    }
}
