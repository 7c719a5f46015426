/*
 * Keeps process-wide state in static fields: the login token and user, and the last location
 * found. onCreate must run before requestLocation, because it sets the context and Geocoder that
 * the worker thread reads. requestLocation then takes the system's cached fix, fills a BDLocation
 * with coordinates, accuracy, first address line and city, stores it in location and notifies the
 * caller's Handler.
 */
package com.zalvevo.golf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.baidu.location.BDLocation;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * 应用对象：保存登录用户与当前位置。
 */
public class YourLifeApplication extends Application {

	/** 定位完成时发给 requestLocation 调用者的消息 */
	public static final int MSG_LOCATION = 10001;

	/** 登录用户的 key，请求时作为 X-Token 发送 */
	public static String userToken;
	/** 登录用户，未登录时为 null */
	public static JSONObject userTokenInfo;
	/** 当前位置，未定位时为 null */
	public static BDLocation location;

	private static Context context;
	static Geocoder geocoder;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept statically so lastKnownLocation can reach the location service without a caller
		// passing a context.
		context = this;
		geocoder = new Geocoder(this, Locale.CHINA);
	}

	/**
	 * 在工作线程里取系统最近一次的位置（先 GPS 后网络），用 Geocoder 取地址和城市，
	 * 设置 location（没有位置时为 null），然后给 handler 发 what == MSG_LOCATION。
	 */
	public static void requestLocation(final Handler handler) {
		new Thread("requestLocation") {
			@Override
			public void run() {
				BDLocation result = null;
				try {
					Location last = lastKnownLocation();
					if (last != null) {
						result = new BDLocation();
						result.setLatitude(last.getLatitude());
						result.setLongitude(last.getLongitude());
						result.setRadius(last.getAccuracy());
						// Geocoding has its own catch, so a lookup failure still keeps the
						// coordinates, only without address or city.
						try {
							List<Address> list = geocoder.getFromLocation(last.getLatitude(), last.getLongitude(), 1);
							if (list != null && !list.isEmpty()) {
								Address address = list.get(0);
								if (address.getMaxAddressLineIndex() >= 0) {
									result.setAddrStr(address.getAddressLine(0));
								}
								result.setCity(address.getLocality());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This is assigned even when result is null, so a failed lookup clears an earlier
				// location. It is assigned before the message is sent, so the handler always reads
				// the new value.
				location = result;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_LOCATION);
				}
			}
		}.start();
	}

	private static Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first. The network provider is used only when GPS has no cached fix, does
		// not exist, or permission is refused, because each provider's exceptions are caught
		// inside the loop.
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					return last;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// Reached when neither provider has a cached fix; requestLocation then stores a null
		// location.
		return null;
	}
}
