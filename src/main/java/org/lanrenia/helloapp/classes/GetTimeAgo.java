/*
 * Turns an epoch-millisecond timestamp into a short relative phrase by comparing it with the
 * current clock, using fixed minute, hour and day thresholds.
 */
package org.lanrenia.helloapp.classes;

import android.content.Context;

public class GetTimeAgo {

    /**
     * One minute is 60,000 ms, so HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * time is in epoch milliseconds; a time in the future reads as "just now".
     */
    public static String getTimeAgo(long time, Context ctx) {
        // The difference is negative for a future time, which falls into the first branch.
        long diff = System.currentTimeMillis() - time;

        if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            // Integer division truncates the value. A diff of 150,000 ms gives 150000/60000 = 2,
            // so "2 minutes ago". A diff of 119,999 ms is still caught above as "a minute ago".
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        } else {
            return diff / DAY + " days ago";
        }
    }
}
