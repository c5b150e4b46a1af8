package com.zalrinia.steinsgate.service;

/*
 * Stand-in for the platform's login and payment service (an outside SDK, not shipped here).
 * Nobody can log in or pay through it: login answers "login failed" and pay answers "payment
 * failed". Only a test's own call to setAnswersForTest makes it accept a login or a payment.
 *
 * Answers go to the caller's Handler as the shop expects them (msg.what):
 *   2 payment done, 3 payment failed, 4 logged in, 5 login failed; msg.obj says why in words.
 */

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class PaymentService {
	private static final int PAY_OK     = 2;
	private static final int PAY_FAIL   = 3;
	private static final int LOGIN_OK   = 4;
	private static final int LOGIN_FAIL = 5;

	private static boolean sAcceptLogin = false;
	private static boolean sAcceptPay   = false;
	private static boolean sLoggedIn    = false;

	/** For tests only: whether later logins and payments are accepted. Logs out. */
	public static synchronized void setAnswersForTest(boolean acceptLogin, boolean acceptPay) {
		sAcceptLogin = acceptLogin;
		sAcceptPay = acceptPay;
		sLoggedIn = false;
	}

	public static synchronized boolean isLoggedIn() {
		return sLoggedIn;
	}

	public static void login(Activity activity, Handler handler) {
		int what;
		String why;
		synchronized (PaymentService.class) {
			if (activity == null) {
				what = LOGIN_FAIL;
				why = "no activity";
			} else if (!sAcceptLogin) {
				what = LOGIN_FAIL;
				why = "login refused";
			} else {
				sLoggedIn = true;
				what = LOGIN_OK;
				why = "logged in";
			}
		}
		answer(handler, what, why);
	}

	public static void pay(Activity activity, String subject, String price, Handler handler) {
		int what = PAY_FAIL;
		String why;
		synchronized (PaymentService.class) {
			if (!sLoggedIn) {
				why = "not logged in";
			} else if (activity == null || subject == null || subject.length() == 0) {
				why = "no product";
			} else if (!isPositiveAmount(price)) {
				why = "bad price: " + price;
			} else if (!sAcceptPay) {
				why = "payment refused";
			} else {
				what = PAY_OK;
				why = "paid " + price + " for " + subject;
			}
		}
		answer(handler, what, why);
	}

	private static boolean isPositiveAmount(String price) {
		if (price == null) {
			return false;
		}
		try {
			return Integer.parseInt(price.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void answer(Handler handler, int what, String why) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what, why);
			handler.sendMessage(msg);
		}
	}
}
