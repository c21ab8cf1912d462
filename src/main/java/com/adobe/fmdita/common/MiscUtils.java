/*
 * Parses a time of day by matching it first, so null or malformed input yields null and never an
 * exception.
 */
package com.adobe.fmdita.common;

import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MiscUtils {

    // H:MM or HH:MM on the 24 hour clock, e.g. 0:00 or 15:30
    private static final Pattern TIME = Pattern.compile("([01]?\\d|2[0-3]):([0-5]\\d)");

    private MiscUtils() {
    }

    /**
     * @return the time of day given as H:MM or HH:MM, or null when time is null or not in that form
     */
    public static LocalTime getParsedTime(String time) {
        if (time == null) {
            return null;
        }
        Matcher matcher = TIME.matcher(time);
        // The pattern already limits hours to 0–23 and minutes to 00–59, so LocalTime.of cannot
        // throw: "25:99" fails the match and gives null, while "7:05" gives 07:05.
        return matcher.matches() ? LocalTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))) : null;
    }
}
