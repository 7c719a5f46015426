// Stand-in for xUtils 2.x com.lidroid.xutils.http.callback.RequestCallBack (not served by Maven Central).
// HttpUtils.send calls exactly one of these on the main looper.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
