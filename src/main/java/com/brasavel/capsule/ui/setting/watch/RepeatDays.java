package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brasavel.capsule.R;

import java.util.Locale;

/**
 * The weekday repeat expressions of the watch's schedules: seven '0'/'1' characters, the i-th for
 * the i-th entry of R.array.week_days. Also the hour and minute labels of their wheel dialogs.
 */
final class RepeatDays {

    interface Listener {
        void onChosen(String expression);
    }

    static final String[] HOURS = labels(24);
    static final String[] MINUTES = labels(60);

    private RepeatDays() {
    }

    private static String[] labels(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.US, "%02d", i);
        }
        return labels;
    }

    static boolean isSet(String expression, int day) {
        return expression != null && day < expression.length() && expression.charAt(day) == '1';
    }

    /** The short names of the chosen days; empty when none is chosen. */
    static String text(Context context, String expression) {
        String[] days = context.getResources().getStringArray(R.array.week_days_short);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (isSet(expression, i)) {
                text.append(text.length() == 0 ? "" : " ").append(days[i]);
            }
        }
        return text.toString();
    }

    /** Lets the user tick days, starting from expression; OK hands the new expression on. */
    static void choose(Context context, String expression, final Listener listener) {
        String[] days = context.getResources().getStringArray(R.array.week_days);
        final boolean[] checked = new boolean[days.length];
        for (int i = 0; i < days.length; i++) {
            checked[i] = isSet(expression, i);
        }
        new AlertDialog.Builder(context).setTitle(R.string.repeat_days)
                .setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder expression = new StringBuilder();
                        for (boolean day : checked) {
                            expression.append(day ? '1' : '0');
                        }
                        listener.onChosen(expression.toString());
                    }
                }).show();
    }
}
