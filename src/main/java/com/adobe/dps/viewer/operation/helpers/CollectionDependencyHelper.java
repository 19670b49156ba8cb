/*
 * Brings a collection descriptor's dependent data up to date before use, blocking the calling
 * thread. When the descriptor lacks elements or layout, it fetches the elements over HTTP and
 * resolves or refreshes the layout as two parallel jobs on the background executor. It can also
 * run a restricted-content visibility check as a third job. A CountDownLatch joins all jobs, and
 * the results and failures come back through atomic references. After that, a recorded failure is
 * rethrown, or the results are written into the descriptor. Optionally, it then makes sure the
 * first viewable child of a top-level collection is loaded.
 */
package com.adobe.dps.viewer.operation.helpers;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.ContentVisibilityResponse;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Layout;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.ContentDescriptor;
import com.adobe.dps.viewer.model.vo.ElementsDescriptor;
import com.adobe.dps.viewer.model.vo.LayoutDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.operation.exceptions.OperationException;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

@Singleton
public class CollectionDependencyHelper
{
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    public CollectionDependencyHelper()
    {

    }

    public void updateDependencies(final CollectionDescriptor desc, final Collection collection, boolean updateTLC, boolean checkContentVisibility) throws Exception {
        boolean isShell = true;
        // A descriptor counts as complete only when it has both elements and a layout. In that
        // case its layout is persisted right here, on the caller's thread, and no fetch jobs
        // start.
        if (desc.elements != null && desc.layout != null) {
            isShell = false;
            desc.isShell = false;
            // Copy the card templates descriptor into layout descriptor
            List<CardTemplateDescriptor> cardTemplates = desc.cardTemplates;
            // The card templates are copied, and the layout's shell flag cleared, only when
            // templates are present.
            if (cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }
        // The latch count must equal the number of jobs submitted below, because each job counts
        // down exactly once in its finally block. A shell descriptor with the visibility check
        // gives 3. A complete descriptor without the check gives 0, and await returns at once. A
        // mismatch would hang the caller or let it read results early.
        int jobCount = checkContentVisibility ? 1 : 0;
        if (isShell) {
            jobCount += 2;
        }
        final CountDownLatch latch = new CountDownLatch(jobCount);
        // These references carry results out of the worker threads. latch.await gives the caller a
        // happens-before view of them. Because set overwrites, a later failure replaces an earlier
        // one, and only one exception reaches the caller.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        if (isShell) {
            final Map<String, LinkDescriptor> links = desc.links;
            // This throws before any job is submitted, so no latch is awaited.
            if (links == null) {
                throw new Exception("No links in Collection descriptor.");
            }
            final LinkDescriptor elementsLink = links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
            Runnable updateElements;
            _executor.execute(updateElements = new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        // With no elements link nothing is fetched and elementsDesc stays null, so
                        // desc.elements is left unchanged. The latch is still released.
                        if (elementsLink != null) {
                            String deliveryURL = _settingsService.createDeliveryUrl(elementsLink.href);
                            String mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                            EntitlementHelper.TokenResponse elementsResponse = _entitlementHelper.performMetadataHttpRequest(deliveryURL, collection, mimeType);
                            ResponseBody elementsBody = elementsResponse.response.body();
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // The response must be both successful and of the expected
                                // view-elements content type. A 200 response with another content
                                // type is recorded as "Invalid Server Response: 200".
                                if (elementsResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(elementsResponse.response, mimeType)) {
                                    ElementsDescriptor elements = _entityParser.parseElements(elementsBody.byteStream());
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                    elementsDesc.set(elements);
                                } else {
                                    Exception e = new Exception("Elements update failed", new Exception("Invalid Server Response: " + elementsResponse.response.code()));
                                    exception.set(e);
                                }
                            } finally {
                                // The body is closed whether parsing succeeds, fails or is
                                // skipped.
                                if (elementsBody != null) {
                                    elementsBody.close();
                                }
                            }
                        }
                    } catch (IOException | EntityDeliveryServiceParserException | DistributionException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
            
            
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (layoutLink!=null) {
                            LayoutDescriptor layoutDesc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(layoutDesc);
                            try {
                                // A persist failure is recorded, but the refresh below is still
                                // attempted.
                                layout.persist();
                            } catch (SQLException e1) {
                                exception.set(e1);
                            }
                            // Only a shell layout is refreshed. The worker thread blocks until the
                            // operation ends, and any final state other than COMPLETED counts as a
                            // failure.
                            if (layout.isShell()) {
                                try {
                                    Operation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // A null visibility result, when the descriptor has no restricted map, leaves
        // desc.contentVisibilityResponse unchanged.
        if (checkContentVisibility) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        ContentVisibilityResponse result = checkRestrictedContentVisibility(desc);
                        contentVisibilityResponse.set(result);
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        // Blocks until every submitted job has counted down. An interruption here propagates to
        // the caller through the declared throws Exception.
        latch.await();

        // Any recorded failure discards all results, including successful ones, because the throw
        // comes before anything is copied into the descriptor.
        if (exception.get() != null) {
            throw exception.get();
        }
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }
        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }
        // Runs after the elements are merged, so the top-level step sees the freshly fetched
        // elements.
        if (updateTLC) {
            updateTLCDependencies(desc);
        }
    }

    /**
     * Returns null when the descriptor has no restricted collection map. Otherwise it delegates to
     * the entitlement service, and any IOException propagates.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        HashMap<String, String> restrictedCollectionMap = desc.restrictedCollectionMap;
        if (restrictedCollectionMap != null) {
            return _entitlementService.getContentVisibility(restrictedCollectionMap);
        }
        return null;
    }

    /**
     * A top-level collection needs at least one viewable child. When that first child is still a
     * shell, it is refreshed synchronously, and any failure is wrapped and thrown.
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
        ContentDescriptor firstContentDesc = getFirstViewableContentDescriptor(desc.elements);
        if (firstContentDesc == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }
        Entity firstTopLevel = _entityFactory.getOrCreateEntity(firstContentDesc);
        // A null entity from the factory, or one that is already loaded, needs no refresh.
        if (firstTopLevel != null && firstTopLevel.isShell()) {
            try {
                Operation op = firstTopLevel.refresh();
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }

    /**
     * Returns the first element in list order that is a collection or an article, skipping other
     * content kinds. For [other, article A, collection C] it returns A. Null elements give null.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elements) {
        if (elements != null) {
            for (ContentDescriptor elem : elements.elements) {
                if (elem instanceof CollectionDescriptor) {
                    return elem;
                } else if (elem instanceof ArticleDescriptor) {
                    return elem;
                }
            }
        }
        return null;
    }
}
