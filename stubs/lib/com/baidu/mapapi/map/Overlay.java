// Stand-in for Baidu's map SDK com.baidu.mapapi.map.Overlay (an Android archive with native code,
// not loadable here). Something drawn on the map; what BaiduMap.addOverlay returns.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

	private Bundle extraInfo;

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
