/*
 * Calls HttpClient.sendAsynRequest directly against the server and checks the Message it posts
 * back. A success has what 17 and the response body as a String in obj. What 18 comes back when
 * the path is unknown, with a null obj, or when an order request has no logged-in user. Replies
 * reach a main-looper Handler, which copies each one into reply, and await polls until reply is
 * set.
 */
package com.zalvevo.golf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvevo.golf.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	/**
	 * Holds the latest reply; it must be reset to null before a second request in the same test,
	 * or await would return the old message at once.
	 */
	private Message reply;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message, since the looper recycles the original after
			// handleMessage returns.
			reply = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() {
		TestSupport.server();
	}

	private Message await() {
		TestSupport.waitFor(() -> reply != null);
		return reply;
	}

	private JSONObject login(String password) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// A null key carries the whole JSON string as the request body, unlike
		// formPostSendsTheNamedFields, which puts each field under its own name.
		params.put(null, new JSONObject().put("mobile", "13800000001").put("password", password).toString());
		HttpClient.getInstance().sendAsynRequest("http://api.golf.example:6150/api/json/user/login",
				HttpClient.HttpMethod.POST, params, handler);
		Message msg = await();
		assertEquals(17, msg.what);
		return new JSONObject((String) msg.obj);
	}

	@Test
	public void getDeliversTheBodyWithWhat17() throws Exception {
		HttpClient.getInstance().sendAsynRequest("http://golf-server.example:6150/api/dust/queryIndex", handler);
		Message msg = await();
		assertEquals(17, msg.what);
		JSONObject json = new JSONObject((String) msg.obj);
		assertEquals(0, json.getInt("errorCode"));
		assertEquals("白云国际高尔夫球会", json.getJSONObject("value").getJSONArray("1").getJSONObject(0).getString("o_name"));
	}

	@Test
	public void rawJsonPostLogsInWithTheRightPassword() throws Exception {
		JSONObject json = login("123456");
		// This login API answers code 0 with the user under attributes.enduser; a refusal gives
		// code 1 and a msg.
		assertEquals(0, json.getInt("code"));
		assertEquals("tok1", json.getJSONObject("attributes").getJSONObject("enduser").getString("key"));
	}

	@Test
	public void rawJsonPostWithAWrongPasswordIsRefused() throws Exception {
		JSONObject json = login("000000");
		assertEquals(1, json.getInt("code"));
		assertEquals("用户名或密码错误", json.getString("msg"));
	}

	@Test
	public void formPostSendsTheNamedFields() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", "13800000002");
		params.put("password", "654321");
		HttpClient.getInstance().sendAsynRequest("http://golf-server.example:6150/api/login/checkLogin",
				HttpClient.HttpMethod.POST, params, handler);
		Message msg = await();
		assertEquals(17, msg.what);
		JSONObject json = new JSONObject((String) msg.obj);
		// The form login API reports success as errorCode 0 and returns the user under value;
		// 50.00 is the balance of 13800000002.
		assertEquals(0, json.getInt("errorCode"));
		assertEquals("50.00", json.getJSONObject("value").getString("money"));
	}

	@Test
	public void theLoggedInUsersTokenGoesWithEveryRequest() throws Exception {
		String url = "http://booking.example:6150/api/json/order/myOrder/1/10";
		HttpClient.getInstance().sendAsynRequest(url, handler);
		// Without a logged-in user the order request gets what 18; after loginAs the same URL gets
		// 17 with an empty "data" array.
		assertEquals(18, await().what);
		reply = null;
		TestSupport.loginAs("13800000001");
		HttpClient.getInstance().sendAsynRequest(url, handler);
		Message msg = await();
		assertEquals(17, msg.what);
		assertEquals(0, new JSONObject((String) msg.obj).getJSONArray("data").length());
	}

	@Test
	public void unknownPathGivesWhat18() {
		HttpClient.getInstance().sendAsynRequest("http://api.example:6150/api/json/no/such/path", handler);
		Message msg = await();
		assertEquals(18, msg.what);
		assertTrue(msg.obj == null);
	}
}
