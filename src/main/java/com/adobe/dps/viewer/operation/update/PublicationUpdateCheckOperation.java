/*
 * Before a newer publication is stored, makes sure its top-level collection is available. The
 * descriptor's top-level collection is found or created through EntityFactory, with an unversioned
 * reference for it. If it differs from the current publication's collection, it is refreshed while
 * it is still a shell, or else update-checked, and in both cases the call blocks until that
 * finishes.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.model.vo.PublicationDescriptor;
import com.adobe.dps.viewer.operation.Operation;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation
{
    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> publicationReference) {
        super(publicationReference);
        _publication = publicationReference;
    }

    @Override
    protected void processDependencies(EntityDescriptor entityDescriptor) throws Throwable {
        CollectionDescriptor collectionDescriptor = Publication.getTopLevelContentDescriptor((PublicationDescriptor) entityDescriptor);
        if (collectionDescriptor != null) {
            FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
            UnversionedReference collectionReference = _entityFactory.getOrCreateUnversionedReference(collectionDescriptor.entityId, filteredCollection);
            // If the entity id matches the current publication's top-level content, there is
            // nothing extra to load.
            if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(filteredCollection.getEntityId())) {
                if (((Collection) collectionReference.getCurrent()).isShell()) {
                    ((Collection) collectionReference.getCurrent()).refresh().waitForCompletion();
                } else {
                    // checkForUpdate returns an Operation that is waited on here, so the
                    // publication update completes only after the collection's own check.
                    Operation dependencyUpdate = collectionReference.checkForUpdate(true, false);
                    dependencyUpdate.waitForCompletion();
                }
            }
        } else {
            // A descriptor without a top-level collection fails the whole publication update, and
            // doWork never creates the new entity.
            throw new Exception("No top level collection in the publication descriptor");
        }
    }
}
