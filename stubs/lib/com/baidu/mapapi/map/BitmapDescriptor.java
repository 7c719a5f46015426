// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BitmapDescriptor (an Android archive with native
// code, not loadable here). Names a marker icon by its drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	private final int resourceId;
	private boolean recycled;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Marks the icon as released; no bitmap is held, so nothing else is freed. */
	public void recycle() {
		recycled = true;
	}
}
