/*
 * Tries each pattern in turn with a fresh, strict, US-locale SimpleDateFormat. It returns the
 * first date whose parse uses up the whole trimmed text, and null if none does.
 */
package com.garvalix.alquranfull.quranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that podcast feeds carry: RFC 822, ISO 8601, a plain day or a bare year. */
public final class DateParser {
    /**
     * Patterns are tried in this order. Because of the full-length check, a short form such as
     * "yyyy" only matches text that is a bare year.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z",
        "EEE, d MMM yyyy", "d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {}

    /** Returns the date the text holds, or null when no known form reads the whole text. */
    public static Date parse(String text) {
        // text must not be null, since trim() is called on it before anything else.
        final String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter is made for each attempt because SimpleDateFormat is not thread-safe
            // and this method is static.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(trimmed, position);
            // The index check rejects partial matches. "1 Jan 2020 junk" yields a date under "d
            // MMM yyyy", but parsing stops at index 10, short of the length 15, so the loop moves
            // on.
            if ((date != null) && (position.getIndex() == trimmed.length()))
                return date;
        }
        return null;
    }
}
