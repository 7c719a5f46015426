// Stand-in for xUtils 2.x com.lidroid.xutils.http.client.HttpRequest (not served by Maven Central).
// Only the method enum is used by the app.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
