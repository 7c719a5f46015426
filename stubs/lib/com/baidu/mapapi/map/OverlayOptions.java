// Stand-in for Baidu's map SDK com.baidu.mapapi.map.OverlayOptions (an Android archive with native
// code, not loadable here). What BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	/** Builds the overlay these options describe. */
	abstract Overlay createOverlay(BaiduMap map);
}
