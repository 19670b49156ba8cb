/*
 * Abstract base adding a root File and a trust flag to the content fields; both stay null until
 * set.
 */
package com.adobe.dps.viewer.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {
    
    public File root = null;
    public Boolean isTrustedContent = null;

}
