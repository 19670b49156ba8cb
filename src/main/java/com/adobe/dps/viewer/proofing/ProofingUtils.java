/*
 * Supplies the proofing service's collaborators: it builds socket listeners and notification
 * builders, and it fetches the NSD and notification system services from a given context.
 * ProofingService gets all four through this injected singleton rather than creating them itself.
 */
package com.adobe.dps.viewer.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;

import androidx.core.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProofingUtils {

	@Inject
	public ProofingUtils() {
	}

	public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
		return new MDnsSocketListenerRunnable(socket, deviceName);
	}

	public NotificationCompat.Builder createNotificationBuilder(Context context) {
		return new NotificationCompat.Builder(context);
	}

	public NsdManager getNsdManager(Context context) {
		// The cast depends on NSD_SERVICE returning an NsdManager, as the platform defines.
		return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	public NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
