// Stand-in for xUtils 2.x com.lidroid.xutils.http.client.multipart.content.ContentBody
// (not served by Maven Central). One part of a multipart/form-data body.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

	/** The part's file name, or null for a plain text field. */
	String getFilename();

	/** The part's Content-Type header value. */
	String getMimeType();

	/** Writes the part's content bytes. */
	void writeTo(OutputStream out) throws IOException;
}
