/*
 * Foreground service that advertises this device for proofing on the local network. An enable
 * action opens a server socket on a free port, runs an MDnsSocketListenerRunnable on it through
 * the background executor, and registers the port with NsdManager. A disable action unregisters
 * the service, closes the socket and stops the service, and two more actions turn an indeterminate
 * progress bar on the ongoing notification on or off. The registration listener and server socket
 * together show whether advertising is running, and onDestroy tears them down if they are still
 * set.
 */
package com.adobe.dps.viewer.proofing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

public class ProofingService extends Service {

	/**
	 * Read during class initialization, so the application context must already exist when this
	 * class is first used.
	 */
	static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();

	static final String ACTION_ENABLE_PROOFING = "dps.action.ENABLE_PROOFING";
    static final String ACTION_DISABLE_PROOFING = "dps.action.DISABLE_PROOFING";
    static final String ACTION_ENABLE_PROOFING_PROGRESS = "dps.action.ENABLE_PROOFING_PROGRESS";
    static final String ACTION_DISABLE_PROOFING_PROGRESS = "dps.action.DISABLE_PROOFING_PROGRESS";

	static final int NOTIFICATION_PROOFING = 40083;

	private static Set<ProofingService> _startedServices = Collections.newSetFromMap(new WeakHashMap<ProofingService, Boolean>());

	@Inject BackgroundExecutor _executor;
	/**
	 * Static, so it is filled by the static injection rather than by instance injection; onCreate
	 * and the mDNS methods depend on it being set.
	 */
	@Inject static ProofingUtils _proofingUtils;
	@Inject DeviceUtils _deviceUtils;

	private NotificationCompat.Builder _notificationBuilder = null;
	private NsdManager.RegistrationListener _registrationListener = null;
	private ServerSocket _serverSocket = null;

	private final String _deviceName;

	public ProofingService() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Must come after injection, since _deviceUtils is null until then; the name stays fixed
		// for the service's lifetime.
		_deviceName = _deviceUtils.getDeviceReadableName();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode());

		_notificationBuilder = _proofingUtils.createNotificationBuilder(this);
		_notificationBuilder.setOngoing(true);
		_notificationBuilder.setContentTitle(MainApplication.getResourceString(R.string.proofing_notification_title));
		_notificationBuilder.setContentText(MainApplication.getResourceString(R.string.proofing_notification_subtext));
		_notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		_notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		Intent intent = new Intent();
		// Targets ProofingActivity by its explicit class name inside this app's package.
		intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
		PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.getAppContext(), 0, intent, 0);
		_notificationBuilder.setContentIntent(pendingIntent);

		// The service goes to the foreground as soon as it is created, before any command is
		// handled, so the notification appears whichever action started it.
		startForeground(NOTIFICATION_PROOFING, _notificationBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);
		
		if (ACTION_ENABLE_PROOFING.equals(action)) {
			startMDnsService();
		} else if (ACTION_DISABLE_PROOFING.equals(action)) {
			stopMDnsService();

			stopSelf();
		} else if (ACTION_ENABLE_PROOFING_PROGRESS.equals(action)) {
			// setProgress(0, 0, true) shows an indeterminate bar; notifying again with the same id
			// replaces the foreground notification in place.
			_notificationBuilder.setProgress(0, 0, true);
			_proofingUtils.getNotificationManager(this).notify(NOTIFICATION_PROOFING, _notificationBuilder.build());
		} else if (ACTION_DISABLE_PROOFING_PROGRESS.equals(action)) {
			// With a maximum of 0 and indeterminate set to false, the progress bar is removed from
			// the notification.
			_notificationBuilder.setProgress(0, 0, false);
			_proofingUtils.getNotificationManager(this).notify(NOTIFICATION_PROOFING, _notificationBuilder.build());
		} else {
			DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
		}

		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return Service.START_NOT_STICKY;
	}

	private void startMDnsService() {
		// A non-null listener means advertising is already running, so a second enable is ignored
		// instead of opening another socket.
		if (_registrationListener != null) {
			DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
			return;
		}

		try {
			// Open up a socket listener on an available port.
			final ServerSocket socket = new ServerSocket(0);
			final int port = socket.getLocalPort();
			_serverSocket = socket;

			final MDnsSocketListenerRunnable socketListener = _proofingUtils.createMDnsSocketListenerRunnable(socket, _deviceName);
			// The runnable blocks on accept in the background until stopMDnsService closes this
			// socket.
			_executor.execute(socketListener);

			// The listener field is set only after the socket and runnable have been set up; if
			// the ServerSocket constructor throws, both fields stay null and a later enable tries
			// again.
			_registrationListener = startMDnsService(port);

		} catch (IOException ioe) {
			DpsLog.e(DpsLogCategory.PROOFING, ioe, "Failed to start mDNS service");
		}

	}


	/**
	 * Registers an HTTP-over-TCP DNS-SD record for the given port and returns its listener, which
	 * stopMDnsService later needs to unregister the record.
	 */
	private NsdManager.RegistrationListener startMDnsService(int port){
		// Create the NsdServiceInfo object, and populate it.
		NsdServiceInfo pnsdServiceInfo = new NsdServiceInfo();
		pnsdServiceInfo.setServiceName("DPS Preflight");
		pnsdServiceInfo.setServiceType("_http._tcp.");
		pnsdServiceInfo.setPort(port);

		// Register the service with the NsdManager.

		NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
			}

			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
			}
		};

		NsdManager manager = _proofingUtils.getNsdManager(this);
		manager.registerService(pnsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
		return registrationListener;
	}


	private void stopMDnsService() {
		// Without a registration there is nothing to stop, so the socket is left alone too.
		if (_registrationListener == null) {
			DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
			return;
		}

		NsdManager manager = _proofingUtils.getNsdManager(this);

		manager.unregisterService(_registrationListener);

		// Cleared right after the unregister request, so a later enable can start fresh whatever
		// the unregistration callback reports.
		_registrationListener = null;

		if (_serverSocket != null) {
			try {
				// Closing the server socket makes the listener's blocking accept fail, which ends
				// its loop.
				_serverSocket.close();
			} catch (IOException ioe) {
				DpsLog.e(DpsLogCategory.PROOFING, ioe, "Failed to close mDNS socket");
			}
			_serverSocket = null;
		}
	}

	@Override
	public void onDestroy() {
		// The same check is made in stopMDnsService; doing it here avoids that method's warning
		// when nothing was started.
		if (_registrationListener != null) {
			stopMDnsService();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started with intents only; binding to it returns no binder.
		return null;
	}

}
