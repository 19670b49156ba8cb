/*
 * Holds a progress count against a fixed maximum set at construction and reports their ratio.
 */
package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress
{
	/**
	 * Volatile so a value written by the worker thread is seen by threads reading progress.
	 */
	private volatile long _currentProgress;
	private final long _maxProgress;

	public PinOperationProgress(long maxProgress)
	{
		_maxProgress = maxProgress;
	}

	@Override
	public long getMaxProgress()
	{
		return _maxProgress;
	}

	@Override
	public long getCurrentProgress()
	{
		return _currentProgress;
	}

	@Override
	public double getProgressPercent()
	{
		// Returns a fraction rather than a percentage, for example 25 of 100 gives 0.25; a maximum
		// of 0 gives NaN or infinity.
		return (double)_currentProgress / (double)_maxProgress;
	}

	public void setCurrentProgress(long currentProgress)
	{
		_currentProgress = currentProgress;
	}
}
