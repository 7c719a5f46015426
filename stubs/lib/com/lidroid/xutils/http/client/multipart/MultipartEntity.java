// Stand-in for xUtils 2.x com.lidroid.xutils.http.client.multipart.MultipartEntity
// (not served by Maven Central). Collects named parts and writes them as a multipart/form-data body.
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity {

	private final List<String> names = new ArrayList<>();
	private final List<ContentBody> bodies = new ArrayList<>();
	private final String boundary = "----xu" + UUID.randomUUID().toString().replace("-", "");

	public void addPart(String name, ContentBody body) {
		if (name == null || body == null) throw new IllegalArgumentException("Name and body may not be null");
		names.add(name);
		bodies.add(body);
	}

	/** The Content-Type header value, with this body's boundary. */
	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/** Writes every part, then the closing boundary. */
	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < names.size(); i++) {
			ContentBody body = bodies.get(i);
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(escape(names.get(i))).append('"');
			if (body.getFilename() != null) {
				head.append("; filename=\"").append(escape(body.getFilename())).append('"');
			}
			head.append("\r\n");
			head.append("Content-Type: ").append(body.getMimeType()).append("\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			body.writeTo(out);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}
}
