// Stand-in for the Places SDK's client: a plain stand-in that answers through the platform Geocoder and keeps what it found.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlacesClient {
    private static final int MAX_RESULTS = 5;
    private static final int ERROR = 13;

    private final Geocoder geocoder;
    private final Map<String, Place> found = new ConcurrentHashMap<>();

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

    /** Geocodes the query as an address; each answer gets an id that fetchPlace knows. Fails as an ApiException. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        // The request's type filter and session token are never read, so only query and country
        // shape the answer, unlike the Places SDK.
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(request.getQuery(), MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.setResult(predict(addresses, request.getCountry()));
                }

                @Override
                public void onError(String message) {
                    source.setException(new ApiException(ERROR, message));
                }
            });
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        source.setResult(predict(geocoder.getFromLocationName(request.getQuery(), MAX_RESULTS),
                                request.getCountry()));
                    } catch (IOException | RuntimeException e) {
                        source.setException(new ApiException(ERROR, e.getMessage()));
                    }
                }
            });
        }
        return source.getTask();
    }

    private FindAutocompletePredictionsResponse predict(List<Address> addresses, String country) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Address address : addresses) {
            if (country != null && address.getCountryCode() != null && !country.equalsIgnoreCase(address.getCountryCode())
                    || !address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
            // The place id is the coordinate pair, for example "52.5,13.4", not a Places SDK place
            // id, so it means nothing to that API and two addresses at one point share one entry.
            String id = latLng.latitude + "," + latLng.longitude;
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            if (line == null) {
                line = id;
            }
            found.put(id, new Place(address.getFeatureName(), latLng, line));
            predictions.add(new AutocompletePrediction(id, line));
        }
        return new FindAutocompletePredictionsResponse(predictions);
    }

    /** Knows the places of its earlier predictions; any other id fails. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
        Place place = found.get(request.getPlaceId());
        if (place != null) {
            source.setResult(new FetchPlaceResponse(place));
        } else {
            source.setException(new ApiException(ERROR, "Place not found: " + request.getPlaceId()));
        }
        return source.getTask();
    }
}
