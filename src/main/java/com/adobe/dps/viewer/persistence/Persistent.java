/*
 * Contract for objects that finish setup after construction and save themselves.
 */
package com.adobe.dps.viewer.persistence;

import java.sql.SQLException;

public interface Persistent {
    public void postConstruct();
    public void persist() throws SQLException;
    public boolean shouldPostConstruct();

}
