/*
 * Stand-in for the JNI binding of the native library "ssp-client": a Robolectric shadow that gives
 * DittoWrapper's 85 native methods bodies. The session work is done by SspClient; the natives of
 * paths this build never takes (customization, QR, direct address, reports, touchback) answer
 * defaults (null, false, 0). Listed in src/test/resources/robolectric.properties.
 */
package com.ixverix.stubs;

import android.content.Context;

import com.ixverix.dittosenderlib.DittoNotificationResponse;
import com.ixverix.dittosenderlib.DittoWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Robolectric runs these bodies in place of DittoWrapper's own, with realWrapper bound to the
 * instance being shadowed. Most of them forward to the SspClient returned by SspClient.get(), and
 * registerInstance falls back to a weak reference to realWrapper when it is passed no reference.
 * Arguments that a forwarding call leaves out never reach SspClient, such as all of
 * sendAudioData's samples and format and sendVideoData's format and codec-config flag. setup,
 * reset, refresh and the stats methods do nothing. getEncodedBanner, showHelp and getResponseTime
 * answer fixed values (null, false and "").
 */
@Implements(value = DittoWrapper.class, isInAndroidSdk = false)
public class ShadowDittoWrapper {
	@RealObject
	private DittoWrapper realWrapper;

	private static SspClient ssp() {
		return SspClient.get();
	}

	// ---------------------------------------------------------------- instance and set-up

	@Implementation
	protected void setup(Context context, String version, String path) {
	}

	@Implementation
	protected void registerInstance(WeakReference<DittoWrapper> dwr,
			String displayName, String temporaryPath, String senderVersion,
			String senderDevice, String senderAndroid, String senderMemory, String senderCPU, String senderRender, boolean connecting) {
		SspClient.register(dwr != null ? dwr : new WeakReference<>(realWrapper));
	}

	@Implementation
	protected void unregisterInstance() {
		SspClient.unregister(realWrapper);
	}

	@Implementation
	protected void reset(String rc, String un, String version, String cc, String sent, String kee, String cet) {
	}

	@Implementation
	protected void refresh() {
	}

	// ---------------------------------------------------------------- room config and receivers

	@Implementation
	protected boolean getConfigWithRoomCode(String roomCode) {
		return ssp().getConfigWithRoomCode(roomCode);
	}

	@Implementation
	protected String getRoomCode() {
		return ssp().getRoomCode();
	}

	@Implementation
	protected String getOrganizationName() {
		return ssp().getOrganizationName();
	}

	@Implementation
	protected String getConnectionLabel() {
		return ssp().getConnectionLabel();
	}

	@Implementation
	protected String getEncodedLogo() {
		return ssp().getEncodedLogo();
	}

	@Implementation
	protected String getEncodedBanner() {
		return null;
	}

	@Implementation
	protected void prepare() {
		ssp().prepare();
	}

	@Implementation
	protected ArrayList<String> getReceiverNames() {
		return ssp().getReceiverNames();
	}

	@Implementation
	protected ArrayList<String> getReceiverAddresses() {
		return ssp().getReceiverAddresses();
	}

	@Implementation
	protected boolean setSpecificConnect(String uuid, boolean connect) {
		return ssp().setSpecificConnect(uuid, connect);
	}

	@Implementation
	protected void forgetEverything() {
		ssp().forgetEverything();
	}

	// ---------------------------------------------------------------- session

	@Implementation
	protected boolean getQuery() {
		return ssp().getQuery();
	}

	@Implementation
	protected void setQuery(boolean query) {
		ssp().setQuery(query);
	}

	@Implementation
	protected boolean checkConnection() {
		return ssp().checkConnection();
	}

	@Implementation
	protected boolean reconnect() {
		return ssp().reconnect();
	}

	@Implementation
	protected boolean disconnect() {
		return ssp().disconnect();
	}

	@Implementation
	protected void enterPassword(String pass) {
		ssp().enterPassword(pass);
	}

	@Implementation
	protected int getNumberOfConnectedDevices() {
		return ssp().getNumberOfConnectedDevices();
	}

	// ---------------------------------------------------------------- media and stats

	@Implementation
	protected void share() {
		ssp().share();
	}

	@Implementation
	protected void unshare() {
		ssp().unshare();
	}

	@Implementation
	protected ByteBuffer allocate(int capacity) {
		return ssp().allocate(capacity);
	}

	@Implementation
	protected boolean sendAudioData(byte[] audio, long presentationTimeUS, int sampleRate,
			int channels, int bitsPerSample, boolean codecConfig, boolean wasSyntheticallySilent) {
		return ssp().sendAudioData();
	}

	@Implementation
	protected boolean sendVideoData(byte[] video, long presentationTimeUS, int width,
			int height, byte[] format, boolean keyFrame, boolean codecConfig) {
		return ssp().sendVideoData(video, presentationTimeUS, width, height, keyFrame);
	}

	@Implementation
	protected void startStats() {
	}

	@Implementation
	protected void stopStats() {
	}

	@Implementation
	protected void captureTimestampStat(int type, int now) {
	}

	@Implementation
	protected void captureCountStat(int type, int amount) {
	}

	// ---------------------------------------------------------------- timers

	@Implementation
	protected void startDiscoveryTimer(double seconds) {
		ssp().startTimer("DISCOVERY", seconds);
	}

	@Implementation
	protected void stopDiscoveryTimer() {
		ssp().stopTimer("DISCOVERY");
	}

	@Implementation
	protected void startToolbarTimer(double seconds) {
		ssp().startTimer("TOOLBAR", seconds);
	}

	@Implementation
	protected void stopToolbarTimer() {
		ssp().stopTimer("TOOLBAR");
	}

	@Implementation
	protected void startShareTimer(double seconds) {
		ssp().startTimer("SHARE", seconds);
	}

	@Implementation
	protected void stopShareTimer() {
		ssp().stopTimer("SHARE");
	}

	@Implementation
	protected void turnOffScreen(double seconds) {
		ssp().startTimer("SCREEN_OFF", seconds);
	}

	@Implementation
	protected void turnOnScreen() {
		ssp().stopTimer("SCREEN_OFF");
	}

	// ---------------------------------------------------------------- keystore, help, usage data, history

	@Implementation
	protected void writeToKeystore(String key, String value) {
		ssp().writeToKeystore(key, value);
	}

	@Implementation
	protected String readFromKeystore(String key) {
		return ssp().readFromKeystore(key);
	}

	@Implementation
	protected boolean showHelp() {
		return false;
	}

	@Implementation
	protected void setNotificationResponse(int priority, DittoNotificationResponse dnr) {
		ssp().setNotificationResponse(priority, dnr);
	}

	@Implementation
	protected void clearLogCollectionResponse() {
		ssp().clearLogCollectionResponse();
	}

	@Implementation
	protected boolean getLogCollectionResponse() {
		return ssp().getLogCollectionResponse();
	}

	@Implementation
	protected String getResponseTime(int iterations) {
		return "";
	}

	@Implementation
	protected String getUUIDs() {
		return ssp().getUUIDs();
	}

	// ---------------------------------------------------------------- paths this build never takes

	@Implementation
	protected boolean connect() {
		return false;
	}

	@Implementation
	protected String getEndpointAddress() {
		return null;
	}

	@Implementation
	protected String getRoomName() {
		return null;
	}

	@Implementation
	protected boolean getConfigWithQR(String shaltPart) {
		return false;
	}

	@Implementation
	protected boolean getConfigWithEndpointAddress(String endpointAddress) {
		return false;
	}

	@Implementation
	protected String getConnectionLabels() {
		return null;
	}

	@Implementation
	protected void setError(String error) {
	}

	@Implementation
	protected void touchbackConfirm() {
	}

	@Implementation
	protected void touchbackDeny() {
	}

	@Implementation
	protected boolean startGatheringReports(String notes) {
		return false;
	}

	@Implementation
	protected boolean stopGatheringReports() {
		return false;
	}

	@Implementation
	protected String getCustomSentinel() {
		return null;
	}

	@Implementation
	protected String getCustomSupportEmail() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingConnectCodeTerm() {
		return null;
	}

	@Implementation
	protected String getCustomCompanyDisplayName() {
		return null;
	}

	@Implementation
	protected String getCustomCompanyLongName() {
		return null;
	}

	@Implementation
	protected String getCustomCompanyShortName() {
		return null;
	}

	@Implementation
	protected String getCustomKey() {
		return null;
	}

	@Implementation
	protected String getCustomProductDisplayName() {
		return null;
	}

	@Implementation
	protected String getCustomProductShortName() {
		return null;
	}

	@Implementation
	protected String getCustomVersionDTSSP() {
		return null;
	}

	@Implementation
	protected String getCustomVersionSSP() {
		return null;
	}

	@Implementation
	protected String getCustomMinimumVersionDTSSP() {
		return null;
	}

	@Implementation
	protected String getCustomMinimumVersionSSP() {
		return null;
	}

	@Implementation
	protected String getAgreedVersionDTSSP() {
		return null;
	}

	@Implementation
	protected String getAgreedVersionSSP() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingConnectButtonTextColor() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingConnectButtonBackgroundColor() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingConnectTextColor() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingConnectText() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingBackgroundColorBegin() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingBackgroundColorEnd() {
		return null;
	}

	@Implementation
	protected String getCustomBrandingHighlightColor() {
		return null;
	}

	@Implementation
	protected double getCustomBrandingBackgroundColorOffset() {
		return 0;
	}

	@Implementation
	protected String getCustomHelpURL() {
		return null;
	}

	@Implementation
	protected String getCustomMarketingURL() {
		return null;
	}

	@Implementation
	protected boolean getCustomInfoButtonOpensHelpURL() {
		return false;
	}
}
