/*
 * Renders a Google Map marker's info window for one position fixed at construction, drawing the
 * same layout into two separately inflated views for getInfoWindow and getInfoContents.
 * Out-of-range or 0,0 coordinates get a failure style; otherwise time and address are shown. An
 * address of at most one character starts a background reverse geocode. Its text goes to a
 * Handler, which caches it, updates the address view and re-shows the marker's window.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.utils.CommonUtils;

import java.util.List;

public class MapPopviewAdapter implements GoogleMap.InfoWindowAdapter {
	private View mContents;
	private View mWindow;
	private TextView mTrackAddress;
	private TextView mTrackLocatonTime;
	private Context context;

	private Marker cMarker = null;
	private HolderPositionDto lastPosition;
	private String geocodedAddress = null;

	public MapPopviewAdapter(Context context, HolderPositionDto lastPosition) {
		this.context = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		Activity activity = (Activity) context;
		mContents = activity.getLayoutInflater().inflate(R.layout.map_google_pop_view, null);
		mWindow = activity.getLayoutInflater().inflate(R.layout.map_google_pop_view, null);

		this.lastPosition = lastPosition;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		render(marker, mWindow);
		return mWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		render(marker, mContents);
		return mContents;
	}

	private void render(Marker maker, View view) {
		LogUtils.e("----------------render--------------------");
		// Kept so the Handler can re-show this marker's window once a geocoded address arrives.
		cMarker = maker;

		mTrackAddress = (TextView) view.findViewById(R.id.track_address);
		mTrackLocatonTime = (TextView) view.findViewById(R.id.track_location_time);
		LinearLayout locationStatus = (LinearLayout) view.findViewById(R.id.track_location_linearlayout);

		// Example: latitude 91, or the pair 0,0, takes the failure branch; latitude 45 with
		// longitude 120 takes the success branch.
		if (lastPosition.getLatitude() <= -90 || lastPosition.getLatitude() >= 90 || lastPosition.getLongitude() <= -180 || lastPosition.getLongitude() >= 180 || (lastPosition.getLatitude() == 0 && lastPosition.getLongitude() == 0)) {
			locationStatus.setBackgroundResource(R.drawable.track_location_failed_background);
			mTrackAddress.setText("Location information is not available");
			mTrackAddress.setMaxEms(999);
			mTrackAddress.setSingleLine(true);
			mTrackLocatonTime.setText("");
		} else {
			locationStatus.setBackgroundResource(R.drawable.track_location_success_background);
			String address = lastPosition.getAddress();
			mTrackLocatonTime.setText(CommonUtils.time2Date(CommonUtils.getDateLong(lastPosition.getDate()), "yyyy-MM-dd HH:mm"));
			// An address of zero or one character uses the geocoded address, starting a reverse
			// geocode if there is none yet.
			if (address.length() > 1) {
				mTrackAddress.setText(address);
				LogUtils.e("address === " + address);
			} else if (geocodedAddress != null) {
				// Reached again after showInfoWindow re-renders; because the cache is already set,
				// no second geocode starts, and a cached empty string also counts as set.
				mTrackAddress.setText(geocodedAddress);
			} else {
				setShowAdress(lastPosition.getLatitude(), lastPosition.getLongitude());
			}
		}
	}
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds the adapter, so the text
	 * update and showInfoWindow run there, not on the geocoding thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				geocodedAddress = msg.obj.toString();
				mTrackAddress.setText(geocodedAddress);
				LogUtils.e(geocodedAddress);
				// The map displays a snapshot of the returned view, so setting the TextView alone
				// does not change an open window; showing it again makes the map call render
				// afresh.
				if (cMarker != null && cMarker.isInfoWindowShown()) {
					cMarker.showInfoWindow();
				}
				return true;
			}
			return false;
		}
	});

	private void setShowAdress(final double latitude, final double longtitude) {

		final String[] mFinalAddressText = { "" };

		if (!(latitude > -90 && latitude < 90 && longtitude > -180 && longtitude < 180)) {
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Geocoder mGeocoder = new Geocoder(context);

					StringBuilder mAddress = new StringBuilder();
					List<Address> addresses = null;
					addresses = mGeocoder.getFromLocation(latitude, longtitude, 1);
					if (!(addresses == null || addresses.isEmpty())) {
						Address address = addresses.get(0);
						// Lines are joined with newlines, so "A" and "B" become "A\nB"; with no
						// lines the maximum index is -1, the loop is skipped and an empty string
						// is sent.
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							if (i == 0)
								mAddress.append(address.getAddressLine(i));
							else
								mAddress.append("\n" + address.getAddressLine(i));
						}
						mFinalAddressText[0] = mAddress.toString();
					}
					mHandler.sendMessage(mHandler.obtainMessage(0, mAddress.toString()));
				} catch (Exception e) {
					// Any exception, such as an IOException when the lookup service cannot be
					// reached, sends this fixed text, which the Handler then caches like a real
					// address.
					mHandler.sendMessage(mHandler.obtainMessage(0, "Failed to get location"));
				}
			}
		};
		AsyncTask.execute(runnable);
	}
}
