package com.valtazo.stocks.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    /**
     * The US stock market's time zone.
     */
    public static final ZoneId EST = ZoneId.of("America/New_York");
    /**
     * Zero-padded fields make string order match date order, e.g. "2020-09-05" < "2020-10-01".
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * @return the date of the time in the US market's time zone as yyyy-MM-dd, the form of the
     * split ex-dates, so dates compare as strings
     */
    public static String getDate(long millis) {
        // America/New_York follows daylight saving, so the offset is -5 or -4 hours despite the
        // constant's name.
        return Instant.ofEpochMilli(millis).atZone(EST).format(DATE_FORMAT);
    }

    /**
     * @return true if the time is after the latest 9:00 UTC that has passed: today's if it is past
     * 9:00 UTC now, otherwise yesterday's
     */
    public static boolean isAfter9UTC(long millis) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // Midnight UTC plus 9 hours. At 08:00 UTC the check below moves it to 09:00 of the
        // previous day.
        ZonedDateTime nine = now.truncatedTo(ChronoUnit.DAYS).withHour(9);

        if (now.isBefore(nine))
            nine = nine.minusDays(1);

        // The comparison is strict, so exactly 9:00 UTC does not count as after.
        return millis > nine.toInstant().toEpochMilli();
    }

    /**
     * @return true if the two times are less than 24 hours apart
     */
    public static boolean within24Hours(long a, long b) {
        // Order does not matter. Times exactly 24 hours apart give false.
        return Math.abs(b - a) < DAY_MILLIS;
    }

}
