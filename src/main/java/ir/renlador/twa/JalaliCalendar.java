/*
 * Converts the device's current Gregorian date to the Jalali calendar and formats it as day, month
 * name and year in Persian digits. getTodayString calls toJalali and then toPersianDigits.
 */
package ir.renlador.twa;

import java.util.Calendar;

public class JalaliCalendar {

    private static final String[] MONTH_NAMES = {
        "فروردین", "اردیبهشت", "خرداد",
        "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر",
        "دی", "بهمن", "اسفند"
    };

    public static String getTodayString() {
        Calendar cal = Calendar.getInstance();

        int gy = cal.get(Calendar.YEAR);
        int gm = cal.get(Calendar.MONTH) + 1;
        int gd = cal.get(Calendar.DAY_OF_MONTH);

        int[] jd = toJalali(gy, gm, gd);

        return toPersianDigits(String.valueOf(jd[2]))
                + " " + MONTH_NAMES[jd[1] - 1]
                + " " + toPersianDigits(String.valueOf(jd[0]));
    }

    /**
     * Returns {year, month, day}. For example, 2024-03-20 gives 154923 days after the leap step
     * and 154863 after the shift. That is 12 spans of 12053 with 10227 left (year 1375), then 7
     * spans of 1461 with 0 left (year 1403), giving {1403, 1, 1}.
     */
    public static int[] toJalali(int gy, int gm, int gd) {
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

        int gy2 = gy - 1600;
        int gm2 = gm - 1;
        // Days since the Gregorian epoch year 1600
        int days = 365 * gy2
                + (gy - 1597) / 4
                - (gy - 1501) / 100
                + (gy - 1201) / 400
                + gdm[gm2];
        // Adds this year's leap day once the date is past February. gy2 has the same leap status
        // as gy because 1600 is divisible by 400.
        if (gm2 > 1 && ((gy2 % 4 == 0 && gy2 % 100 != 0) || gy2 % 400 == 0)) {
            days++;
        }
        days += gd - 1 - 79;

        int jy = 979 + 33 * (days / 12053);
        days %= 12053;

        jy += 4 * (days / 1461);
        days %= 1461;

        // The first year of each 1461-day span has 366 days, so later remainders are shifted back
        // by one before dividing by 365.
        if (days >= 366) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }

        int[] jdm = {31,31,31,31,31,31,30,30,30,30,30,29};
        int jm = 0;
        while (jm < 11 && days >= jdm[jm]) {
            days -= jdm[jm];
            jm++;
        }

        return new int[]{jy, jm + 1, days + 1};
    }

    public static String toPersianDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                // 0x06F0 is the Extended Arabic-Indic zero, so '5' becomes U+06F5; all other
                // characters pass through unchanged.
                c = (char) (0x06F0 + (c - '0'));
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
