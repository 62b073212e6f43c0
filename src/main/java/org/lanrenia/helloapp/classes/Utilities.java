package org.lanrenia.helloapp.classes;

public class Utilities {

    /**
     * Position in milliseconds for a seek-bar value of 0 to 100.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /**
     * Percentage of total played at current, 0 while the duration is unknown.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }
}
