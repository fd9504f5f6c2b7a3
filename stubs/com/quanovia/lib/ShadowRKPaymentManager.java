package com.quanovia.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libcocos2dcpp, the game's native cocos2d-x code behind RKPaymentManager's native
 * methods: the library is not loaded, payDone keeps what it was handed, and the others do nothing.
 */
@Implements(RKPaymentManager.class)
public class ShadowRKPaymentManager {

	public int paymentType = -1;
	public int transactionValue = -1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void payDone(int paymentType, int transactionValue) {
		this.paymentType = paymentType;
		this.transactionValue = transactionValue;
	}
}
