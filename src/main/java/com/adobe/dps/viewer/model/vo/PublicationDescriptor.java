/*
 * Describes a publication: its title, top-level collections keyed by string, and search and social
 * sharing switches that stay null until set.
 */
package com.adobe.dps.viewer.model.vo;

import java.util.HashMap;

public class PublicationDescriptor extends EntityDescriptor {

    public String title = null;
    public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
    public Boolean socialSharingEnabled = null;
    public Boolean searchEnabled = null;
    public Boolean searchPreflightEnabled = null;
    public Boolean searchProductionEnabled = null;
}
