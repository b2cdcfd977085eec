package com.brasavel.widget;

import android.content.Context;
import android.view.View;

/**
 * The hour-range picker of SportRemindActivity, around the view it inflates.
 */
public class LocationFrequenyDialog extends MessageDialog {

    public LocationFrequenyDialog(Context context, int theme, View content) {
        super(context, theme, content);
    }
}
