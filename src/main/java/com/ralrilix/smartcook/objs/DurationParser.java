/*
 * Extracts a cooking duration from the static sourceText: the first number before 分 counts as
 * minutes and the first number before 秒 as seconds, summed into totalSeconds.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 從語音文字取出「XX 分 XX 秒」，總長以秒計
 */
public class DurationParser {

    public static String sourceText = "";
    private int totalSeconds;

    public DurationParser(Context context) {
    }

    /**
     * @return 找到分或秒時為 true
     */
    public boolean parseDuration() {
        totalSeconds = 0;
        // Only the first match of each unit counts; for example, "煮 2 分 30 秒" gives 120 + 30 =
        // 150, and "30 秒" alone gives 30.
        Matcher minutes = Pattern.compile("(\\d+)\\s*分").matcher(sourceText);
        Matcher seconds = Pattern.compile("(\\d+)\\s*秒").matcher(sourceText);
        boolean found = false;
        if (minutes.find()) {
            // A digit run too long for an int makes parseInt throw NumberFormatException.
            totalSeconds += Integer.parseInt(minutes.group(1)) * 60;
            found = true;
        }
        if (seconds.find()) {
            totalSeconds += Integer.parseInt(seconds.group(1));
            found = true;
        }
        return found;
    }

    /**
     * @return 總秒數，例如 150 為 2 分 30 秒
     */
    public int getTotalSeconds() {
        return totalSeconds;
    }
}
