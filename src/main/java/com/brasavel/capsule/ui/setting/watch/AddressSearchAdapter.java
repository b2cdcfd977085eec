/*
 * Backs the autocomplete field: its filter asks the Places API for address predictions, and each
 * row shows a prediction's primary text and reports clicks to the listener by position.
 * performFiltering returns a list that the success callback fills later. That callback then posts
 * a handler message that calls notifyDataSetChanged. publishResults points mDataList at the same
 * list, so count, items and rows all come from it rather than from ArrayAdapter's own storage.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.watch.AddressSearchActivity.PlaceAutocomplete;
import com.brasavel.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchAdapter extends ArrayAdapter<PlaceAutocomplete> implements Filterable {
    private static final String TAG = "AddressSearchAdapter";
    /**
     * The list most recently handed to the filter; getAutocomplete returns it.
     */
    private ArrayList<PlaceAutocomplete> mResultList;
    private LatLngBounds mBounds;
    private Context mContext;
    private PlacesClient mGoogleApiClient;
    private ItemOnClickListener mListener;
    private List<PlaceAutocomplete> mDataList;
    /**
     * Marker placed in arg1 so the handler only refreshes on prediction messages.
     */
    private static int POSITION_MESSAGE = 100;
    /**
     * Created with no explicit looper, so it binds to the thread that builds the adapter (the
     * activity's onCreate), and the refresh runs there.
     */
    Handler positonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == POSITION_MESSAGE) {
                notifyDataSetChanged();
            }
        }
    };

    public AddressSearchAdapter(Context context, PlacesClient googleApiClient, LatLngBounds bounds,
                                ItemOnClickListener listener) {
        super(context, R.layout.address_item);
        mContext = context;
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // mDataList is null until the first publishResults, which shows zero rows.
        return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        // Returns null when there is no data; a position beyond the list size throws from the
        // list.
        return mDataList != null && mDataList.size() > 0 ? mDataList.get(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuses a recycled row and its holder when one is given, inflating only when none exists.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.address_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindView(position);
        // The listener is set on every bind, because a recycled view would otherwise report the
        // position it was first bound to.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnClickListener(position);
            }
        });
        return convertView;
    }

    class ViewHolder {
        private ImageView mLactionIcon;
        private TextView mAddrText;
        private View mline;

        public ViewHolder(View view) {
            mLactionIcon = (ImageView) view.findViewById(R.id.laction_icon);
            mAddrText = (TextView) view.findViewById(R.id.laction_address);
            mline = view.findViewById(R.id.item_line);
        }

        public void bindView(int position) {
            mLactionIcon.setImageResource(R.drawable.laction2);
            mAddrText.setText(mDataList.get(position).toString());
            // Hides the divider only on the last row; with 3 rows, row 2 hides it and rows 0 and 1
            // show it.
            if (position == (mDataList.size() - 1)) {
                mline.setVisibility(View.GONE);
            } else {
                mline.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    // The returned list is filled asynchronously; the handler refreshes the view once predictions arrive.
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // Each request gets a fresh session token.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        RectangularBounds bounds = RectangularBounds.newInstance(new LatLng(-33.880490, 151.184363),
                new LatLng(-33.858754, 151.229596));
        // Limits predictions to country "IN" and to address results, querying the typed text.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest
                .builder()
                .setCountry("IN")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(token)
                .setQuery(constraint.toString()).build();
        // The same list object is returned now and filled later by the success callback, so the
        // list that mDataList ends up holding grows after publishResults.
        final ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
        mResultList = resultList;
        mGoogleApiClient.findAutocompletePredictions(request)
                .addOnSuccessListener((response) -> {
                    for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                        LogUtils.i("Listener ------ > prediction.getPlaceId() "
                                + prediction.getPlaceId() + prediction.getPrimaryText(null).toString());
                        resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                                prediction.getPrimaryText(null).toString()));
                    }
                    // Runs once all predictions are added; the message makes the handler redraw
                    // with the filled list.
                    Message msg = new Message();
                    msg.arg1 = POSITION_MESSAGE;
                    positonHandler.sendMessage(msg);

                }).addOnFailureListener((exception) -> {
                    // Only an ApiException shows a toast, with its message; other failures are
                    // silent.
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        if (mContext != null) {
                            ToastUtil.show(mContext, apiException.getMessage());
                        }
                    }
                });
        return mResultList;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // previous list and invalidates the view.
                if (constraint != null) {
                    List<PlaceAutocomplete> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    // mDataList is replaced only when results carry a list.
                    mDataList = (List<PlaceAutocomplete>) results.values;
                }
                // The count is taken when filtering returns, usually before predictions arrive, so
                // this often invalidates first, and the handler later refreshes.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Implemented by the activity; receives the clicked row's position.
     */
    interface ItemOnClickListener {
        void OnClickListener(int item);

    }
}
