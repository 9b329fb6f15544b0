package core;

import com.cyderel.toolbox.TimePeriod;

import java.util.Locale;

/**
 * One time-report period. Both ends count as inside; an end before the start runs past midnight.
 */
public class TimeReportPeriod implements TimePeriod {

    /**
     * Shared by all instances and guarded by the class lock in the constructor.
     */
    private static long lastId;

    public long id;
    public boolean enabled = true;
    public int startHour, startMinute, endHour, endMinute;

    /** A new period is enabled and gets an id no other period made in this process has. */
    public TimeReportPeriod(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        synchronized (TimeReportPeriod.class) {
            // Two periods made in the same millisecond T get T and T + 1, so ids keep rising.
            id = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        }
    }

    public String getRangeText() {
        // Locale.US keeps ASCII digits on any device, e.g. 22:00-06:30.
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
