// Stand-in for Baidu's map SDK com.baidu.mapapi.map.BitmapDescriptorFactory (an Android archive with
// native code, not loadable here). Needs no context, so it may run in a field initialiser.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
