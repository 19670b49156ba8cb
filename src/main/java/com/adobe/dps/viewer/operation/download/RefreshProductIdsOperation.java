/*
 * Fetches an article's product ids from the delivery service and stores them on the article.
 * doWork builds the delivery URL from the article's product-ids href, sends the request through
 * the entitlement helper, and checks both the HTTP status and the content type. A bad response is
 * logged, reported as an article update error event, and raised as an IOException carrying the
 * body text. A good response is parsed into a new article descriptor and applied to the article.
 * The injected services are set by the members injector after construction, so doWork relies on
 * injection having run first.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * This class refreshes the product ids of the article passed in
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    /**
     * The article being refreshed; it also supplies the href, the publication, and the name or id
     * used in logs and events.
     */
    private final Article _article;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    LoggingService _loggingService;


    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    /**
     * Downloads the product ids of the article
     */
    @Override
    protected void doWork() throws Throwable {

        // Falls back to the article id when the name is null, so the log line still identifies the
        // article.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s",  _article.getName() != null ? _article.getName() : _article.getId());

        String productIdsHref = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
        // The publication's current value and the product-ids MIME type go with the request; the
        // returned wrapper exposes the OkHttp response through its response field.
        EntitlementHelper.TokenResponse response = (_entitlementHelper.performMetadataHttpRequest(productIdsHref, _article.getPublication().getCurrent(), VersionedEntityMimeTypes.PRODUCT_IDS));
        ResponseBody body = response.response.body();
        try {
            // Fails when the status is outside 200 to 299 or the content type does not match the
            // product-ids type, so a 200 with the wrong type still takes this error path.
            if (!response.response.isSuccessful() || !_httpUtils.isContentTypeValid(response.response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                // The status goes into the event payload as text, for example 404 becomes "404".
                String statusCode = Integer.toString(response.response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.response.code());
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.httpStatusCode = statusCode;
                payload.message = "Invalid product ids response";

                LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
                builder.setEntityId(_article.getId());
                builder.setClientEvent(LoggingService.ClientEvent.ArticleUpdateError);
                builder.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse);
                builder.setPayload(payload);
                builder.send();

                // The body text becomes the exception message; the finally block still closes the
                // body after this throw.
                throw new IOException(body.string());
            }

            // Only productIds is set on the new descriptor before it is handed to updateWith with
            // this operation's key.
            ContentDescriptor contentDescriptor = new ArticleDescriptor();
            contentDescriptor.productIds = _entityParser.parseProductIds(body.byteStream());

            _article.updateWith(_key, this, contentDescriptor, false);
        } finally {
            // Closing in finally releases the response body on both the success and the error
            // path.
            if (body != null) {
                body.close();
            }
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }
}
