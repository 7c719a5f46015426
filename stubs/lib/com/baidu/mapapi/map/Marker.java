// Stand-in for Baidu's map SDK com.baidu.mapapi.map.Marker (an Android archive with native code, not
// loadable here). A point marker; the map shows it as a tappable row labelled with its title
// ("标记" when it has none), and a tap goes to the map's OnMarkerClickListener.
package com.baidu.mapapi.map;

import android.widget.Button;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private final BaiduMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final int zIndex;
	private String title;
	private Button view;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex, String title) {
		this.map = map;
		this.position = position;
		this.icon = icon;
		this.zIndex = zIndex;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (view != null) view.setText(label());
	}

	void setView(Button view) {
		this.view = view;
		view.setText(label());
	}

	Button getView() {
		return view;
	}

	String label() {
		return title == null || title.length() == 0 ? "标记" : title;
	}
}
