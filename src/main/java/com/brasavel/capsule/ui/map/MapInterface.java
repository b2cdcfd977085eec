/*
 * Declares what a map view must offer to the screens that use it: lifecycle hooks the host
 * forwards from its own lifecycle, calls to move, clear and draw positions, history tracks and
 * zones, address lookup, and listener setters, plus the small callback interfaces those setters
 * take. In this document PushMsgDetailMapActivity creates a GoogleMapView as the implementation
 * and casts it to View to place it in its layout. It forwards create, resume, pause, save and
 * destroy to it, and implements OnMapReadyListener and AddressCallback.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;

import java.util.List;

/**
 * Google 地图视图显示接口
 */

public interface MapInterface {
	/**
	 * 地图接口相关生命周期函数，所有地图均需调用；
	 */
	public abstract void onMapSaveInstanceState(Bundle outState);

	public abstract void onMapLowMemory();

	public abstract void onMapDestroy();

	public abstract void onMapCreate(Bundle savedInstanceState);

	public abstract void onMapResume();

	public abstract void onMapStop();

	public abstract void onMapStart();

	public abstract void onMapPause();

	/**
	 * 地图接口
	 */
	public abstract void clear();

	public abstract void setMapClickAble(boolean t);

	public abstract void setMapType(boolean satellite);

	public abstract boolean isSatelliteMap();

	public abstract void moveToCenter(double latitude, double longitude);

	/**
	 * Results arrive through the callback rather than a return value; the push-detail activity
	 * passes itself and stores the address it receives in onGetAddress.
	 */
	public abstract void getAddressAsync(double latitude, double longitude, AddressCallback callback);

	public abstract void setHistoryIndex(HolderBean holder, int index);

	public abstract void setHistoryPositions(HolderBean holder, boolean isShowPic,
			List<HolderPositionDto> positions, boolean isAddClickTag, HistoryInterface histroyInterface,
			int index);

	public abstract void setHistoryPositionsLine(List<HolderPositionDto> positions, boolean isAddClickTag);

	public abstract void showPosistion(HolderBean location, HolderPositionDto position);
	
	public abstract void showPosistionWithoutRadius(HolderBean location, HolderPositionDto postion);

	public abstract void showSecurityZone(HolderBean holder, double latitude, double longitude,
			double radius, boolean isShowCircle);

	public abstract void requestLocation();

	public abstract void setDefaultCenter(double latitude, double longitude);

	public abstract void autoShowInfoWindow(boolean isAuto);

	public abstract void setOnMapReadyListener(OnMapReadyListener listener);

	public abstract void setAddressCallback(AddressCallback addressCallback);

	/**
	 * MapPopviewAdapter in this document is a GoogleMap.InfoWindowAdapter that can be supplied
	 * here.
	 */
	public abstract void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter);

	public abstract void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

	public abstract void setMapOnClickListener(MapOnClickListener mapOnClickListener);

	public interface MapOnClickListener {
		public abstract void onMapClick();
	}

	public interface AddressCallback {
		public abstract void onGetAddress(double latitude, double longitude, boolean isShow, String address);

		public abstract void onGetAddressStart(double latitude, double longitude);
	}

	public interface HistoryInterface {
		/**
		 * Passed to setHistoryPositions as its histroyInterface argument.
		 */
		public abstract void onClickPos(HolderPositionDto position);
	}

	public interface OnInfoWindowClickListener {
		public abstract void onInfoWindowClick(Marker info);
	}

	/**
	 * The push-detail activity draws its position from this callback and again from onResume.
	 */
	public interface OnMapReadyListener {
		public abstract void onMapReady();
	}

}
