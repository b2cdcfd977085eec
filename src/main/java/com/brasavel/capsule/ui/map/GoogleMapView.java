/*
 * Wraps a Google Maps MapView so a screen can show one device's position with an accuracy circle,
 * a safety-zone circle, or a history track made of start, end and direction markers. Every display
 * method needs the GoogleMap that onMapReady stores, and each returns early while it is null. That
 * only happens after the constructor's package check passes and initMap calls getMapAsync. The
 * host must forward its lifecycle through the onMap* methods. requestLocation connects a
 * GoogleApiClient, whose onConnected starts fused location updates on a background HandlerThread.
 * Each result is passed through requestLocationHandler to onLocationChanged, which updates the
 * default center and recenters only while no position has been shown. reverseLatLng turns a point
 * into an address string through SWHttpApi.
 */
package com.brasavel.capsule.ui.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMapView extends MapView implements MapInterface, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener,
		OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {
	/**
	 * Package name that checkGoogleService looks for first; it also builds the market link offered
	 * when the package is absent.
	 */
	public static String GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME = "com.google.android.gms";

	/**
	 * Play Store package name; it is only checked once the services package is found.
	 */
	public static String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";

	private static final String TAG = GoogleMapView.class.getSimpleName();

	/**
	 * Fastest delivery interval in milliseconds for the fused location request;
	 * UPDATE_INTERVAL_IN_MILLISECONDS below is the normal 5000 ms interval.
	 */
	public static final int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
	public static final int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

	/**
	 * Cached head icon for one device. It is reused only when the same HolderBean instance is
	 * passed again, since the code compares with == rather than equals.
	 */
	private Pair<HolderBean, BitmapDescriptor> mHeadBitmapPair;

	private GoogleMap mGoogleMap;
	/**
	 * Lazily inflated head-icon layout. Its avatar image is set and the view is rendered to a
	 * bitmap for markers, so it holds whichever device's avatar was set last.
	 */
	private View mMakerView;
	/**
	 * Lazily inflated layout that is rendered into the direction markers for the middle points of
	 * a history track.
	 */
	private View mWikyMakerView;
	private LatLng mDefaultCenter;
	/**
	 * The single marker for the current position or zone. clearMap hides its info window and drops
	 * it, and setHistoryIndex removes it before adding a new one.
	 */
	private Marker mShowInfoMarker;
	private Circle mCircle;
	private HandlerThread mHandlerThread;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback googleLocationCallback;
	private BitmapDescriptor mHeadTmpBitmap;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private MapOnClickListener mapOnClickListener;
	/**
	 * Scratch list for the two-point segment in startDrawbleLine; it is cleared before and after
	 * each use, so it is empty between calls.
	 */
	List<LatLng> tempRecoderPostion = new ArrayList<>();
	/**
	 * Value placed in Message.obj so requestLocationHandler can tell location results apart from
	 * other messages.
	 */
	private static final int ONLOCATIONRESULT = 100;
	/**
	 * When true, showLoc opens the new marker's info window right away.
	 */
	private boolean autoShowInfoWindow;

	private BitmapDescriptor biDescriptor;

	private BitmapDescriptor lbsDescriptor;

	private BitmapDescriptor gpsDescriptor;

	private BitmapDescriptor wifiDescriptor;

	private BitmapDescriptor start;

	private BitmapDescriptor end;

	/**
	 * Markers added by the history methods. The shown code only appends to it and never empties
	 * it.
	 */
	private List<Marker> mHisMarkerList = new ArrayList<>();
	/**
	 * Becomes true once any position is drawn. While it is false, onLocationChanged moves the
	 * camera to each new device fix.
	 */
	private boolean hasLoc;
	private Polyline mPolyline;
	private List<HolderPositionDto> mHisLocList;
	private HistoryInterface mHistoryInterface;
	private OnMapReadyListener onMapReadyListener;
	private AddressCallback mSecZoneCallback;
	private GoogleApiClient mLocationClient;
	/**
	 * Latest fused location result. It is written by the callback on the HandlerThread and read
	 * later in requestLocationHandler, so a handled message always sees the newest stored result.
	 */
	private LocationResult mLocationResult;

	/**
	 * Upper bound on points in a full-track polyline: with index -1, a list of 1500 positions
	 * draws only its first 1000.
	 */
	private static final int MAX_POLY_POINTS = 1000;

	/**
	 * One-shot latch with cu below: moveCameraUpdate stores a bounds update in cu and clears this
	 * flag, and the next onCameraMove animates to cu once and sets the flag.
	 */
	private boolean isMoved = false;

	private CameraUpdate cu;

	/**
	 * Gate for onMapClick; when false, map taps are ignored.
	 */
	private boolean mapClickAble = false;

	/**
	 * 获取地址信息
	 */
	public static void reverseLatLng(final Context context, final LatLng latlon,
                                     final AddressCallback mSecZoneCallback) {
		// Signals the start before the network request so the caller can react before any result
		// arrives.
		mSecZoneCallback.onGetAddressStart(latlon.latitude, latlon.longitude);
		String language_config = context.getResources().getConfiguration().locale.getLanguage();
		String language;

		// A locale language whose upper-case form is "CN" is sent as "zh-Hans"; every other
		// language code is sent unchanged. The lower-cased copy is only used to decide on trimming
		// below.
		if (language_config.toUpperCase().equals("CN")) {
			language = "zh-Hans";
		} else {
			language = language_config;
		}
		final String languageStr = language.toLowerCase();

		SWHttpApi.queryAddressFromGoogle(new BaseApi.Callback() {

			@Override
			public void onFailure(Exception e, ApiEnum method, Object extra) {
				// Network failure, an empty results array and a parse error all report (0, 0,
				// false, null), so callers cannot tell them apart.
				mSecZoneCallback.onGetAddress(0, 0, false, null);
			}

			@Override
			public void onSuccess(Object obj, ApiEnum method, Object extra) {
				try {
					String address;
					// The body is expected to be a JSON string with a "results" array; only the
					// first entry's formatted_address is used, or an empty string if that field is
					// absent.
					JSONArray jsonArray =
							new JSONObject((String) obj).getJSONArray("results");

					if (jsonArray.length() > 0) {
						address =
								jsonArray.getJSONObject(0)
										.optString("formatted_address");

						// For Chinese and English the last part is cut off. For example, "12 Main
						// St, Springfield, USA" becomes "12 Main St, Springfield". Without ", ",
						// "Area: Block 5" first becomes "Area:Block 5" and is then cut at the last
						// space to "Area:Block".
						if (languageStr.equals("zh-hans")
								|| languageStr.equals("en")) {
							int index = address.lastIndexOf(", ");
							if (index == -1) {
								address = address.replace(": ", ":");
								index = address.lastIndexOf(" ");
							}
							if (index != -1) {
								address = address.substring(0, index);
							}
						}
						mSecZoneCallback.onGetAddress(latlon.latitude, latlon.longitude,
								true, address);
					} else {
						mSecZoneCallback.onGetAddress(0, 0, false, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mSecZoneCallback.onGetAddress(0, 0, false, null);
				}

			}
		}, language, latlon.latitude, latlon.longitude);
	}

	public GoogleMapView(Context context) {
		super(context);
		// The check runs during construction. The map is only set up when both packages are
		// present; otherwise a dialog is shown, getMapAsync is never called, and every display
		// method returns early.
		checkGoogleService();
	}

	/**
	 * 检查Google相关的服务的安装情况：google Service和Google Store
	 */
	private void checkGoogleService() {
		// getActivity casts the context, so this view must be created with an Activity context.
		// The first dialog cannot be cancelled by touching outside it, and Back is swallowed with
		// a toast. Install opens the market page and then finishes the activity even if no market
		// app handled the intent.
		if (!CommonUtils.checkPackage(getContext(),
				GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Install Google Service ?");
			builder.setCancelable(false);
			builder.setPositiveButton("Install",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent =
									new Intent(
											"android.intent.action.VIEW",
											Uri.parse("market://details?id="
													+ GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME));
							try {
								getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							getActivity().finish();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						ToastUtil.show(getActivity(),
								"please install google service");
						return true;
					}
					return false;
				}
			});
			// Cancel only closes the dialog; the map stays uninitialized for the lifetime of this
			// view.
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alarm = builder.create();
			alarm.show();
		} else if (!CommonUtils.checkPackage(getActivity(),
				GOOGLE_PLAY_STORE_PACKAGE_NAME)) {
			// Reached only when the services package is present and the store is missing. This
			// dialog can be cancelled, and it also leaves the map uninitialized.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Install Google Store?");
			builder.setCancelable(true);
			builder.setPositiveButton("Install",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="
									+ GOOGLE_PLAY_STORE_PACKAGE_NAME));
							try {
								getActivity().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							getActivity().finish();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// 按下键盘上返回按钮
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
											 KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								ToastUtil.show(getActivity(),
										"please install google store");
								return true;
							}
							return false;
						}
					});
			AlertDialog alarm = builder.create();
			alarm.show();
		} else {
			// The only path that initializes the map: both packages must be installed.
			initMap(getActivity());
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// From here on mGoogleMap is non-null. The built-in location layer, zoom controls and
		// location button are turned off, and map-click and info-window listeners are attached.
		// The marker-click listener is attached only by setHistoryPositions.
		mGoogleMap = googleMap;
		mGoogleMap.setMyLocationEnabled(false);
		UiSettings ui = mGoogleMap.getUiSettings();
		ui.setZoomControlsEnabled(false);
		ui.setMyLocationButtonEnabled(false);
		mGoogleMap.setOnMapClickListener(this);
		mGoogleMap.setOnInfoWindowClickListener(this);
		// Hosts should wait for this notification before calling the display methods, because
		// calls made earlier return without drawing.
		if (onMapReadyListener != null) {
			onMapReadyListener.onMapReady();
		}
	}

	@Override
	public void setMapOnClickListener(MapOnClickListener mapOnClickListener) {
		this.mapOnClickListener = mapOnClickListener;
	}

	private void initMap(Context context) {

		// Any exception here is only logged and getMapAsync still runs. If descriptor creation
		// failed, the start and end icons may stay null.
		try {
			MapsInitializer.initialize(context);
			initBitmapDescriptor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		getMapAsync(this);
	}

	private void initBitmapDescriptor() {
		// Guarded by biDescriptor, so all six icon descriptors are built together and only once.
		if (biDescriptor == null) {
			biDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.new_position_icon);
			lbsDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_loc_lbs);
			gpsDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_loc_gps);
			wifiDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_loc_wifi);
			start = BitmapDescriptorFactory
					.fromResource(R.drawable.start_point);
			end = BitmapDescriptorFactory
					.fromResource(R.drawable.end_point);
		}
	}

	/**
	 * MapView needs its host's lifecycle forwarded. These wrappers call the MapView method and log
	 * any exception instead of rethrowing it.
	 */
	public void onMapCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			LogUtils.e(TAG + "->onCreate:" + e);
		}
	}

	public void onMapStart() {
		try {
			super.onStart();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onMapStart:" + e);
		}
	}

	public void onMapResume() {
		try {
			super.onResume();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onResume:" + e);
		}

	}

	public void onMapPause() {
		try {
			super.onPause();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onPause:" + e);
		}

	}

	public void onMapLowMemory() {
		try {
			super.onLowMemory();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onLowMemory:" + e);
		}

	}

	public void onMapStop() {
		try {
			super.onStop();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onStop:" + e);
		}
	}

	public void onMapDestroy() {
		try {
			super.onDestroy();
		} catch (Exception e) {
			LogUtils.e(TAG + "->onDestroy:" + e);
		}
		// Destroy also stops fused updates, quits the background looper and disconnects the API
		// client. Nulling mLocationClient makes a later requestLocation build a new client.
		if (mFusedLocationClient != null) {
			mFusedLocationClient.removeLocationUpdates(googleLocationCallback);
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
		if (mLocationClient != null) {
			mLocationClient.disconnect();
			mLocationClient = null;
		}
	}

	public void onMapSaveInstanceState(Bundle outState) {
		// Unlike the other lifecycle wrappers, this one lets exceptions propagate.
		super.onSaveInstanceState(outState);
	}

	private Activity getActivity() {
		// Throws ClassCastException if the view was built with a non-Activity context.
		return (Activity) getContext();
	}

	private void moveToDefaultCenter() {
		// Does nothing until both a default center and the map exist; otherwise it jumps without
		// animation to zoom 15.5.
		if (mDefaultCenter != null && mGoogleMap != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(mDefaultCenter) // 设置地图中心位置
					.zoom(15.5f).build();

			mGoogleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	@Override
	public void setDefaultCenter(double latitude, double longitude) {
		mDefaultCenter = new LatLng(latitude, longitude);
	}

	private void clearMap() {
		// Removes the circle and info window, then clears every marker, circle and polyline on the
		// map. mPolyline and mHisMarkerList keep their references.
		if (mCircle != null) {
			mCircle.remove();
			mCircle = null;
		}
		if (mShowInfoMarker != null) {
			mShowInfoMarker.hideInfoWindow();
			mShowInfoMarker = null;
		}
		if (mGoogleMap != null) {
			mGoogleMap.clear();
		}
	}

	@Override
	public void setMapClickAble(boolean clickable) {
		mapClickAble = clickable;
	}

	@Override
	public void autoShowInfoWindow(boolean autoShow) {
		autoShowInfoWindow = autoShow;
	}

	@Override
	public void setOnMapReadyListener(OnMapReadyListener onMapReadyListener) {
		this.onMapReadyListener = onMapReadyListener;
	}

	@Override
	public void setMapType(boolean satellite) {
		// Calls made before the map is ready are ignored, and isSatelliteMap reports false until
		// then.
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(satellite ? GoogleMap.MAP_TYPE_SATELLITE
					: GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public boolean isSatelliteMap() {
		return mGoogleMap != null
				&& mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
	}

	@Override
	public void showPosistionWithoutRadius(HolderBean device,
                                           HolderPositionDto data) {
		if (mGoogleMap == null) {
			return;
		}
		// Draws with the small location icon and radius 0, so showLoc adds no circle.
		hasLoc = true;
		showLoc(
				BitmapDescriptorFactory
						.fromResource(R.drawable.icon_loc_small), data, 0);
	}

	@Override
	public void showPosistion(final HolderBean device,
                              final HolderPositionDto data) {
		if (mGoogleMap == null) {
			return;
		}

		// The radius is capped, so a reported 400 m is drawn as 250 m, while 120 m stays 120 m.
		mGoogleMap.clear();
		hasLoc = true;
		int radius = data.getRadius();
		if (radius > 250) {
			radius = 250;
		}

		// A cache hit needs the identical device object; a different object for the same device
		// goes through the async image load again.
		if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
			showLoc(mHeadBitmapPair.second, data, radius);
		} else {
			CircleImageView ivBg =
					(CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);

			// Sets a default avatar first: App.isBabyK7 device types get avatar_2_def, an unknown
			// sex gets avatar_1_def, and otherwise the boy or girl avatar is used. This is what
			// shows if the remote image fails.
			ivBg.setImageResource(App
					.isBabyK7(device.getDevicetype()) ? R.drawable.avatar_2_def
					: device.getSex() == null ? R.drawable.avatar_1_def
					: device.isBoy() ? R.drawable.avatar_1_holder_boy
					: R.drawable.avatar_1_holder_girl);
			final int finalRadius = radius;
			// showLoc only runs inside the load callbacks, so the marker appears after the image
			// load finishes. A successful render is cached per device; a failed load draws the
			// default avatar into mHeadTmpBitmap without caching it.
			device.showHeadOnImageView(getContext(), ivBg,
					new ImageUtils.ImageLoadCallback<ImageView>() {

						@Override
						public void onLoadingStarted(String url,
                                                     View loadedView) {

						}

						@Override
						public void onLoadCompleted(ImageView container,
                                                    String uri, Bitmap bitmap,
                                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
							BitmapDescriptor loc =
									BitmapDescriptorFactory
											.fromBitmap(ScreenUtils
													.getBitmapFromView(mMakerView));
							mHeadBitmapPair = new Pair<HolderBean, BitmapDescriptor>(
									device, loc);
							showLoc(mHeadBitmapPair.second, data, finalRadius);
						}

						@Override
						public void onLoadFailed(ImageView container,
                                                 String uri, Drawable failDrawable) {
							mHeadTmpBitmap =
									BitmapDescriptorFactory
											.fromBitmap(ScreenUtils
													.getBitmapFromView(getMakerView()));
							showLoc(mHeadTmpBitmap, data, finalRadius);
						}
					});
		}
	}

	private void showLoc(BitmapDescriptor descriptor,
                         HolderPositionDto data, int radius) {
		// Clears the map first, so only this one marker and circle remain. The snippet holds the
		// position serialized as JSON, which onMarkerClick parses back.
		clearMap();
		LatLng latlng = new LatLng(data.getLatitude(), data.getLongitude());
		MarkerOptions options =
				new MarkerOptions().position(latlng)
						.snippet(JsonUtil.toJson(data)).icon(descriptor);
		mShowInfoMarker = mGoogleMap.addMarker(options);
		if (autoShowInfoWindow && !mShowInfoMarker.isInfoWindowShown()) {
			mShowInfoMarker.showInfoWindow();
		}
		// The camera jumps without animation to the position at zoom 15.5.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(data.getLatitude(), data.getLongitude())) // 设置地图中心位置
				.zoom(15.5f).build();
		mGoogleMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
		if (radius > 0) {
			// A positive radius draws a 2 px outlined circle whose fill is built by
			// Color.HSVToColor with alpha 20, making it mostly transparent. A radius of 0 leaves
			// no circle.
			mCircle =
					mGoogleMap.addCircle(new CircleOptions().center(latlng)
							.radius(radius).strokeWidth(2)
							.strokeColor(0xff02a3ec)
							.fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));
		} else {
			mCircle = null;
		}
	}

	/**
	 * Same steps as showLoc, except that the info window is never opened automatically and the new
	 * marker is returned.
	 */
	private Marker showTrackLoc(BitmapDescriptor descriptor, HolderPositionDto data, int radius) {
		clearMap();
		LatLng latlng = new LatLng(data.getLatitude(), data.getLongitude());
		MarkerOptions options = new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(data)).icon(descriptor);
		mShowInfoMarker = mGoogleMap.addMarker(options);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(data.getLatitude(), data.getLongitude())) // 设置地图中心位置
				.zoom(15.5f).build();
		mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		if (radius > 0) {
			mCircle = mGoogleMap.addCircle(new CircleOptions().center(latlng).radius(radius).strokeWidth(2).strokeColor(0xff02a3ec).fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));
		} else {
			mCircle = null;
		}
		return mShowInfoMarker;
	}

	@Override
	public void requestLocation() {
		LogUtils.e("requestLocation");
		// The client is built lazily with this view as both connection listener and failure
		// listener. If it is not yet connected, connect() is called and onConnected continues with
		// requestLocationInternal.
		if (mLocationClient == null) {
			LogUtils.e("requestLocation");
			mLocationClient =
					new GoogleApiClient.Builder(getContext())
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this).build();
		}
		if (mLocationClient.isConnected()) {
			LogUtils.e("requestLocation");
			requestLocationInternal();
		} else {
			LogUtils.e("requestLocation");
			mLocationClient.connect();
		}
	}

	@Override
	public void clear() {
		if (mGoogleMap != null) {
			mGoogleMap.clear();
		}
	}

	@SuppressLint("MissingPermission")
	private void requestLocationInternal() {
		// Does nothing unless the client is connected. The first call creates the background
		// thread, the fused client and the callback. Later calls remove the previous subscription
		// before re-requesting, so only one subscription is active.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			if (mFusedLocationClient == null) {
				mHandlerThread =
						new HandlerThread("GoogleMapView-Request-Location");
				mHandlerThread.start();
				mFusedLocationClient = LocationServices
						.getFusedLocationProviderClient(getContext());
				googleLocationCallback = new LocationCallback() {
					@Override
					public void onLocationResult(LocationResult result) {
						super.onLocationResult(result);
						// Results without a last location are dropped. Others are stored in the
						// field and announced by a message, because the callback runs on the
						// background looper.
						if (result != null
								&& result.getLastLocation() != null) {
							mLocationResult = result;
							Message message = new Message();
							message.obj = ONLOCATIONRESULT;
							requestLocationHandler.sendMessage(message);
						}
					}

				};
			} else {
				mFusedLocationClient
						.removeLocationUpdates(googleLocationCallback);
			}
			// Low-power priority with a 5000 ms interval and a 1000 ms fastest interval. Callbacks
			// are delivered on the HandlerThread's looper.
			LocationRequest locationRequest = LocationRequest.create();
			// 设置定位间隔
			locationRequest
					.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
			// 设置优先级
			locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			// 最快定位间隔
			locationRequest
					.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
			mFusedLocationClient
					.requestLocationUpdates(locationRequest,
							googleLocationCallback, mHandlerThread.getLooper());
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * onLocationChanged runs on that thread.
	 */
	Handler requestLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ((Integer) msg.obj == ONLOCATIONRESULT) {
				onLocationChanged(mLocationResult.getLastLocation());
			}
		}
	};

	private void startDrawbleLine(List<HolderPositionDto> list, int index) {
		if (mGoogleMap == null) {
			return;
		}

		// With index -1, up to MAX_POLY_POINTS points from the start of the list form the line.
		// With 1 <= index < size, only the segment from point index back to index-1 is drawn. Any
		// other index adds a polyline with no points.
		List<LatLng> latLngList = new ArrayList<>();
		tempRecoderPostion.clear();
		if (index == -1) {
			for (int i = 0; i < list.size() && i < MAX_POLY_POINTS; i++) {
				latLngList.add(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
			}
		} else {
			if (index < list.size() && index >= 1) {

				tempRecoderPostion.add(new LatLng(list.get(index).getLatitude(), list.get(index).getLongitude()));
				tempRecoderPostion.add(new LatLng(list.get(index - 1).getLatitude(), list.get(index - 1).getLongitude()));
			}
		}
		// 配置连线格式
		PolylineOptions options =
				new PolylineOptions().color(Color.parseColor("#FF0000")).width(4);
		if (index == -1) {
			options.addAll(latLngList);
		} else {
			options.addAll(tempRecoderPostion);
		}
		// mPolyline keeps only the latest polyline added; setHistoryPositionsLine removes that one
		// when the path is hidden.
		mPolyline = mGoogleMap.addPolyline(options);
		tempRecoderPostion.clear();
	}

	@Override
	public void setHistoryPositionsLine(List<HolderPositionDto> list,
			boolean show_path) {
		// Showing the path always draws the full track with index -1; hiding removes only the
		// polyline held in mPolyline.
		if (show_path) {
			startDrawbleLine(list, -1);
		} else {
			if (mPolyline != null) {
				mPolyline.remove();
			}
		}
	}

	private View getMakerView() {
		// Inflated without a parent, because it is never attached to the screen; it is only
		// rendered to a bitmap.
		if (mMakerView == null) {
			mMakerView =
					LayoutInflater.from(getContext()).inflate(
							R.layout.map_k7_head_icon, null);
		}
		return mMakerView;
	}

	private BitmapDescriptor getCustomeBitmapDescriptor(final HolderBean device) {
		// A cache hit for the same device instance is returned directly. Otherwise a snapshot of
		// the marker view is returned at once, still showing the default avatar or an earlier
		// image. The async load later caches the real image and swaps the icon on whatever marker
		// is current at that time.
		if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
			return mHeadBitmapPair.second;
		}
		CircleImageView ivBg = (CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);

		ivBg.setImageResource(App
				.isBabyK7(device.getDevicetype()) ?
				R.drawable.avatar_2_def
				: device.getSex() == null ?
				R.drawable.avatar_1_def
				: device.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl);

		device.showHeadOnImageView(getContext(), ivBg, new ImageUtils.ImageLoadCallback<ImageView>() {

			@Override
			public void onLoadingStarted(String url, View loadedView) {

			}

			@Override
			public void onLoadCompleted(ImageView container,
                                        String uri, Bitmap bitmap,
                                        BitmapDisplayConfig config, BitmapLoadFrom from) {
				if (mShowInfoMarker != null) {
					mHeadBitmapPair = new Pair<HolderBean, BitmapDescriptor>(device,
							BitmapDescriptorFactory
									.fromBitmap(ScreenUtils
											.getBitmapFromView(mMakerView)));
					if (mShowInfoMarker != null) {
						mShowInfoMarker.setIcon(mHeadBitmapPair.second);
					}
				}
			}

			@Override
			public void onLoadFailed(ImageView container, String uri, Drawable failDrawable) {
			}
		});
		return BitmapDescriptorFactory.fromBitmap(ScreenUtils
				.getBitmapFromView(mMakerView));
	}

	@Override
	public void showSecurityZone(HolderBean device, double latitude,
                                 double longitude, double radius, boolean animatedMoving) {
		if (mGoogleMap == null) {
			return;
		}
		clearMap();
		// A (0, 0) coordinate is treated as no location: hasLoc is reset and the camera returns to
		// the default center. The radius is drawn without the 250 m cap used in showPosistion.
		if (latitude != 0 || longitude != 0) {
			hasLoc = true;
			LatLng latlng = new LatLng(latitude, longitude);
			BitmapDescriptor descriptor =
					getCustomeBitmapDescriptor(device);
			MarkerOptions options =
					new MarkerOptions().position(latlng).icon(descriptor);

			mShowInfoMarker = mGoogleMap.addMarker(options);
			mCircle =
					mGoogleMap
							.addCircle(new CircleOptions()
									.center(latlng)
									.radius(radius)
									.strokeWidth(2)
									.strokeColor(0xff02a3ec)
									.fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));

			mShowInfoMarker.showInfoWindow();
			CameraPosition cameraPosition =
					new CameraPosition.Builder()
							.target(new LatLng(latitude, longitude)) // 设置地图中心位置
							.zoom(15.5f).build();
			// When animatedMoving is true the camera jumps with moveCamera; when it is false,
			// animateCamera is used.
			if (animatedMoving) {
				mGoogleMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			} else {
				mGoogleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
		} else {
			hasLoc = false;
			moveToDefaultCenter();
		}
	}

	@Override
	public void setAddressCallback(AddressCallback mSecZoneCallback) {
		this.mSecZoneCallback = mSecZoneCallback;
	}

	@Override
	public void getAddressAsync(double latitude, double longitude,
			AddressCallback callback) {
		// Uses the callback passed in, independent of the one stored by setAddressCallback.
		reverseLatLng(getContext(), new LatLng(latitude, longitude), callback);
	}

	@Override
	public void setHistoryPositions(HolderBean device, boolean isTrackPage,
			List<HolderPositionDto> list, boolean showPath,
			HistoryInterface callback, int clickInOut) {
		if (mGoogleMap == null) {
			return;
		}
		// Stored so onMarkerClick can report the clicked position; the history markers are the
		// ones that carry snippets for it.
		mHistoryInterface = callback;
		// Off the track page the map is cleared and the whole track is drawn. On the track page
		// existing objects stay and one marker for clickInOut is added.
		if (!isTrackPage) {
			clearMap();
		}
		mHisLocList = list;
		// An empty list recenters on the default center and returns before any marker or camera
		// work.
		if (mHisLocList.size() > 0) {
			hasLoc = true;
		} else {
			moveToDefaultCenter();
			return;
		}
		// Posted to run after the current message, and only arms a bounds update; the animation
		// itself happens on the next camera move.
		post(new Runnable() {

			@Override
			public void run() {
				moveCameraUpdate(isTrackPage, clickInOut);
			}
		});
		if (!isTrackPage) {
			LogUtils.e("第一次加载显示所有的位置点");
			for (int i = 0; i < mHisLocList.size(); i++) {
				Marker marker;

				HolderPositionDto data = mHisLocList.get(i);
				LatLng latlng =
						new LatLng(data.getLatitude(), data.getLongitude());
				// Checked before the first-point case, so the last point gets the end icon, the
				// first gets the start icon, and a one-item list shows just an end marker.
				if (i == mHisLocList.size() - 1) {
					MarkerOptions options =
							new MarkerOptions().position(latlng)
									.snippet(JsonUtil.toJson(data))
									.icon(end);
					marker = mGoogleMap.addMarker(options);
				} else {
					if (i == 0) {
						MarkerOptions options =
								new MarkerOptions().position(latlng)
										.snippet(JsonUtil.toJson(data))
										.icon(start);
						marker = mGoogleMap.addMarker(options);
					} else {

						HolderPositionDto preData = mHisLocList.get(i);
						HolderPositionDto afterData = null;
						if (i < mHisLocList.size() - 1) {
							afterData = mHisLocList.get(i + 1);
						}

						// The middle-point icon depends on location mode: 0 gives the GPS icon, 2
						// the Wi-Fi icon, and anything else, including a value StringUtil.toInt
						// cannot parse (default 1), the LBS icon. The icon is centered and rotated
						// by the bearing toward the next point.
						double angle = computeAzimuth(new LatLng(preData.getLatitude(), preData.getLongitude()), new LatLng(afterData.getLatitude(), afterData.getLongitude()));
						CircleImageView ivBg = (CircleImageView) getWikyMakerView().findViewById(R.id.wiky_iv_head_bg);

						switch (StringUtil.toInt(data.getLocationMode(), 1)) {
							case 0:
								ivBg.setImageResource(R.drawable.gps_0);
								break;
							case 2:
								ivBg.setImageResource(R.drawable.wifi_0);
								break;
							default:
								ivBg.setImageResource(R.drawable.lbs_0);
								break;
						}
						BitmapDescriptor descriptor = BitmapDescriptorFactory
								.fromBitmap(ScreenUtils.getBitmapFromView(mWikyMakerView));
						MarkerOptions options = new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(data)).icon(descriptor).anchor(0.5f, 0.5f).rotation((float) angle);
						marker = mGoogleMap.addMarker(options);
					}

				}

				mHisMarkerList.add(marker);

				// These steps run on every loop pass: each pass moves the camera to the last point
				// at zoom 20.5, re-attaches the marker-click listener, and, when the path is shown
				// and there are at least two points, adds another polyline for clickInOut.
				HolderPositionDto lastData =
						mHisLocList.get(mHisLocList.size() - 1);
				CameraPosition cameraPosition =
						new CameraPosition.Builder()
								.target(new LatLng(lastData.getLatitude(),
										lastData.getLongitude())) // 设置地图中心位置
								.zoom(20.5f).build();
				mGoogleMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
				if (showPath && mHisLocList.size() > 1) {
					startDrawbleLine(mHisLocList, clickInOut);
				}
				mGoogleMap.setOnMarkerClickListener(this);
			}
		} else {
			if (isTrackPage) {
				// The track-page branch adds only the marker at clickInOut, using the same start,
				// end and direction rules, centers it at zoom 20.5, and draws its segment back to
				// the previous point.
				if (clickInOut < mHisLocList.size()) {
					HolderPositionDto data = mHisLocList.get(clickInOut);
					LatLng latlng =
							new LatLng(data.getLatitude(), data.getLongitude());

					Marker marker;

					if (clickInOut == mHisLocList.size() - 1) {
						MarkerOptions options =
								new MarkerOptions().position(latlng)
										.snippet(JsonUtil.toJson(data))
										.icon(end);
						marker = mGoogleMap.addMarker(options);
					} else {
						if (clickInOut == 0) {
							MarkerOptions options =
									new MarkerOptions().position(latlng)
											.snippet(JsonUtil.toJson(data))
											.icon(start);
							marker = mGoogleMap.addMarker(options);
						} else {
							HolderPositionDto preData = mHisLocList.get(clickInOut);
							HolderPositionDto afterData = null;
							if (clickInOut < mHisLocList.size() - 1) {
								afterData = mHisLocList.get(clickInOut + 1);
							}
							CircleImageView ivBg = (CircleImageView) getWikyMakerView().findViewById(R.id.wiky_iv_head_bg);
							double angle = computeAzimuth(new LatLng(preData.getLatitude(), preData.getLongitude()), new LatLng(afterData.getLatitude(), afterData.getLongitude()));
							switch (StringUtil.toInt(data.getLocationMode(), 1)) {
								case 0:
									ivBg.setImageResource(R.drawable.gps_0);
									break;
								case 2:
									ivBg.setImageResource(R.drawable.wifi_0);
									break;
								default:
									ivBg.setImageResource(R.drawable.lbs_0);
									break;
							}
							BitmapDescriptor descriptor = BitmapDescriptorFactory
									.fromBitmap(ScreenUtils.getBitmapFromView(mWikyMakerView));
							MarkerOptions options = new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(data)).icon(descriptor).anchor(0.5f, 0.5f).rotation((float) angle);
							marker = mGoogleMap.addMarker(options);
						}
					}
					mHisMarkerList.add(marker);
					CameraPosition cameraPosition =
							new CameraPosition.Builder()
									.target(latlng) // 设置地图中心位置
									.zoom(20.5f).build();
					mGoogleMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
					if (showPath && mHisLocList.size() > 1) {
						startDrawbleLine(mHisLocList, clickInOut);
					}
				}
			}
		}
	}

	private void moveCameraUpdate(boolean isTrackPage, int clickInOut) {
		// An out-of-range index returns here and leaves any earlier cu and latch untouched.
		if (clickInOut >= mHisLocList.size()) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// With -1 the bounds span every point; otherwise they cover only the chosen point.
		// newLatLngBounds then gets 25 px of padding.
		if (clickInOut == -1) {
			for (int i = 0; i < mHisLocList.size(); i++) {
				HolderPositionDto lastData = mHisLocList.get(i);
				builder.include(new LatLng(lastData.getLatitude(), lastData.getLongitude()));
			}
		} else {
			HolderPositionDto lastData = mHisLocList.get(clickInOut);
			builder.include(new LatLng(lastData.getLatitude(), lastData.getLongitude()));
		}
		cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 25);
		// Re-arms the one-shot latch so the next camera move animates to these bounds.
		isMoved = false;
		mGoogleMap.setOnCameraMoveListener(this);
	}

	@Override
	public void setHistoryIndex(HolderBean device, int index) {
		if (mGoogleMap == null) {
			return;
		}

		// The previous head marker is removed before the list check, so a null list still clears
		// it.
		if (mShowInfoMarker != null) {
			mShowInfoMarker.remove();
			mShowInfoMarker = null;
		}

		if (mHisLocList == null) {
			return;
		}
		// An index past the end shows the last point instead; with 10 positions, index 12 shows
		// item 9. The camera keeps its current zoom and the info window is opened.
		if (index < mHisLocList.size()) {
			LatLng latlng =
					new LatLng(mHisLocList.get(index).getLatitude(),
							mHisLocList.get(index).getLongitude());
			BitmapDescriptor descriptor =
					getCustomeBitmapDescriptor(device);
			mShowInfoMarker =
					mGoogleMap
							.addMarker(new MarkerOptions()
									.position(latlng)
									.snippet(
											JsonUtil.toJson(mHisLocList
													.get(index))).icon(descriptor));
			mHisMarkerList.add(mShowInfoMarker);
			CameraPosition cameraPosition =
					new CameraPosition.Builder().target(latlng) // 设置地图中心位置
							.zoom(mGoogleMap.getCameraPosition().zoom).build();
			mGoogleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			mShowInfoMarker.showInfoWindow();
		} else {
			LatLng latlng =
					new LatLng(mHisLocList.get(mHisLocList.size() - 1).getLatitude(),
							mHisLocList.get(mHisLocList.size() - 1)
									.getLongitude());
			BitmapDescriptor descriptor =
					getCustomeBitmapDescriptor(device);
			mShowInfoMarker =
					mGoogleMap
							.addMarker(new MarkerOptions()
									.position(latlng)
									.snippet(
											JsonUtil.toJson(mHisLocList
													.get(mHisLocList.size() - 1))).icon(descriptor));
			mHisMarkerList.add(mShowInfoMarker);
			CameraPosition cameraPosition =
					new CameraPosition.Builder().target(latlng) // 设置地图中心位置
							.zoom(mGoogleMap.getCameraPosition().zoom).build();
			mGoogleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			mShowInfoMarker.showInfoWindow();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Rebuilds the position from the marker's JSON snippet. Returning false lets the map's
		// default click behavior run as well.
		HolderPositionDto data =
				JsonUtil
						.toBean(marker.getSnippet(), HolderPositionDto.class);
		mHistoryInterface.onClickPos(data);
		return false;
	}

	@Override
	public void onCameraMove() {
		// Fires the stored bounds animation once per arming; the movement it causes calls this
		// method again, and the latch stops a repeat.
		if (!isMoved) {
			mGoogleMap.animateCamera(cu);
			isMoved = true;
		}

	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Taps are ignored unless setMapClickAble(true) was called. Each listener is optional, and
		// the address lookup uses the callback stored by setAddressCallback.
		if (mapClickAble) {
			if (mSecZoneCallback != null) {
				GoogleMapView.reverseLatLng(getContext(), latLng,
						mSecZoneCallback);
			}
			if (mapOnClickListener != null) {
				mapOnClickListener.onMapClick();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		LogUtils.e(TAG + "->onConnected:" + bundle);
		// Reached after connect() in requestLocation; this is where fused updates actually start.
		requestLocationInternal();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogUtils.e(TAG + "->onConnectionSuspended:" + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtils.e(TAG + "->onConnectionFailed:" + result);
	}

	public void onLocationChanged(Location location) {
		// The default center always follows the device. The camera is moved only while nothing has
		// been displayed, so a shown position is not replaced by the device fix.
		setDefaultCenter(location.getLatitude(), location.getLongitude());
		if (!hasLoc) {
			moveToDefaultCenter();
		}
	}

	@Override
	public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
		// An adapter set before the map is ready is dropped rather than stored.
		if (mGoogleMap != null) {
			mGoogleMap.setInfoWindowAdapter(adapter);
		}
	}

	@Override
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Forwards the click only if a listener is set; the listener can be set before the map is
		// ready, because onMapReady attaches this view as the map's handler.
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	private double computeAzimuth(LatLng p1, LatLng p2) {
		double lon1 = p1.longitude;
		double lon2 = p2.longitude;
		double lat1 = p1.latitude;
		double lat2 = p2.latitude;
		// Coordinates are scaled by co1 and rounded to ints. Those ints decide equality and the
		// quadrant, so points that round to the same values count as identical and give 0.
		int co1 = 360000;
		int tmplat1 = (int) (lat1 * co1 + 0.5);
		int tmplat2 = (int) (lat2 * co1 + 0.5);
		int tmplon1 = (int) (lon1 * co1 + 0.5);
		int tmplon2 = (int) (lon2 * co1 + 0.5);

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		double angle = 0.0;
		if (tmplat1 == tmplat2 && tmplon1 == tmplon2)
			return 0;
		// On the same rounded longitude the bearing is 0 when the second point is north or at the
		// same latitude, and 180 when it lies south.
		if (tmplon1 == tmplon2) {
			if (tmplat1 > tmplat2) {
				angle = 180.0;
			}
		} else {
			// The spherical law of cosines gives the central angle c, and asin of
			// cos(lat2)·sin(Δlon)/sin(c) gives a raw angle between -90 and 90 degrees. For (0,0)
			// to (0,1) this is asin(1) = 90, which no branch changes, so due east is 90.
			double c = Math.acos(Math.sin(lat2) * Math.sin(lat1) + Math.cos(lat2) * Math.cos(lat1) * Math.cos(lon2 - lon1));
			double A = Math.asin(Math.cos(lat2) * Math.sin(lon2 - lon1) / Math.sin(c));
			angle = Math.toDegrees(A);
			// Quadrant fix-up: a north-east target keeps the raw angle, and a south target becomes
			// 180 minus it. A north-west target adds 360, so (0,0) to (1,-1) gives a raw angle of
			// about -45 and a result of about 315.
			if (tmplat2 > tmplat1 && tmplon2 > tmplon1) {
			} else if ((tmplat2 < tmplat1 && tmplon2 < tmplon1) || (tmplat2 < tmplat1 && tmplon2 > tmplon1)) {
				angle = 180 - angle;
			} else if (tmplat2 > tmplat1 && tmplon2 < tmplon1) {
				angle = angle + 360;
			}
		}
		return angle;
	}

	private View getWikyMakerView() {
		// Inflated without a parent and shared by every direction marker; each marker gets a fresh
		// bitmap snapshot after its icon is set.
		if (mWikyMakerView == null) {
			mWikyMakerView =
					LayoutInflater.from(getContext()).inflate(
							R.layout.wiky_map_head_icon, null);
		}
		return mWikyMakerView;
	}

	@Override
	public void moveToCenter(double latitude, double longitude) {

	}
}
