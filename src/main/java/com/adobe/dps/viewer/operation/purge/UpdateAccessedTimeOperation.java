/*
 * Sets a Purgeable's last accessed time to the value given at construction, then persists it, as a
 * root operation with a Void progress type. doWork makes no interruption check, so once started it
 * always attempts both steps.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.operation.Operation;

/**
 * Operation whose sole purpose is to update the last accessed time of a
 * {@link Purgeable} and persist it.
 * 
 */
public class UpdateAccessedTimeOperation extends Operation<Void> {
    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass()
                .getSimpleName(), _lastAccessedTime, _purgeable.getId());
        // The time is stored exactly as passed, without comparing it to the value the Purgeable
        // already holds.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        return _purgeable.getId();
    }

}
