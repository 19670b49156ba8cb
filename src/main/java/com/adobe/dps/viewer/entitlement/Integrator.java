/*
 * Holds one integrator entry; which URL fields get set depends on its recommended version.
 */
package com.adobe.dps.viewer.entitlement;

public class Integrator {

    public String serviceAuthUrl = null;
    public String bundleId = null;
    public String id = null;
    public String createAccountUrl = null;
    public String forgotPasswordUrl = null;
    public String version = null;
    public String baseUrl = null;
}
