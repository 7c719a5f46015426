// Stand-in for Baidu's map SDK com.baidu.mapapi.map.Projection (an Android archive with native code,
// not loadable here). A simple linear mapping between degrees and the MapView's pixels: the map's
// centre sits in the middle of the view, and one degree is 256 * 2^zoom / 360 pixels on both axes
// (north is up).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	private final MapStatus status;
	private final int width;
	private final int height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, status.zoom) / 360.0;
	}

	public Point toScreenLocation(LatLng latLng) {
		double ppd = pixelsPerDegree();
		int x = (int) Math.round(width / 2.0 + (latLng.longitude - status.target.longitude) * ppd);
		int y = (int) Math.round(height / 2.0 - (latLng.latitude - status.target.latitude) * ppd);
		return new Point(x, y);
	}

	public LatLng fromScreenLocation(Point point) {
		double ppd = pixelsPerDegree();
		double lng = status.target.longitude + (point.x - width / 2.0) / ppd;
		double lat = status.target.latitude - (point.y - height / 2.0) / ppd;
		return new LatLng(lat, lng);
	}
}
