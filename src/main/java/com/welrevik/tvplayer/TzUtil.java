package com.welrevik.tvplayer;

import java.time.Instant;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * UTC-offset computation: java.time on API 26+, with a {@link TimeZone}
 * fallback for older devices or when java.time can't resolve the id.
 */
public final class TzUtil {
    private TzUtil() {}

    /** UTC offset in seconds for {@code tzName} at {@code epochSec}, or null if it can't be resolved. */
    public static Integer offset(String tzName, long epochSec, int sdkInt) {
        if (tzName == null || tzName.isEmpty()) return null;
        // A null from java.time falls through to the TimeZone lookup.
        if (sdkInt >= 26) {
            Integer off = JavaTime.offset(tzName, epochSec);
            if (off != null) return off;
        }
        return legacy(tzName, epochSec);
    }

    /**
     * Fallback using {@link TimeZone}: the offset at the timestamp itself (so it
     * honors DST history). {@link TimeZone#getTimeZone(String)} silently falls back
     * to GMT when an id isn't recognized, so {@link TimeZone#getAvailableIDs()} is
     * checked first to avoid returning a wrong answer.
     */
    static Integer legacy(String tzName, long epochSec) {
        boolean isKnown = false;
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.equals(tzName)) { isKnown = true; break; }
        }
        if (!isKnown) return null;
        TimeZone zone = TimeZone.getTimeZone(tzName);
        // getOffset takes milliseconds and returns milliseconds, e.g. epochSec 1000 is passed as
        // 1,000,000 and a result of 3,600,000 becomes 3600.
        return zone.getOffset(epochSec * 1000) / 1000;
    }

    /** java.time lookup, only called on API 26+. */
    static final class JavaTime {
        /** UTC offset in seconds at {@code epochSec}, or null on failure. */
        static Integer offset(String tzName, long epochSec) {
            try {
                // Throws for ids it can't resolve, which is turned into null below.
                ZoneId zone = ZoneId.of(tzName);
                // The offset at that instant, so daylight saving in effect then is included.
                return zone.getRules().getOffset(Instant.ofEpochSecond(epochSec)).getTotalSeconds();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
