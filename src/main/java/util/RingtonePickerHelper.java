/*
 * Passes the request straight to RingtoneHelper.showPicker, moving the ringtone type from the
 * third argument to the last and keeping the other arguments in order.
 */
package util;

import android.content.Context;
import android.widget.TextView;

import com.cyderel.toolbox.RingtoneHelper;

/** The report-sound picker: RingtoneHelper's typed picker, built-in sounds first. */
public class RingtonePickerHelper {

    public static void show(Context context, String title, int ringtoneType, String current,
                            TextView nameView, RingtoneHelper.OnRingtoneSelected listener) {
        RingtoneHelper.showPicker(context, title, current, nameView, listener, ringtoneType);
    }
}
