package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

/**
 * This class contains helper functions used to handle exceptions.
 *
 */
@Singleton
public class ExceptionUtils {
	public enum DownloadFailureType { NETWORK, FULL_DISK, AUTHENTICATION, OTHER }

	private final NetworkUtils _networkUtils;
	private final FileUtils _fileUtils;

	@Inject
	public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {
		_networkUtils = networkUtils;
		_fileUtils = fileUtils;
	}

	/**
	 * This function takes in an IOException and turns it into a more useful
	 * DistributionException, brokering the difference between network and disk errors.
	 * @param ioException the original IOException
	 * @return a new DistributionException more accurately describing the IOException
	 */public DistributionException convertIOException(IOException ioException) {
		// These exception types count as network failures without checking connectivity.
		if (	ioException instanceof SocketException ||
				ioException instanceof UnknownHostException ||
				ioException instanceof InterruptedIOException ||
				ioException instanceof SSLException) {
			return new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
					"No network error", ioException, null, -1);
		} else if (!_networkUtils.isOnline()) {
			return new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
					"No network error", ioException, null, -1);
		} else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
			return new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
					"Out of disk space error", ioException, null, -1);
		} else {
			return new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
					"Unknown Error", ioException, null, -1);
		}
	}

	/**
	 * Returns a failure type (network, full disk, authentication) based on a Throwable's causes.
	 * @param throwable the throwable whose type is in question
	 * @return one of network, full disk, authentication, or other
	 */
	public DownloadFailureType getDownloadFailureType(Throwable throwable) {
		// Only the throwable itself is examined. Any other type, null included, yields OTHER.
		if (throwable instanceof DistributionException) {
			DistributionException distributionException = (DistributionException)throwable;
			ViewerExceptionCode errorCode = distributionException.getErrorCode();

			if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				return DownloadFailureType.NETWORK;
			} else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
				return DownloadFailureType.FULL_DISK;
			} else {
				int responseCode = distributionException.getResponseCode();
				// HTTP 401 or 403 counts as an authentication failure. Any other code falls
				// through to OTHER.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					return DownloadFailureType.AUTHENTICATION;
				}
			}
		}

		return DownloadFailureType.OTHER;
	}
}
