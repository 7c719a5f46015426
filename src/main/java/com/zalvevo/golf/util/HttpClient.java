package com.zalvevo.golf.util;

import android.os.Handler;
import android.os.Message;

import com.zalvevo.golf.YourLifeApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络请求：在工作线程里发出请求，结果通过调用者的 Handler 送回主线程。
 * what 17 = 成功（obj 为响应正文 String），what 18 = 失败（网络错误或非 2xx）。
 */
public class HttpClient {

	public static enum HttpMethod {
		GET, POST
	}

	public static final int WHAT_SUCCESS = 17;
	public static final int WHAT_FAILURE = 18;

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static HttpClient instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpClient");
			t.setDaemon(true);
			return t;
		}
	});

	private HttpClient() {
	}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/** 异步 GET */
	public void sendAsynRequest(String url, Handler handler) {
		sendAsynRequest(url, HttpMethod.GET, null, handler);
	}

	/**
	 * 异步请求。POST 时 params 的键值按表单 (UTF-8) 发送；键为 null 的值是原样发送的 JSON 正文；params 为 null 时发送空正文。
	 */
	public void sendAsynRequest(final String url, final HttpMethod method, final Map<String, Object> params, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = request(url, method, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (handler != null) {
					Message msg = handler.obtainMessage(body != null ? WHAT_SUCCESS : WHAT_FAILURE, body);
					handler.sendMessage(msg);
				}
			}
		});
	}

	/** 返回 2xx 响应的正文，其他状态返回 null */
	private String request(String url, HttpMethod method, Map<String, Object> params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			String token = YourLifeApplication.userToken;
			if (token != null && token.length() > 0) {
				conn.setRequestProperty("X-Token", token);
			}
			if (method == HttpMethod.POST) {
				byte[] data;
				String contentType;
				if (params != null && params.containsKey(null)) {
					Object raw = params.get(null);
					data = (raw == null ? "" : String.valueOf(raw)).getBytes("UTF-8");
					contentType = "application/json; charset=utf-8";
				} else {
					StringBuilder sb = new StringBuilder();
					if (params != null) {
						for (Map.Entry<String, Object> entry : params.entrySet()) {
							if (sb.length() > 0) {
								sb.append('&');
							}
							sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
						}
					}
					data = sb.toString().getBytes("UTF-8");
					contentType = "application/x-www-form-urlencoded; charset=utf-8";
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(data);
				} finally {
					os.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				return new String(bos.toByteArray(), "UTF-8");
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
