/*
 * Lets the user pick a location and hands it back to the calling activity as a result bundle. It
 * starts from the latitude, longitude and address in the launching intent. If no address came in,
 * it reverse-geocodes the coordinates on a background thread. Typing in the text field drives
 * AddressSearchAdapter. Tapping a prediction fetches that place and overwrites the held values
 * before returnActivity sends them back. The two layouts send the held values back unchanged,
 * differing only in the "you_location" flag.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class AddressSearchActivity extends BaseActivity
        implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, AddressSearchAdapter.ItemOnClickListener {
    private String TAG = AddressSearchActivity.class.getName();
    /**
     * Passed to the adapter, which stores it; the adapter's prediction request builds its own
     * fixed rectangle and country filter instead.
     */
    private final static LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));
    @ViewInject(R.id.address_text)
    private AutoCompleteTextView mAddrTxt;
    /**
     * The location that will be returned: first read from the intent, then possibly replaced by
     * the geocoder result or by a fetched place.
     */
    private Double mHolderLatitude, mHolderLongitude;
    private String mHolderAddress;
    @ViewInject(R.id.watch_laction_layout)
    private LinearLayout mWatchLaction;
    @ViewInject(R.id.you_postion)
    private LinearLayout mYouLaction;
    /**
     * Written to the "you_location" key; stays false when a prediction is picked, because it is
     * only set by the layout clicks and every return finishes the activity.
     */
    private boolean isChoseYouLocation;
    protected GoogleApiClient mGoogleApiClient;
    private int GOOGLE_API_CLIENT_ID = 0;
    private AddressSearchAdapter mAdapter;
    private PlacesClient mPlacesClient;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search, R.string.search_title);
        ViewUtils.inject(this);
        mYouLaction.setOnClickListener(this);
        mWatchLaction.setOnClickListener(this);
        // The caller must supply extras, or getExtras() is null; a missing coordinate key reads as
        // 0.0, which setShowAdress then rejects.
        mHolderLatitude = getIntent().getExtras().getDouble("latitude");
        mHolderLongitude = getIntent().getExtras().getDouble("longitude");
        mHolderAddress = getIntent().getExtras().getString("address");
        // The geocoder result arrives later, so returning before it lands still sends a null
        // address.
        if (mHolderAddress == null) {
            setShowAdress(mHolderLongitude, mHolderLatitude);
        }

        // Construct a PlacesClient
        mPlacesClient = Places.createClient(this);

        mAdapter = new AddressSearchAdapter(this, mPlacesClient, BOUNDS_GREATER_SYDNEY, this);
        // A threshold of 1 starts filtering, and so a prediction request, after the first typed
        // character.
        mAddrTxt.setThreshold(1);
        mAddrTxt.setAdapter(mAdapter);
    }

    /**
     * Both layouts return the held values as they are; only the flag differs.
     */
    private void handlerItemClick(View v) {
        switch (v.getId()) {
        case R.id.watch_laction_layout:
            isChoseYouLocation = false;
            returnActivity();
            break;
        case R.id.you_postion:
            isChoseYouLocation = true;
            returnActivity();
            break;
        }
    }

    /**
     * Uses the same keys as the incoming intent, so the caller reads the result with the names it
     * sent. The keyboard is closed before finishing.
     */
    private void returnActivity() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", mHolderLatitude);
        bundle.putDouble("longitude", mHolderLongitude);
        bundle.putString("address", mHolderAddress);
        bundle.putBoolean("you_location", isChoseYouLocation);
        resultIntent.putExtras(bundle);
        this.setResult(RESULT_OK, resultIntent);
        closeInputMethod();
        this.finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v) {
        handlerItemClick(v);
    }

    @Override
    public void OnClickListener(int item) {

        // The position comes from the row click and indexes the adapter's current list.
        final String placeId = mAdapter.getItem(item).placeId.toString();
        // Specify the fields to return.
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG);
        LogUtils.e("placeFields == " + placeFields);
        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                .build();

        // On success the place's coordinates and address replace the held values, and the activity
        // returns at once.
        mPlacesClient.fetchPlace(request).addOnSuccessListener((response) -> {
            Place place = response.getPlace();
            LogUtils.i("Place found: " + place.getName());
            mHolderLatitude = place.getLatLng().latitude;
            mHolderLongitude = place.getLatLng().longitude;
            mHolderAddress = place.getAddress();
            returnActivity();
        }).addOnFailureListener((exception) -> {
            // Only an ApiException returns a result. It sends -999 for both coordinates, which is
            // outside every valid latitude and longitude, plus a null address. Other failures
            // leave the screen open.
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                int statusCode = apiException.getStatusCode();
                LogUtils.i("Place not found: " + exception.getMessage());
                mHolderLatitude = -999d;
                mHolderLongitude = -999d;
                mHolderAddress = null;
                returnActivity();
            }
        });

    }

    @Override
    public void onBackPressed() {
        closeInputMethod();
        super.onBackPressed();
    }

    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Reverse-geocodes the given coordinates in the background and stores the
     * first matching address in mHolderAddress.
     */
    private void setShowAdress(final double longitude, final double latitude) {
        // A one-element array lets the inner runnable write a result that the enclosing method's
        // final local cannot take. It stays "" when no address is found, so mHolderAddress becomes
        // "" rather than null.
        final String[] mFinalAddressText = new String[] { "" };

        // Coordinates must lie strictly inside the valid ranges and neither may be zero. For
        // example, (0.0, 0.0) from missing extras skips the lookup entirely.
        if (latitude > -90 && latitude < 90 && longitude > -180 && longitude < 180 && latitude != 0 && longitude != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Geocoder gc = new Geocoder(AddressSearchActivity.this);
                        String addressText = "";
                        final List<Address> addresses = gc.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            // Joins every address line with newlines; lines "A" and "B" give
                            // "A\nB".
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                addressText += (i == 0) ? address.getAddressLine(i) : "\n" + address.getAddressLine(i);
                            }
                            mFinalAddressText[0] = addressText;
                        }
                        // Hands the value to the UI thread, the same thread that reads
                        // mHolderAddress in returnActivity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHolderAddress = mFinalAddressText[0];
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * Pairs a place id with its display text; toString gives the text shown in each adapter row.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
