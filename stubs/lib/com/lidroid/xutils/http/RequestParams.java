// Stand-in for xUtils 2.x com.lidroid.xutils.http.RequestParams (not served by Maven Central).
// Holds the request body that HttpUtils.send posts.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;

public class RequestParams {

	private MultipartEntity bodyEntity;

	public void setBodyEntity(MultipartEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public MultipartEntity getBodyEntity() {
		return bodyEntity;
	}
}
