// Stand-in for xUtils 2.x com.lidroid.xutils.http.client.multipart.content.FileBody
// (not served by Maven Central). A file part: the file's bytes with its name and mime type.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody implements ContentBody {

	private final File file;
	private final String mimeType;

	public FileBody(File file, String mimeType) {
		if (file == null) throw new IllegalArgumentException("File may not be null");
		this.file = file;
		this.mimeType = mimeType != null ? mimeType : "application/octet-stream";
	}

	@Override
	public String getFilename() {
		return file.getName();
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}
}
