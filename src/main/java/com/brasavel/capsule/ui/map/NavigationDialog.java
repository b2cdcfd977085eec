/*
 * Builds a two-choice dialog for one position and, on a choice, starts a view intent on a geo: URI
 * made from that position's coordinates and address. show() is the entry point. Its item listener
 * calls navigate(), which either pins the intent to one map package or wraps it in a system
 * chooser. A toast reports when no app can take the intent.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.utils.ToastUtil;

/**
 * Offers navigation to the watch's position: the chosen map app (Google Maps, or any other) is
 * opened on a geo: link to that point.
 */
public class NavigationDialog {

    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    private final Activity activity;
    private final HolderPositionDto position;

    public NavigationDialog(Activity activity, HolderPositionDto position) {
        this.activity = activity;
        this.position = position;
    }

    public void show() {
        CharSequence[] choices = {activity.getString(R.string.navigation_google_maps),
                activity.getString(R.string.navigation_other_app)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.navigation_title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the Google Maps entry; item 1 passes null, so navigate()
                        // offers the chooser instead.
                        navigate(which == 0 ? GOOGLE_MAPS_PACKAGE : null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** geo:lat,lng?q=lat,lng(address): the map app centres on the point and marks it. */
    private Uri geoUri() {
        String point = position.getLatitude() + "," + position.getLongitude();
        // An empty or null address leaves only the point in the query, with no name in
        // parentheses.
        String query = TextUtils.isEmpty(position.getAddress()) ? point : point + "(" + position.getAddress() + ")";
        // For example, latitude 1.5 and longitude 2.5 with address Home give
        // geo:1.5,2.5?q=1.5%2C2.5(Home), since Uri.encode escapes the comma but keeps the
        // parentheses.
        return Uri.parse("geo:" + point + "?q=" + Uri.encode(query));
    }

    /** A null package lets the user pick among the map apps. */
    private void navigate(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, geoUri());
        try {
            if (packageName != null) {
                // setPackage limits the intent to that one app, so if it is not installed
                // startActivity throws ActivityNotFoundException and the toast below is shown.
                intent.setPackage(packageName);
                activity.startActivity(intent);
            } else {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.navigation_title)));
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(activity, R.string.navigation_no_app);
        }
    }
}
