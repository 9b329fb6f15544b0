/*
 * Converts between solar dates and lunar dates for the years 2024 to 2030 using per-year tables
 * indexed by year minus START_YEAR. The tables hold the solar month and day of each lunar new
 * year, twelve month-length flags, and the leap month's position and length. Both conversions
 * anchor at midnight of that new-year date in the Asia/Shanghai zone and count whole days from it.
 * The zodiac, stem-branch and solar leap-year helpers use plain arithmetic and none of the tables.
 */
package com.cyderel.toolbox;

import java.util.Calendar;
import java.util.TimeZone;

public class LunarCalendar {

    private static final int START_YEAR = 2024;
    private static final int END_YEAR = 2030;

    private static final int[] LUNAR_NEW_YEAR_MONTH = {2, 1, 2, 2, 1, 2, 2};
    private static final int[] LUNAR_NEW_YEAR_DAY = {10, 29, 17, 6, 26, 13, 3};

    /**
     * A flag of 1 means a 30-day month and any other value means 29 days, with one row per year.
     */
    private static final int[][] MONTH_LENGTHS = {
        {0,1,0,0,1,0,1,1,0,1,1,0},
        {1,0,1,0,0,1,1,0,1,1,1,0},
        {1,0,1,0,0,1,0,0,1,1,1,0},
        {1,1,0,1,0,0,1,0,0,1,1,0},
        {1,1,1,0,1,0,1,0,0,1,1,0},
        {1,1,0,1,0,1,0,1,0,0,1,1},
        {0,1,0,1,1,0,1,0,1,0,1,0},
    };

    /**
     * The number of the month that is followed by a leap month, or 0 for none (2025 闰六月,
     * 2028 闰五月).
     */
    private static final int[] LEAP_MONTH = {
        0, 6, 0, 0, 5, 0, 0
    };

    /** The days of each year's leap month (both 29), 0 without one. */
    private static final int[] LEAP_MONTH_DAYS = {
        0, 29, 0, 0, 29, 0, 0
    };

    /**
     * Returns null for years outside the table. Example: 2024, month 3, day 5, no leap: 29 + 30 +
     * 4 = 63 days after Feb 10, giving Apr 13.
     */
    public static Calendar lunarToSolar(int lunarYear, int lunarMonth, int lunarDay, boolean isLeapMonth) {
        int idx = lunarYear - START_YEAR;
        // Valid indices run from 0 to 6 inclusive, one for each of the seven entries in every
        // table.
        if (idx < 0 || idx > END_YEAR - START_YEAR) {
            return null;
        }
        int nyMonth = LUNAR_NEW_YEAR_MONTH[idx];
        int nyDay = LUNAR_NEW_YEAR_DAY[idx];
        int[] monthLens = MONTH_LENGTHS[idx];
        int leapMonth = LEAP_MONTH[idx];

        // A fixed zone keeps the date the same whatever the device's own time zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.set(lunarYear, nyMonth - 1, nyDay, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int totalDays = 0;
        // Whole months before the target are summed. A leap month that follows an earlier month
        // number is counted too, so in 2025 month 7 includes the 29 leap days after month 6.
        for (int m = 1; m < lunarMonth; m++) {
            totalDays += (monthLens[m - 1] == 1) ? 30 : 29;
            if (leapMonth > 0 && leapMonth == m) {
                totalDays += LEAP_MONTH_DAYS[idx];
            }
        }
        // A leap month comes after its regular namesake, so that regular month's length is skipped
        // first.
        if (isLeapMonth && leapMonth == lunarMonth) {
            totalDays += (monthLens[leapMonth - 1] == 1) ? 30 : 29;
        }
        // Days are zero-based from the month's first day, so day 1 adds nothing.
        totalDays += lunarDay - 1;

        // add rolls over month and year boundaries, so a large offset can land in the next solar
        // year.
        cal.add(Calendar.DAY_OF_MONTH, totalDays);
        return cal;
    }

    // Returns {lunar year, lunar month (negative for a leap month), lunar day, month marker}.
    public static int[] solarToLunar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int idx = year - START_YEAR;
        if (idx < 0 || idx > END_YEAR - START_YEAR) {
            // Outside the table the input is returned unchanged with a marker of 0. Converted
            // results never use 0 there, because their month is 1 to 12 or negative.
            return new int[]{year, month, day, 0};
        }

        int nyMonth = LUNAR_NEW_YEAR_MONTH[idx];
        int nyDay = LUNAR_NEW_YEAR_DAY[idx];
        int[] monthLens = MONTH_LENGTHS[idx];
        int leapMonth = LEAP_MONTH[idx];

        Calendar nyCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        nyCal.set(year, nyMonth - 1, nyDay, 0, 0, 0);
        nyCal.set(Calendar.MILLISECOND, 0);

        long diffMs = cal.getTimeInMillis() - nyCal.getTimeInMillis();
        long diffDays = diffMs / (24 * 60 * 60 * 1000L);

        // A date before this year's new year belongs to the previous lunar year. Before the 2024
        // new year, which has no earlier table row, the input is returned unchanged.
        if (diffDays < 0) {
            int prevYear = year - 1;
            if (prevYear < START_YEAR) return new int[]{year, month, day, 0};
            int pIdx = prevYear - START_YEAR;
            int pNyMonth = LUNAR_NEW_YEAR_MONTH[pIdx];
            int pNyDay = LUNAR_NEW_YEAR_DAY[pIdx];
            int[] pMonthLens = MONTH_LENGTHS[pIdx];
            int pLeapMonth = LEAP_MONTH[pIdx];

            Calendar pNyCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            pNyCal.set(prevYear, pNyMonth - 1, pNyDay, 0, 0, 0);
            pNyCal.set(Calendar.MILLISECOND, 0);
            long pDiffMs = cal.getTimeInMillis() - pNyCal.getTimeInMillis();
            long pDiffDays = pDiffMs / (24 * 60 * 60 * 1000L);

            int mon = 12;
            int day2 = (int)(pDiffDays - 11);
            int cumDays = 0;
            // Example: 2025-01-01 is 326 days after 2024-02-10, and the 2024 cumulative lengths
            // reach 325 after month 11 and 354 after month 12, so month 12 is found with offset 1.
            for (int m = 1; m <= 12; m++) {
                int len = pMonthLens[m - 1] == 1 ? 30 : 29;
                cumDays += len;
                if (pDiffDays < cumDays) {
                    mon = m;
                    day2 = (int)(pDiffDays - (cumDays - len));
                    break;
                }
                // The leap month follows the regular month with the same number.
                if (pLeapMonth > 0 && pLeapMonth == m) {
                    cumDays += LEAP_MONTH_DAYS[pIdx];
                    if (pDiffDays < cumDays) {
                        mon = -m;
                        day2 = (int)(pDiffDays - (cumDays - LEAP_MONTH_DAYS[pIdx]));
                        break;
                    }
                }
            }
            // The offset is zero-based, so adding 1 gives the lunar day, which is 2 in the example
            // above.
            return new int[]{prevYear, mon, day2 + 1, mon};
        }

        int cumDays = 0;
        for (int m = 1; m <= 12; m++) {
            int len = monthLens[m - 1] == 1 ? 30 : 29;
            // A leap month spans two consecutive blocks, the regular month and then the leap month
            // of LEAP_MONTH_DAYS, reported with a negative month number.
            int nextCum = cumDays + ((leapMonth > 0 && leapMonth == m) ? len + LEAP_MONTH_DAYS[idx] : len);
            // The first block whose end passes diffDays holds the date, and a day past the regular
            // month's length falls inside the leap part.
            if (diffDays < nextCum) {
                if (leapMonth > 0 && leapMonth == m && diffDays >= cumDays + len) {
                    return new int[]{year, -leapMonth, (int)(diffDays - cumDays - len + 1), -leapMonth};
                }
                return new int[]{year, m, (int)(diffDays - cumDays + 1), m};
            }
            cumDays = nextCum;
        }
        // Reached only when diffDays is beyond every month block of the year.
        return new int[]{year, 12, 30, 12};
    }

    public static String getZodiac(int year) {
        String[] zodiacs = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
        // 1996 was a rat year. Double modulo keeps the index in 0..11 for years before 1996.
        // Example: 1995 gives (-1 % 12 + 12) % 12 = 11 (猪), 2024 gives 28 % 12 = 4 (龙).
        int idx = ((year - 1996) % 12 + 12) % 12;
        return zodiacs[idx];
    }

    public static String getGanZhi(int year) {
        String[] tiangan = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
        String[] dizhi = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
        // Year 4 maps to index 0 in both lists. Example: 2024 gives diff 2020, stem index 0 and
        // branch index 4, which is 甲辰.
        int diff = year - 4;
        int tg = ((diff % 10) + 10) % 10;
        int dz = ((diff % 12) + 12) % 12;
        return tiangan[tg] + dizhi[dz];
    }

    public static boolean isSolarLeapYear(int year) {
        // This is the Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }

    /**
     * month must be 1 to 12, because any other value indexes outside days.
     */
    public static int getSolarMonthDays(int year, int month) {
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (month == 2 && isSolarLeapYear(year)) return 29;
        return days[month - 1];
    }
}
