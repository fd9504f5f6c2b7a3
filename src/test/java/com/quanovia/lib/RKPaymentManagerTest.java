/*
 * Checks that payDone passes the payment type's ordinal and the value to the native payDone, which
 * ShadowRKPaymentManager records.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RKPaymentManagerTest {

	@Test
	public void payDoneHandsTheTypeOrdinalAndValueToNativeCode() {
		RKPaymentManager manager = RKPaymentManager.getInstance();

		manager.payDone(RKPaymentManager.PaymentType.TIER_1, 99);

		// Shadow.extract returns the shadow that holds those recorded arguments.
		ShadowRKPaymentManager nativeSide = Shadow.extract(manager);
		assertEquals(7, nativeSide.paymentType);
		assertEquals(99, nativeSide.transactionValue);
	}
}
