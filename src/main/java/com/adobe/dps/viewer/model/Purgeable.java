package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.operation.OperationOwner;
import com.adobe.dps.viewer.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * Objects which implement this interface can be purged.
 */
public interface Purgeable extends OperationOwner {

    /**
     * @return The local storage id for this purgeable object.
     */
    String getLocalStorageId();

    /**
     * @return An id that can be used to refer to the object
     */
    String getId();

    /**
     * @return The last accessed time for this object.
     */
    long getLastAccessedTime();

    /**
     * Sets the last accessed time for this object. Call {@link #persist()} to
     * store it.
     * 
     * @param usageKey
     *            The modification key to assign to this change
     * @param time
     *            The new time to record as the last time this object was
     *            accessed
     */
    void setLastAccessedTime(ModificationKey usageKey, long time);

    /**
     * Store the object in the database.
     * 
     * @throws SQLException
     *             If there's an issue persisting the object.
     */
    void persist() throws SQLException;

    /**
     * @return The top-level directory which contains the local files
     *         belonging to this object.
     */
    File getRoot();
}
