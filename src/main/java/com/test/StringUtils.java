/*
 * Text helpers: findUrl collects each http or https match of one precompiled pattern, and
 * isNotEmpty tests for a non-null, non-empty string.
 */
package com.test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * The class has no spaces or CJK characters, so a match ends at either; in "x?y=1 再看" the URL
     * ends before the space.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

    /**
     * The http(s) URLs in text, in the order they appear.
     */
    public static List<String> findUrl(String text) {
        List<String> urls = new ArrayList<String>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
