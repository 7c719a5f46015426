/*
 * Stand-in for the payment services the top-up screen (LNChargeActivity) hands a payment to: Alipay and
 * WeChat Pay. No payment can be made here, so every payment answers unpaid. Only a test's own call to
 * setPaidForTest may make it answer paid; the app never calls that.
 */
package billing;

public final class Billing {

	/** The pay choices of the top-up screen. */
	public enum Channel {
		ALIPAY, WECHAT
	}

	private static boolean paid;

	private Billing() {
	}

	/** Asks the payment service to take the amount (yuan); true only when it was paid. */
	public static synchronized boolean pay(Channel channel, String amount) {
		return paid;
	}

	/** For tests only. */
	public static synchronized void setPaidForTest(boolean value) {
		paid = value;
	}
}
