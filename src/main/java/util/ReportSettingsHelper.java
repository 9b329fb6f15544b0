package util;

/** The time-report helper under the name the settings screen imports; core holds it. */
public class ReportSettingsHelper extends core.ReportSettingsHelper {

    public static ReportSettingsHelper getInstance() {
        // The cast holds because core's INSTANCE is created as this subclass.
        return (ReportSettingsHelper) core.ReportSettingsHelper.getInstance();
    }
}
