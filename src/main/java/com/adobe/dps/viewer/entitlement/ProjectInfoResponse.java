/*
 * Extends the ticket and device fields with the project's integrators, metering state, and a
 * signed access ticket with its duration and time stamp.
 */
package com.adobe.dps.viewer.entitlement;

import java.util.HashMap;
import java.util.Map;

public class ProjectInfoResponse extends EntitlementResponse {

    public Map<String,Integrator> integrators = new HashMap<>();
    public String recommendedIntegrator = null;
    /**
     * Reuses ArticlePreviewResponse only as a holder for the preview metering fields.
     */
    public ArticlePreviewResponse metering = new ArticlePreviewResponse();
    public long duration = 0;
    public long timeStamp = 0;
    public String accessTicket = null;
    public String signature = null;
    public String signingKeyId = null;
    public String secureContentLevel = null;
}
