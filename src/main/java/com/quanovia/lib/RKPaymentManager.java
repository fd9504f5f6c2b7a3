/*
 * Singleton bridge into native code in the cocos2dcpp library, which the static block loads when
 * the class is initialised. The native methods forward purchases, text, ad events and Bluetooth
 * session events into that code. setDelegate gives it an RKPaymentManagerListener to call back.
 */
package com.quanovia.lib;

public class RKPaymentManager {
	
	public enum PaymentType {
		COMBO,
		CHIPS_10K,
		CHIPS_50K,
		CHIPS_100K,
		FACEBOOK,
		FIVE_DIAMONDS,
		UNKNOWN,
		TIER_1,
		TIER_3,
		TIER_10,
		TIER_20,
		TIER_50,
		TIER_100
	}
	
	public enum BannerType {
		NATIVE_ADVANCED,
		MIDDLE_BANNER,
		BOTTOM_BANNER,
		NATIVE_ADVANCED_FULL_SCREEN,
		GRAPHICS_ONLY_INTERSTITIAL,
		INTERSTITIAL,
		REWARDED_VIDEO,
		AD_EXCHANGE,
		AD_EXChANGE_BANNER
	}
	
	public static synchronized RKPaymentManager getInstance() {
		if (instance == null) {
			instance = new RKPaymentManager();
		}
		return instance;
	}
	private static RKPaymentManager instance;

	private RKPaymentManager() {
		
	}
	
	static {
        // If the library is missing, class initialisation fails with UnsatisfiedLinkError on first
        // use.
        System.loadLibrary("cocos2dcpp");
    }
	
	/**
	 * Sends the enum's ordinal, so native code depends on declaration order. For example,
	 * CHIPS_50K is 2 and TIER_1 is 7, and inserting or reordering constants changes these numbers.
	 */
	public void payDone(PaymentType type, int transactionValue) {
		payDone(type.ordinal(), transactionValue);
	}
	
	public native void payDone(int paymentType, int transactionValue);
	public native void setDelegate(RKPaymentManagerListener listener);
	public native void processText(String text);
	public native void processBanner();
	public native void onInterstitialFinished();
	public native void onRewardReceived();
	public native void onRewardedVideoReceived();
	public native void onRewardedVideoFinished();
	
	public native void onStateChanged(String clientAddress, int state);
	public native void onServerCreated(boolean success);
	public native void onServerJoined(boolean success);
	public native void onDataReceived(String clientAddress, String data);
	
}
