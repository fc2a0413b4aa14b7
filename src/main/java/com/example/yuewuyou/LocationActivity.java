/*
 * Shows a map with one marker for each entry in the shared data list from ExitApplication, then
 * fits the camera to all markers once the map has loaded. The activity forwards each lifecycle
 * step (create, resume, pause, save, destroy) to the MapView. The back image and the hardware back
 * key both finish with the same transition.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.example.yuewuyou.activity.ExitApplication;

import java.util.List;
import java.util.Map;

/**
 * 查看位置Activity
 */
public class LocationActivity extends Activity implements AMap.OnMapLoadedListener{
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	/**
	 * Read once when the activity is constructed; every entry needs latitude and longitude values
	 * whose trimmed string form parses as a double, or parseDouble throws and the activity fails
	 * to start.
	 */
	private List<Map<String, Object>> listMap = ExitApplication
			.getInstance().getDatas();
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		mapView = (MapView) findViewById(R.id.map);
		// MapView.onCreate receives the saved state before intView calls getMap.
		mapView.onCreate(savedInstanceState);
		intView();
		setView();
	}

	private void intView() {
		back = (ImageView) findViewById(R.id.back);
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		// Markers are added right away, and the bounds fit waits for onMapLoaded, because the
		// camera is moved only after the map has loaded.
		aMap.setOnMapLoadedListener(this);
		addMarkersToMap();// 往地图上添加marker
		
	}

	private void addMarkersToMap() {
		for (int i = 0; i < listMap.size(); i++) {
			double latitude = Double.parseDouble(listMap.get(i).get("latitude")
					.toString().trim());
			double longitude = Double.parseDouble(listMap.get(i).get("longitude")
					.toString().trim());
			LatLng latlng  = new LatLng(latitude,longitude) ;
			// An anchor of (0.5, 0.5) centres the icon on the point rather than placing its bottom
			// edge there.
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(latlng)
					.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_marka))
					.draggable(true));
		}
	}
	private void setView(){
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.keep1, R.anim.timeout);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.keep1, R.anim.timeout);

		}
		// Returns false for every key, so the key is reported as not handled even after finish has
		// run for back.
		return false;
	}
	//自适应显示所有标记点的范围
	@Override
	public void onMapLoaded() {
		// With no entries there are no bounds to fit, so the camera keeps its default view.
		if (listMap.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i < listMap.size(); i++) {
			double latitude = Double.parseDouble(listMap.get(i).get("latitude").toString().trim());
			double longitude = Double.parseDouble(listMap.get(i).get("longitude").toString().trim());
			LatLng latlng  = new LatLng(latitude,longitude) ;
			builder.include(latlng);
		}
		LatLngBounds bounds = builder.build();
		// The bounds cover every marker, and the 10 is padding around them so edge markers are not
		// clipped.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,10));
		
	}
}
