// Stand-in for xUtils 2.x com.lidroid.xutils.exception.HttpException (not served by Maven Central).
// Handed to RequestCallBack.onFailure: an HTTP error status (with its code) or an I/O failure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	@Override
	public String toString() {
		return "HttpException(" + exceptionCode + "): " + getMessage();
	}
}
