/*
 * Services that native code calls through the delegate handed to RKPaymentManager.setDelegate.
 * These cover payments, banners, full-screen and rewarded-video ads, privacy consent, sharing,
 * rating and feedback, Bluetooth sessions, and event tracking. Methods returning boolean give a
 * yes/no answer back to the caller.
 */
package com.quanovia.lib;

public interface RKPaymentManagerListener {
	
	void onPay(int paymentType);
	void onRequestText(String text);
	boolean onHasBanner(int bannerType);
	void onShowBanner(boolean show);
	void onShowBanner2(int type, int y, int width, int height);
    void onLoadAnotherBanner();
	void onLoadBanner(int type);
	void onShowFullScreenAD(boolean show);
	void onShowRewardedVideo();
	boolean onHasRewardedVideo();
	boolean onIsOnline();
	boolean onIsInEuropeanEconomicArea();
	boolean onHasPrivacyChecked();
	void onShowPrivacyForm();
	void onShowMore();
	void onShowAppLink();
    boolean onInAppEnabled();
    void onFeedback(String email);
    void onRateUs();
    void onFacebook();
    void onShare(String subject, String text);
    void onShareScreen(String subject, String text);
    void onFinish();
    /**
     * BluetoothManager has public methods with matching names (createServer, joinServer,
     * sendServer, sendClient, keepAwake, leaveServer, destroyServer).
     */
    void onCreateServer(String gameId);
    void onJoinServer(String serverName);
    boolean onSendServer(String serverData);
    boolean onSendClient(String peerId, String clientData);
    void onKeepAwake(boolean serverCommand);
    void onLeaveServer();
    void onDestroyServer();
    void onTrackEvent(String eventName);
	void onAppWall();

    void onInviteFriends();
}
