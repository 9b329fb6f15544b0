package com.cyderel.toolbox;

/** A time-report period as the settings screen counts it; core.TimeReportPeriod is the one type. */
public interface TimePeriod {
    boolean isEnabled();
}
