// Stand-in for xUtils 2.x com.lidroid.xutils.http.ResponseInfo (not served by Maven Central).
// Carries the reply body (read as UTF-8) to RequestCallBack.onSuccess in the field `result`.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
