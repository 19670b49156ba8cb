/*
 * Serves a line-based text protocol on a server socket that the proofing service advertises over
 * mDNS. run accepts one client at a time and reads its commands line by line. It answers
 * getDeviceName with the name given at construction and getAccount with the signed-in user's Adobe
 * ID, and it logs any other command. A client is served until it ends its stream or an I/O error
 * occurs, then the next accept begins, and the outer loop ends once the server socket has been
 * closed elsewhere.
 */
package com.adobe.dps.viewer.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens for client connections on a socket.
 */

public class MDnsSocketListenerRunnable implements Runnable {

	private final AdobeUXAuthManager _uxAuthManager;
	private final ServerSocket _socket;
	private final String _deviceName;

	public MDnsSocketListenerRunnable(final ServerSocket socket, final String deviceName) {

		_uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
		_socket = socket;
		_deviceName = deviceName;
	}

	@Override
	public void run() {
		
		while (!_socket.isClosed()) {
			DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d",
					_socket.getLocalPort());

			BufferedReader in = null;
			PrintWriter out = null;

			try {
				Socket client = _socket.accept();
				DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);

				in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Auto-flush is on, so each println reaches the client without an explicit flush.
				out = new PrintWriter(client.getOutputStream(), true);

				// isConnected() stays true after close(), so the closed state ends the loop
				while (client.isConnected() && !client.isClosed()) {
					try {

						// Blocks until a full line arrives; a null result means the client has
						// closed its side.
						final String command = in.readLine();
						if (command == null) {
							DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
							client.close();
							// continue returns to the loop condition, which now sees the closed
							// socket and leaves the inner loop.
							continue;
						}

						switch (command) {
						case "getDeviceName":
							DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
							out.println(_deviceName);
							break;
						case "getAccount":
							// The profile is read on each request, so the reply reflects whoever
							// is signed in at that moment.
							String accountName = _uxAuthManager.getUserProfile().getAdobeID();

							DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
							out.println(accountName);
							break;
						default:
							DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", command);
							break;
						}
					} catch (IOException ioe) {
						DpsLog.e(DpsLogCategory.PROOFING, ioe);
						if (!client.isClosed()) {
							client.close();
						}
					}

				}

			} catch (IOException ioe) {
				DpsLog.e(DpsLogCategory.PROOFING, ioe);
			} finally {
				// Closing the reader or the writer also closes the underlying client socket, so
				// this releases the client however the inner loop ended.
				try {
					if(in != null){
						in.close();
					}
				} catch (IOException ioe) {
					DpsLog.e(DpsLogCategory.PROOFING, ioe);
				}
				if(out != null){
					out.close();
				}
			}
		}

		DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
	}
}
