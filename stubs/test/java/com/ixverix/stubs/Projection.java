/*
 * Stand-in for the system's media projection service: the projection token that the screen-capture
 * consent dialog hands back to the app when the user accepts (in the result Intent, under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION), from which the platform's own
 * MediaProjectionManager.getMediaProjection builds the app's MediaProjection. It may project video
 * and audio; stopping it tells the projection's callback, as the system does.
 */
package com.ixverix.stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

final class Projection extends Binder implements IMediaProjection {
	private IMediaProjectionCallback callback;

	private Projection() {
		attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
	}

	/** The result the consent dialog gives when the user starts the capture. */
	static Intent grant() {
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
		return new Intent().putExtras(extras);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public void start(IMediaProjectionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void stop() throws RemoteException {
		if (callback != null) callback.onStop();
		callback = null;
	}

	@Override
	public boolean canProjectAudio() {
		return true;
	}

	@Override
	public boolean canProjectVideo() {
		return true;
	}

	@Override
	public boolean canProjectSecureVideo() {
		return false;
	}

	@Override
	public int applyVirtualDisplayFlags(int flags) {
		return flags;
	}

	@Override
	public void registerCallback(IMediaProjectionCallback callback) {
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback) {
	}

	@Override
	public ActivityOptions.LaunchCookie getLaunchCookie() {
		return null;
	}

	@Override
	public int getTaskId() {
		return -1;
	}

	@Override
	public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
	}

	@Override
	public void setTaskId(int taskId) {
	}

	@Override
	public boolean isValid() {
		return callback != null;
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId) {
	}
}
