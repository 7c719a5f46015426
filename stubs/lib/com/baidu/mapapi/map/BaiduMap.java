// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BaiduMap (an Android archive with native code,
// not loadable here). Keeps the map's state (status, own-location data, listeners). Markers added
// with addOverlay are shown in the MapView as tappable rows whose tap calls the
// OnMarkerClickListener; showInfoWindow shows the window's view over them, and a tap on it calls the
// window's listener. clear() removes the markers and the info window.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	/** Starting status before any update: centre 0,0, zoom 12. */
	private static final float DEFAULT_ZOOM = 12f;

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<>();
	private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), DEFAULT_ZOOM);
	private MyLocationConfiguration myLocationConfiguration;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener mapStatusChangeListener;
	private InfoWindow infoWindow;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		overlays.add(overlay);
		if (overlay instanceof Marker) {
			final Marker marker = (Marker) overlay;
			Button button = new Button(mapView.getContext());
			marker.setView(button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
				}
			});
			mapView.addMarkerView(button);
		}
		return overlay;
	}

	public void clear() {
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker && ((Marker) overlay).getView() != null) {
				mapView.removeMarkerView(((Marker) overlay).getView());
			}
		}
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(final InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		window.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (window.listener != null) window.listener.onInfoWindowClick();
			}
		});
		mapView.showInfoView(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeInfoView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	/** No animation here: the status is set at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus);
	}

	public Projection getProjection() {
		return new Projection(mapStatus, mapView.getWidth(), mapView.getHeight());
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mapStatusChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}
}
