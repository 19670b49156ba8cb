/*
 * Combines the progress of several operations into one total. updateOperationProgress stores each
 * operation's latest current and max values and adds only the change since its last report to the
 * running totals. Every method synchronizes on the instance.
 */
package com.adobe.dps.viewer.operation;

import java.util.HashMap;
import java.util.Map;

public class OperationBucketProgress implements OperationProgress {

    private final Map<Operation, Long> _currentProgressMap = new HashMap();
    private final Map<Operation, Long> _maxProgressMap = new HashMap();
    private long _currentProgress = 0;
    private long _maxProgress = 0;

    @Override
    public synchronized long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public synchronized long getMaxProgress() {
        return _maxProgress;
    }

    public synchronized void updateOperationProgress(Operation<OperationProgress> operation) {
        // Update current progress
        Long oldCurrentProgress = _currentProgressMap.get(operation);
        OperationProgress progress = operation.getProgress();
        Long newCurrentProgress = (progress == null)? 0 : progress.getCurrentProgress();
        _currentProgressMap.put(operation, newCurrentProgress);
        // Example: an operation that last reported 40 of 100 and now reports 70 of 100 adds 30 to
        // current and 0 to max. Null progress counts as 0 of 0.
        long difference = newCurrentProgress - ((oldCurrentProgress == null)? 0 : oldCurrentProgress);
        _currentProgress += difference;

        // Update max progress
        Long oldMaxProgress = _maxProgressMap.get(operation);
        Long newMaxProgress = (progress == null)? 0 : progress.getMaxProgress();
        _maxProgressMap.put(operation, newMaxProgress);
        difference = newMaxProgress - ((oldMaxProgress == null)? 0 : oldMaxProgress);
        _maxProgress += difference;
    }

    @Override
    public synchronized double getProgressPercent() {
        // Zero current progress returns 0 without dividing, which covers a max of 0; otherwise the
        // result is a fraction such as 0.7, not a value out of 100.
        if (_currentProgress == 0) {
            return 0.0f;
        }
        else {
            return ((double) _currentProgress) / (double) _maxProgress;
        }
    }
}
