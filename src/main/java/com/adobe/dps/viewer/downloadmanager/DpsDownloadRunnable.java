/*
 * Streams one URL into a temporary file, resuming from the temp file's length with an HTTP Range
 * request, checks it against an optional MD5, then moves it to its final location. Several
 * DpsDownloadTask objects can share one runnable: each holds a command in _tasksMap,
 * _taskCommandsMap counts them, and onTaskCommandChanged acts on the highest-ranked command
 * present. That action moves _currentState under _stateLock and asks the download manager to
 * resume, stop or cancel this runnable. run executes on another thread and reports through
 * onTaskRunnableDone, which notifies every task or replays a command deferred in _pendingState.
 */
package com.adobe.dps.viewer.downloadmanager;

import android.os.Process;
import android.util.Base64;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NameValuePair;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;

import static com.adobe.dps.viewer.debug.log.DpsLogCategory.DOWNLOAD;

public class DpsDownloadRunnable implements Runnable {
	/**
	 * Lifecycle of the download; the *_PENDING values mean a request was sent to the download
	 * manager but run or onTaskRunnableDone has not yet confirmed it.
	 */
	private enum State {
		IDLE("Idle"),
		DOWNLOAD_PENDING("Download_Pending"),
		DOWNLOADING("Downloading"),
		PAUSE_PENDING("Pause_Pending"),
		PAUSED("Paused"),
		CANCEL_PENDING("Cancel_Pending"),
		CANCELLED("Cancelled"),
		SUCCEEDED("Succeeded"),
		FAILED("Failed");

		private final String _text;

		State(String text) {
			this._text = text;
		}

		public String toString() {
			return _text;
		}
	}

	/**
	 * The latest command each attached task has issued; UNKNOWN is what a task holds after
	 * attachTask and before any start, pause or resume.
	 */
	private enum TaskCommand {
		UNKNOWN("Unknown"),
		DOWNLOAD("Download"),
		PAUSE("Pause"),
		CANCEL("Cancel");

		private final String _text;

		TaskCommand(String text) {
			this._text = text;
		}

		public String toString() {
			return _text;
		}
	}

	/**
	 * Size of each read from the response body and each write to the temp file.
	 */
	private static final int BUFFER_SIZE = 1024 * 16; // 16KB

	private final DpsDownloadManager _downloadManager;

	private final URL _from;
	/**
	 * _to is only written by the final move, after the whole body has been read and any MD5 check
	 * has passed.
	 */
	private final File _to;
	private final String _md5;
	private final List<NameValuePair> _headers;
	private final Entity _entity;
	private final Collection _parentCollection;
	private final boolean _isThumbnailDownload;

	@Inject HttpUtils _httpUtils;
	@Inject LoggingService _loggingService;
	@Inject FileUtils _fileUtils;
	@Inject EntitlementHelper _entitlementHelper;

	/**
	 * Partial download; its length is the resume offset, it is kept on PAUSED and deleted on every
	 * other outcome.
	 */
	private final File _temp;
	private State _currentState = State.IDLE;
	/**
	 * Holds a command that arrived while a pause was still in flight (only IDLE, DOWNLOAD_PENDING
	 * or CANCEL_PENDING are ever stored); onTaskRunnableDone applies it once PAUSED is confirmed.
	 */
	private State _pendingState = State.IDLE;

	/**
	 * _stateLock guards both state fields; _taskLock keeps the two maps in step. Callers take
	 * _taskLock first and _stateLock second, and nothing takes them in the reverse order.
	 */
	private final Object _stateLock = new Object();
	private final Object _taskLock = new Object();

	/**
	 * The counts in _taskCommandsMap always sum to the size of _tasksMap; both are changed
	 * together under _taskLock. The concurrent maps let run and the callbacks iterate the tasks
	 * without taking the lock.
	 */
	private final Map<DpsDownloadTask, TaskCommand> _tasksMap;
	private final Map<TaskCommand, AtomicInteger> _taskCommandsMap;

	DpsDownloadRunnable(DpsDownloadManager downloadManager,
						URL from,
						File temp,
						File to,
						String md5,
						List<NameValuePair> headers,
						Entity entity,
						Collection parentCollection,
						boolean isThumbnailDownload) {
		// Fills the four @Inject fields through the graph; the logging service is needed as soon
		// as any command method rejects a task.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_downloadManager = downloadManager;

		_from = from;
		_to = to;
		_temp = temp;
		_md5 = md5;
		_headers = headers;
		_entity = entity;
		_parentCollection = parentCollection;
		_isThumbnailDownload = isThumbnailDownload;

		_tasksMap = new ConcurrentHashMap<DpsDownloadTask, TaskCommand>();
		_taskCommandsMap = new ConcurrentHashMap<TaskCommand, AtomicInteger>();
		// Every command gets a counter up front, so get(command) in the methods below never
		// returns null.
		for (TaskCommand taskCommand : TaskCommand.values()) {
			_taskCommandsMap.put(taskCommand, new AtomicInteger(0));
		}
	}

	public URL getDownloadFromURL() {
		return _from;
	}

	public File getDownloadToFile() {
		return _to;
	}

	/**
	 * Registering a task starts nothing; the download only moves once some task calls start or
	 * resume.
	 */
	void attachTask(DpsDownloadTask task) {
		synchronized(this._taskLock) {
			_tasksMap.put(task, TaskCommand.UNKNOWN);

			// update taskCommandsMap
			_taskCommandsMap.get(TaskCommand.UNKNOWN).addAndGet(1);
		}
	}

	/**
	 * Detaching behaves like cancel for that task alone; the download itself is cancelled only
	 * when the last task leaves.
	 */
	void detachTask(DpsDownloadTask task) {
		this.cancel(task);
	}

	/**
	 * Moves the task's command to DOWNLOAD and re-evaluates. For example, tasks A (PAUSE) and B
	 * (UNKNOWN): start(B) gives DOWNLOAD=1, PAUSE=1, and DOWNLOAD wins. A task never attached is
	 * logged remotely and ignored. A repeated start is a no-op.
	 */
	void start(DpsDownloadTask requestTask) {
		boolean changed = false;

		synchronized(this._taskLock) {
			TaskCommand nextCommand = TaskCommand.DOWNLOAD;
			TaskCommand currentCommand = _tasksMap.get(requestTask);

			if (currentCommand == null) {
				DpsLog.e(DOWNLOAD, "DpsDownloadRunnable.start invalid requestTask");
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
				payload.requestUrl = _from.getPath();

				LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
				builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
				builder.setPayload(payload);
				builder.setMessage("DpsDownloadRunnable.start invalid requestTask");
				builder.send();
				return;
			}

			if (nextCommand != currentCommand) {
				changed = true;

				// update taskCommandsMap
				_taskCommandsMap.get(currentCommand).decrementAndGet();

				// update tasksMap
				_tasksMap.put(requestTask, nextCommand);

				// update taskCommandsMap
				_taskCommandsMap.get(nextCommand).addAndGet(1);
			}
		}

		// Called after the synchronized block ends; onTaskCommandChanged takes _taskLock again
		// itself.
		if (changed) {
			onTaskCommandChanged();
		}
	}

	/**
	 * Moves the task's command to PAUSE. The download only stops if no other task still holds
	 * DOWNLOAD, because DOWNLOAD outranks PAUSE in onTaskCommandChanged.
	 */
	void pause(DpsDownloadTask requestTask) {
		boolean changed = false;

		synchronized(this._taskLock) {
			TaskCommand nextCommand = TaskCommand.PAUSE;
			TaskCommand currentCommand = _tasksMap.get(requestTask);

			if (currentCommand == null) {
				DpsLog.e(DOWNLOAD, "DpsDownloadRunnable.pause invalid requestTask");
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
				payload.requestUrl = _from.getPath();

				LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
				builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
				builder.setPayload(payload);
				builder.setMessage("DpsDownloadRunnable.pause invalid requestTask");
				builder.send();
				return;
			}

			if (nextCommand != currentCommand) {
				changed = true;

				// update taskCommandsMap
				_taskCommandsMap.get(currentCommand).decrementAndGet();

				// update tasksMap
				_tasksMap.put(requestTask, nextCommand);

				// update taskCommandsMap
				_taskCommandsMap.get(nextCommand).addAndGet(1);
			}
		}

		if (changed) {
			onTaskCommandChanged();
		}
	}

	/**
	 * Same steps as start: the command becomes DOWNLOAD and the runnable is re-evaluated only if
	 * it changed.
	 */
	void resume(DpsDownloadTask requestTask) {
		boolean changed = false;

		synchronized(this._taskLock) {
			TaskCommand nextCommand = TaskCommand.DOWNLOAD;
			TaskCommand currentCommand = _tasksMap.get(requestTask);

			if (currentCommand == null) {
				DpsLog.e(DOWNLOAD, "DpsDownloadRunnable.resume invalid requestTask");
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
				payload.requestUrl = _from.getPath();

				LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
				builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
				builder.setPayload(payload);
				builder.setMessage("DpsDownloadRunnable.resume invalid requestTask");
				builder.send();
				return;
			}

			if (nextCommand != currentCommand) {
				changed = true;

				// update taskCommandsMap
				_taskCommandsMap.get(currentCommand).decrementAndGet();

				// update tasksMap
				_tasksMap.put(requestTask, nextCommand);

				// update taskCommandsMap
				_taskCommandsMap.get(nextCommand).addAndGet(1);
			}
		}

		if (changed) {
			onTaskCommandChanged();
		}
	}

	/**
	 * Drops the task and its count. The download is cancelled only when no task remains; the
	 * remaining tasks' commands are not re-evaluated, so a surviving DOWNLOAD or PAUSE keeps its
	 * current effect.
	 */
	void cancel(DpsDownloadTask requestTask) {
		synchronized(this._taskLock) {
			TaskCommand currentCommand = _tasksMap.get(requestTask);

			if (currentCommand != null) {
				// update taskCommandsMap
				_taskCommandsMap.get(currentCommand).decrementAndGet();

				// update tasksMap
				_tasksMap.remove(requestTask);

				// call doCancel if _tasksMap becomes empty
				if (_tasksMap.isEmpty()) {
					this.doCancel();
				}
			}
		}
	}

	/**
	 * DOWNLOAD outranks PAUSE, which outranks CANCEL. Since cancel removes tasks rather than
	 * recording CANCEL, that last branch only runs if some counter holds CANCEL. With only UNKNOWN
	 * tasks the counts are logged and nothing happens.
	 */
	void onTaskCommandChanged() {
		synchronized(this._taskLock) {
			if (_taskCommandsMap.get(TaskCommand.DOWNLOAD).get() > 0) {
				this.doDownload();
			} else if (_taskCommandsMap.get(TaskCommand.PAUSE).get() > 0) {
				this.doPause();
			} else if (_taskCommandsMap.get(TaskCommand.CANCEL).get() > 0) {
				this.doCancel();
			} else {
				DpsLog.w(DOWNLOAD,
						"DpsDownloadTaskRunnable.onTaskCommandChanged no-op:\n" +
							"TaskCommand.UNKNOWN=%d\n" +
							"TaskCommand.DOWNLOAD=%d\n" +
							"TaskCommand.PAUSE=%d\n" +
							"TaskComamnd.CANCEL=%d",
						_taskCommandsMap.get(TaskCommand.UNKNOWN).get(),
						_taskCommandsMap.get(TaskCommand.DOWNLOAD).get(),
						_taskCommandsMap.get(TaskCommand.PAUSE).get(),
						_taskCommandsMap.get(TaskCommand.CANCEL).get());
			}
		}
	}

	/**
	 * Requests a download according to the current state. Callers hold _taskLock or are inside
	 * onTaskRunnableDone; _stateLock is re-entrant, so the nested call from there is allowed.
	 */
	private void doDownload() {
		synchronized(this._stateLock) {
			switch (_currentState) {
				// A fresh runnable is handed to the manager; run later moves DOWNLOAD_PENDING to
				// DOWNLOADING.
				case IDLE:
					// Firstly, update resume action status
					_currentState = State.DOWNLOAD_PENDING;

					// Secondly, send resume job to the executor
					_downloadManager.resumeTaskRunnable(this);
					break;
				// The stop already sent cannot be taken back, so the download is queued to restart
				// when the PAUSED callback arrives.
				case PAUSE_PENDING:
					// Download again after executor handles PAUSE request.
					_pendingState = State.DOWNLOAD_PENDING;
					break;
				case PAUSED:
					// Firstly, update resume action status
					_currentState = State.DOWNLOAD_PENDING;

					// Secondly, send resume job to the executor
					_downloadManager.resumeTaskRunnable(this);
					break;
				case DOWNLOAD_PENDING:
				// Already queued or running; clearing _pendingState drops any command deferred
				// earlier.
				case DOWNLOADING:
					// no action needed
					_pendingState = State.IDLE;
					break;
				// CANCEL_PENDING, CANCELLED, SUCCEEDED and FAILED are only logged: a finished or
				// cancelling runnable is not restarted from here.
				default:
					DpsLog.w(DOWNLOAD,
							"DpsDownloadRunnable.doDownload failed(_currentState=%s)", _currentState.toString());
					break;
			}
		}
	}

	/**
	 * Requests a pause. Only the DOWNLOAD_PENDING and DOWNLOADING states act; IDLE, the cancel
	 * states and the finished states are logged only.
	 */
	private void doPause() {
		synchronized(this._stateLock) {
			switch (_currentState) {
				case PAUSE_PENDING:
				case PAUSED:
					// no action needed
					_pendingState = State.IDLE;
					break;
				// The job has not started, so no thread will call back; the PAUSED report is made
				// here, which also notifies the tasks (or replays a pending command).
				case DOWNLOAD_PENDING:
					// Firstly, remove resume job
					_downloadManager.stopTaskRunnable(this);

					// Secondly, directly simulate pause callback since no resume job exist in the executor queue.
					this.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
					break;
				// run sees the interruption, and handleException maps it to PAUSED because the
				// state is PAUSE_PENDING.
				case DOWNLOADING:
					// Firstly, update pause action status
					_currentState = State.PAUSE_PENDING;

					// Secondly, send pause job to the executor
					_downloadManager.stopTaskRunnable(this);
					break;
				default:
					DpsLog.w(DOWNLOAD,
							"DpsDownloadRunnable.doPause failed(_currentState=%s)", _currentState.toString());
					break;
			}
		}
	}

	/**
	 * Requests a cancel. The PAUSED and DOWNLOAD_PENDING branches report CANCELLED at once, which
	 * deletes the temp file.
	 */
	private void doCancel() {
		synchronized(this._stateLock) {
			switch (_currentState) {
				// The cancel is deferred; onTaskRunnableDone runs doCancel once the state is
				// PAUSED, and that reaches the PAUSED branch below.
				case PAUSE_PENDING:
					// Just mark cancel action to pending, and it will be processed after Paused callback.
					_pendingState = State.CANCEL_PENDING;
					break;
				case PAUSED:
					// Send cancel job to the executor
					_downloadManager.cancelTaskRunnable(this);

					// Secondly, directly simulate cancel callback since no running task exist.
					this.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
					break;
				case DOWNLOAD_PENDING:
					// Firstly, remove resume job
					_downloadManager.cancelTaskRunnable(this);

					// Secondly, directly simulate cancel callback since no resume job exist in the executor queue.
					this.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
					break;
				// The running thread reports CANCELLED through handleException once interrupted,
				// since the state is CANCEL_PENDING.
				case DOWNLOADING:
					// Firstly, update cancel action status
					_currentState = State.CANCEL_PENDING;

					// Secondly, send cancel job to the executor
					_downloadManager.cancelTaskRunnable(this);
					break;
				case CANCEL_PENDING:
				case CANCELLED:
					// already in the process of cancellation, no more actions.
					_pendingState = State.IDLE;
					break;
				// IDLE, SUCCEEDED and FAILED: the cancel is forwarded without changing state or
				// notifying tasks.
				default:
					// No other race condition yet, just send cancel to the executor
					_downloadManager.cancelTaskRunnable(this);
					break;
			}
		}
	}

	/**
	 * run always passes 0 as total; cur counts bytes including any resumed offset.
	 */
	private void onTaskRunnableProgress(long cur, long total) {
		for (DpsDownloadTask downloadTask : _tasksMap.keySet()) {
			downloadTask.onTaskRunnableProgress(cur, total);
		}
	}

	/**
	 * Records the outcome, removes the temp file unless paused, then either notifies the tasks or,
	 * after a confirmed pause, replays the deferred command instead. For example, pause then start
	 * before the thread stops: _pendingState is DOWNLOAD_PENDING, PAUSED arrives, the temp file is
	 * kept and doDownload requeues the job, so tasks never see PAUSED.
	 */
	private void onTaskRunnableDone(DpsDownloadTaskStatus taskStatus, Throwable error) {
		boolean callTaskDone = false;

		synchronized(this._stateLock) {
			switch (taskStatus) {
				case PAUSED: _currentState = State.PAUSED; break;
				case CANCELLED: _currentState = State.CANCELLED; break;
				case FAILED: _currentState = State.FAILED; break;
				case SUCCEEDED: _currentState = State.SUCCEEDED; break;
				default:
					DpsLog.w(DOWNLOAD,
							"DpsDownloadRunnable.onTaskDone invalid status(%s)",
							taskStatus.toString());
					break;
			}

			if (_currentState != State.PAUSED) {
				_fileUtils.deleteFile(_temp);
			}

			// Any outcome other than PAUSED is always reported, even if a command was deferred.
			if (_pendingState == State.IDLE || _currentState != State.PAUSED) {
				callTaskDone = true;
			} else if (_pendingState == State.DOWNLOAD_PENDING) {
				_pendingState = State.IDLE;
				callTaskDone = false;

				this.doDownload();
			} else if (_pendingState == State.CANCEL_PENDING) {
				_pendingState = State.IDLE;
				callTaskDone = false;

				this.doCancel();
			} else {
				DpsLog.w(DOWNLOAD,
						"DpsDownloadRunnable.onTaskDone invalid _pendingState(%s) _currentState(%s)",
						_pendingState.toString(),
						_currentState.toString());
				callTaskDone = true;
			}
		}

		// Tasks are notified after leaving _stateLock, so their callbacks can call back into this
		// runnable.
		if (callTaskDone) {
			for (DpsDownloadTask downloadTask : _tasksMap.keySet()) {
				downloadTask.onTaskRunnableDone(taskStatus, error);
			}
		}
	}

	/**
	 * Checks for interruption between steps, so a stop or cancel also ends the download during its
	 * setup, not only while streaming the body. Each failure or interruption goes through
	 * handleException, and the finally block closes the streams.
	 */
	@Override
	public void run() {
		InputStream in = null;
		OutputStream out = null;
		Response response = null;

		try {
			// Move from IDLE state to Running state
			synchronized(this._stateLock) {
				// An interrupt that arrived before the thread started is resolved from the current
				// state without touching the network; Thread.interrupted also clears the flag.
				if (Thread.interrupted()) {
					this.handleException(new InterruptedException());
					return;
				}

				// Update state.
				_currentState = State.DOWNLOADING;
			}

			// Callback to Task upon Download Started
			for (DpsDownloadTask downloadTask : _tasksMap.keySet()) {
				downloadTask.onTaskRunnableStarted();
			}

			// Lowers the priority of the thread running the download.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			_fileUtils.ensureDirExists(_temp.getParentFile(), FileUtils.DirectoryLocation.CACHE);

			// A leftover temp file makes this a resume: its length becomes the Range start. Zero
			// means a full download with no Range header.
			long range = 0;
			if (_temp.exists()) {
				range = _temp.length();
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// The token may be null; then no auth headers are sent and 401 or 403 do not trigger a
			// token refresh.
			EdgeAuthToken token = this.fetchEdgeAuthToken();

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			String urlString = getDownloadFromURL().toString();
			boolean escape;
			boolean invalid;

			// First attempt. A 404 is retried with an escaped path; an IOException marks the URL
			// for escaping and the token for replacement.
			try {
				response = makeRequest(urlString, range, token);

				// a 404 is retried with the escaped path
				escape = (! response.isSuccessful()) && response.code() == 404;
				invalid = false;
			} catch (IOException e) {
				escape = true;
				invalid = true;
			}

			if (token != null && response != null && (! response.isSuccessful())) {
				int statusCode = response.code();
				if (statusCode == 401 || statusCode == 403) {
					invalid = true;
				}
			}

			// At most one second attempt. For example, 403 with a token: escape false, invalid
			// true, so the token is invalidated, fetched again and the same URL retried. An
			// IOException retries with both a new token and the escaped URL.
			boolean retry = escape;

			if (invalid) {
				if (token != null) {
					token.invalidate();
				}
				token = this.fetchEdgeAuthToken();
				retry = true;
			}

			if (escape) {
				// The first response is closed before it is replaced; after an IOException it is
				// null, which the helper allows.
				this.closeResponseAndInputStream(response, in);
				urlString = _fileUtils.getEscapedPath(urlString);
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			if (retry) {
				this.closeResponseAndInputStream(response, in);
				// An IOException here is not caught locally and ends the download through
				// handleException.
				response = this.makeRequest(urlString, range, token);
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// Still failing after the retry: the status decides the remote event (403 and 401 as
			// entitlement errors, others as download errors) and the thrown DistributionException
			// leads to FAILED.
			int sc = response.code();
			if (! response.isSuccessful()) {
				if (sc == 403) {
					DpsLog.e(DOWNLOAD, "403: Entitlement ticket missing valid product ids " + urlString);

					// Log to Remote Logging Service
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.httpStatusCode = Integer.toString(sc);
					payload.requestUrl = urlString;
					payload.message = "403: Entitlement ticket missing valid product ids ";

					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setClientEvent(LoggingService.ClientEvent.EntitlementError);
					builder.setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement);
					builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed);
					builder.setPayload(payload);
					builder.send();

				} else if (sc == 401) {
					DpsLog.e(DOWNLOAD, "401: Entitlement authorization credentials invalid " + urlString);

					// Log to Remote Logging Service
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.httpStatusCode = Integer.toString(sc);
					payload.requestUrl = urlString;
					payload.message = "401: Entitlement authorization credentials invalid ";

					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setClientEvent(LoggingService.ClientEvent.EntitlementError);
					builder.setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement);
					builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed);
					builder.setPayload(payload);
					builder.send();

				} else {
					DpsLog.e(DOWNLOAD, "HTTP request failed " + urlString);

					// Log to Remote Logging Service
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.httpStatusCode = Integer.toString(sc);
					payload.requestUrl = urlString;
					payload.message = "HTTP request failed ";

					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
					builder.setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse);
					builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed);
					builder.setPayload(payload);
					builder.send();
				}
				DpsLog.e(DOWNLOAD, "Request:\n%s\nResponse:\n%s: %s",
						response.request().headers().toString(),
						"x-dps-request-id",
						response.header("x-dps-request-id"));
				throw new DistributionException(
						ViewerExceptionCode.BAD_RESPONSE,
						"Http request failed",
						new IOException(),
						response.request().url().toString(),
						response.code());
			}

			// A 200 to a Range request carries the whole file, so the partial temp file is
			// discarded and counting restarts at 0. Any other success code is logged, and the
			// download continues.
			if (range != 0) {
				if (sc == 200) {
					// we requested a rangeRequest but got a non-rangeRequest response
					DpsLog.w(DOWNLOAD, "HTTP rangeRequest returns 200 instead of 206: %s",
							urlString);
					// not request range, redo download temp file
					_fileUtils.deleteFile(_temp);
					range = 0;
				} else if (sc != 206) {
					// response should be 206
					DpsLog.e(DOWNLOAD, "HTTP rangeRequest returns %d instead of 206: %s",
							sc,
							urlString);

					// Log to Remote Logging Service
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.httpStatusCode = Integer.toString(sc);
					payload.requestUrl = urlString;
					payload.message = "Expected response code was 206";

					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse);
					builder.setPayload(payload);
					builder.send();
				}
			}

			out = _fileUtils.createFileOutputStream(_temp);
			in = response.body().byteStream();

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;

			// Post-decrement means progress is sent on every 11th read: 10, 9, …, 0 are tested
			// before the reset. With full 16KB reads that is about 176KB.
			int iterations = 10;
			// Stops when read returns -1 at end of stream, or 0.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
				range += bytesRead;

				// if about to fall through the bottom of the loop, send an update
				if (iterations-- == 0) {
					iterations = 10;
					onTaskRunnableProgress(range, 0);
				}
			}

			// Both streams are closed before hashing so that every written byte is in the file;
			// the finally block closing them again is harmless because both helpers tolerate
			// repeat calls.
			closeResponseAndInputStream(response, in);

			closeCloseable(out);

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// COMPARE THE DOWNLOADED FILE AGAINST MD5
			if (_md5 != null) {
				byte[] encodedMD5 = Base64.decode(_md5, Base64.DEFAULT);

				byte[] fileMD5 = md5File(_temp);

				if ( ! Arrays.equals(encodedMD5, fileMD5)) {
					DpsLog.e(DOWNLOAD, "MD5 doesn't match: %s", urlString);
					_fileUtils.deleteFile(_temp);

					// Log to Remote Logging Service
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.requestUrl = urlString;

					LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
					builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
					builder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch);
					builder.setPayload(payload);
					builder.send();

					throw new DistributionException(
							ViewerExceptionCode.INVALID_MD5,
							"Http request failed",
							new IOException(),
							response.request().url().toString(),
							-1);
				}
			}

			// Success is reported only after the move, so tasks see SUCCEEDED only once the file
			// is at its final path.
			File to = getDownloadToFile();
			_fileUtils.ensureDirExists(to.getParentFile(), FileUtils.DirectoryLocation.FINAL);

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			_fileUtils.moveFile(_temp, to);

			this.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);

		} catch (Exception e) {
			this.handleException(e);
		} finally {
			closeCloseable(out);
			closeResponseAndInputStream(response, in);
			// Clears any interrupt that arrived late so it does not stay set on the thread after
			// run returns.
			Thread.interrupted();
		}
	}

	/**
	 * Builds and runs one blocking request. For range 5000 the header is "Range: bytes=5000-".
	 * Token headers are applied after the caller's headers. The caller must close the returned
	 * response.
	 */
	private Response makeRequest(String urlString, long range, EdgeAuthToken token) throws IOException {
		Request.Builder builder = _httpUtils.createRequestBuilder();
		builder.url(urlString);

		if (range != 0) {
			builder.addHeader("Range", "bytes=" + range + "-");
		}

		_httpUtils.addHeaders(builder, _headers);

		if (token != null) {
			_httpUtils.setHeaders(builder, token.getHeaders());
		}

		Request request = builder.build();

		return _httpUtils.getHttpClient().newCall(request).execute();
	}

	/**
	 * Thumbnails and content use different entitlement tokens; either call may yield null.
	 */
	private EdgeAuthToken fetchEdgeAuthToken() {
		if (_isThumbnailDownload) {
			return _entitlementHelper.fetchThumbnailEdgeAuthToken(_entity);
		} else {
			return _entitlementHelper.fetchContentEdgeAuthToken(_entity, _parentCollection);
		}
	}

	/**
	 * An interruption is resolved by the state doCancel or doPause set: pause states become PAUSED
	 * (temp kept), cancel states CANCELLED, anything else FAILED. Other exceptions are logged
	 * remotely with their message and end as FAILED.
	 */
	private void handleException(Exception error) {
		if (error instanceof InterruptedIOException || error instanceof InterruptedException) {
			if (State.PAUSE_PENDING == _currentState || State.PAUSED == _currentState) {
				this.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);

			} else if (State.CANCEL_PENDING == _currentState || State.CANCELLED == _currentState) {
				this.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);

			} else {
				DpsLog.w(
						DOWNLOAD,
						error,
						"DpsDownloadRunnable.run is interrupted(%s): %s",
						_currentState,
						getDownloadFromURL());
				this.onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, error);
			}
		} else {
			String url = this.getDownloadFromURL().toString();

			// Log to Remote Logging Service
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.requestUrl = url;
			payload.message = "DpsDownloadRunnable receives an exception ";

			// The original message is appended only when present and non-empty.
			if (error != null && error.getLocalizedMessage() != null && error.getLocalizedMessage().length() > 0) {
				payload.message += " OriginalException=\"" + error.getLocalizedMessage() + "\"";
			}

			DpsLog.e(DOWNLOAD, error, "DpsDownloadRunnable receives an exception " + url);

			LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
			builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
			builder.setPayload(payload);
			builder.send();

			this.onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, error);
		}
	}

	/**
	 * Closes the body, then the stream; either may be null. A close failure is logged, not thrown,
	 * so cleanup in run's finally block cannot replace the outcome already reported.
	 */
	private void closeResponseAndInputStream(Response response, InputStream in) {
		if (response != null && response.body() != null) {
			response.body().close();
		}

		if (in != null) {
			try {
				// should have been closed when response was closed
				in.close();
			} catch (IOException e) {
				DpsLog.e(DOWNLOAD, e, "Failed to close input stream");
				LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
				builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
				builder.setMessage("Failed to close input stream");
				builder.send();
			}
		}
	}

	/**
	 * Null-tolerant close that logs instead of throwing, for the same reason.
	 */
	private void closeCloseable(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				DpsLog.e(DOWNLOAD, e, "Failed to close object");
				LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
				builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
				builder.setMessage("Failed to close object");
				builder.send();
			}
		}
	}

	static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Hashes the file in 4096-byte chunks and returns the 16-byte digest, or null on any failure,
	 * which the caller treats as a mismatch.
	 */
	private byte[] md5File(File file) {
		InputStream input = null;
		try {
			byte[] buffer = new byte[4096];

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			input = new BufferedInputStream(new FileInputStream(file));

			int count = 0;
			while ((count = input.read(buffer)) != -1) {
				md5.update(buffer, 0, count);
			}

			return md5.digest();
		} catch (Exception e) {
			DpsLog.e(DOWNLOAD, "Failed to MD5 downloaded file: %s", file.getAbsolutePath());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		return null;
	}
}
