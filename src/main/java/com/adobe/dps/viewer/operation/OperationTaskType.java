/*
 * Lists the operation task types and the policy each one carries: a throttle window in
 * nanoseconds, an enabled flag, a low-priority flag, and whether failed operations are kept for a
 * later retry.
 */
package com.adobe.dps.viewer.operation;

/**
 * Enum values for the types of operations. Each task can have different policies, such as retrying on failure
 */
public enum OperationTaskType {
    /**
     * 70 * 1000000000L is 70 seconds; while that window runs from an operation's start,
     * OperationTaskQueue ignores new requests for the same key.
     */
    CARD_PREFETCH(70 * 1000000000L, true, true, false),

    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10 * 1000000000L, true, true, false),
    SHARED_RESOURCE_UPDATE_CHECK(30 * 1000000000L, true, true, false),

    /**
     * A zero duration turns throttling off in OperationTaskQueue, and the last flag makes failed
     * operations collect for retryFailedOperationsIfNecessary.
     */
    DYNAMIC_BANNER_DOWNLOAD(0, true, false, true),
    ;

    private volatile long _throttleDurationNs;
    private final boolean _isEnabled;
    private final boolean _isLowPriority;
    private final boolean _isRetryNonTerminalFailuresEnabled;

    OperationTaskType(long nsThrottleDuration, boolean enabled, boolean isLowPriority, boolean retryNonTerminalFailures) {
        _throttleDurationNs = nsThrottleDuration;
        _isEnabled = enabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = retryNonTerminalFailures;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean isLowPriority() {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled() {
        return _isRetryNonTerminalFailuresEnabled;
    }

    public long getThrottleDurationNs() {
        return _throttleDurationNs;
    }
}
