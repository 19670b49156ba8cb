package com.adobe.dps.viewer.model.vo;

import java.util.Date;
import java.util.Map;

/**
 * A base class that represents common attributes of an entity, such as when it was last published / modified.
 */
public abstract class EntityDescriptor {

    public String selfHref = null;
    public String entityId = null;
    public String name = null;
    public String version = null;
    public Date published = null;
    public Date created = null;
    public Date modified = null;
    public String publicationId = null;
    public String url = null;
    public Map<String, LinkDescriptor> links = null;
    public String edgeAuthToken = null;
    /**
     * These are boxed Longs, so null means not supplied, which is different from zero.
     */
    public Long edgeAuthTokenTimestamp = null;
    public Long edgeAuthTokenExpiration = null;
    public Long edgeAuthTokenDuration = null;
    public String edgeAuthTokenScope = null;
    /**
     * isSideloaded is primitive and defaults to false, while isShell is boxed and starts null.
     */
    public boolean isSideloaded = false;
    public Boolean isShell;
}
