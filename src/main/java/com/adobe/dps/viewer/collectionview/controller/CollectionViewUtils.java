/*
 * Turns an activity intent into loading instructions, and those instructions into the collection
 * element a collection view opens with. getLoadAtFromIntent reads intent extras into a LoadAt, and
 * getNavToFromIntent turns a dps.-scheme deep link into a navto string.
 * getCollectionElementFromLoadAt resolves a LoadAt either from the database or by building
 * in-memory collections for search, sideloaded folders and a PhoneGap server. The sideloading and
 * PhoneGap paths also replace the application-wide publication through
 * MainApplication.setPublication, so later readers of the current publication see the replacement.
 * Database reads hold the entity class's DATABASE_LOCK and log SQL failures instead of throwing
 * them.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;
import com.adobe.dps.viewer.model.vo.CollectionDescriptor;
import com.adobe.dps.viewer.model.vo.LinkDescriptor;
import com.adobe.dps.viewer.model.vo.PublicationDescriptor;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.DownloadAndParseArticlesJsonOperation;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph; its four instance fields are filled by member injection
 * after the empty constructor runs, so none of them may be used inside the constructor.
 */
@Singleton
public class CollectionViewUtils {
    @Inject
    EntityFactory _entityFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    HttpUtils _httpUtils;
    /**
     * Static, so static injection sets it once for the class rather than per instance;
     * getSideloadedArticlesFromFile needs it set before it is called.
     */
    @Inject
    static ArticleViewUtils _articleViewUtils;
    
    @Inject
    public CollectionViewUtils()
    {
        
    }
    
    /**
     * Get load instructions from intent.
     *
     * @param intent The intent for the activity.
     * @return The load at info.
     */
    public LoadAt getLoadAtFromIntent(Intent intent) {
        // getExtras returns null when the intent carries no extras; then every extra-based branch
        // is skipped and the top-level fallback below applies.
        Bundle extras = intent.getExtras();

        LoadAt loadAt = null;

        if(extras != null) {

            // For sideloading
            Object sideloadDirs = extras.get("sideload_dir");
            Object phonegapServer = extras.get("phonegapServer");

            // Keys are checked in a fixed precedence: a PhoneGap server wins over a sideload
            // directory, which wins over a serialized load_at, which wins over a search query.
            // Only the first key present is used.
            if (phonegapServer != null) {
                DownloadAndParseArticlesJsonOperation downloadAndParseArticlesJsonOperation =
                        _operationFactory.createDownloadAndParseArticlesJsonOperation();
                // The article list is downloaded and parsed before this method returns, so the
                // LoadAt already carries the descriptors that getCollectionElementFromLoadAt later
                // turns into articles.
                ArrayList<ArticleDescriptor> articleDescriptors = downloadAndParseArticlesJsonOperation.execute((String) phonegapServer);
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String) phonegapServer, articleDescriptors);
            }
            else if (sideloadDirs != null) {
                ArrayList<String> sideloadDirList = new ArrayList<String>();
                // A single directory is wrapped in a list because a sideloading LoadAt holds a
                // list of directories; the cast throws ClassCastException if the extra is not a
                // String.
                sideloadDirList.add((String)sideloadDirs);

                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirList);
            }

            else if (extras.containsKey("load_at")) {
                // A serialized LoadAt in the extras is used as is and takes priority over a search
                // query.
                loadAt = (LoadAt)extras.getSerializable("load_at");

            }

            // For search query
            else if (extras.containsKey("query")) {
                String query = intent.getStringExtra("query");
                // The null is cast to LoadAt.Target so that Java overload resolution picks the
                // constructor whose third parameter is a Target.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target) null);
            }
        }

        if(loadAt == null) {
            // An id of -1 means no element was requested, which getCollectionElementFromLoadAt
            // treats as the current publication's own top-level content.
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
        }

        return loadAt;
    }

    /**
     * Parse the navto intent data from.
     *
     * @param intent The intent to parse.
     * @return The navto scheme string that can be parsed by nav controller.
     */
    public String getNavToFromIntent(Intent intent) {
        if (intent == null) return null;

        Uri data = intent.getData();

        // Only schemes beginning with "dps." are treated as deep links; any other scheme, or an
        // intent without data, yields null.
        if (data != null && data.getScheme() != null && data.getScheme().startsWith("dps.")) {
            String entityRef = intent.getData().getQueryParameter("entityRef");
            String viewRef = intent.getData().getQueryParameter("viewRef");
            String articleId = null;
            String viewId = null;
            List<String> entityRefParts;
            List<String> viewRefParts;
            
            if (entityRef != null) {
                // An entityRef such as /publication/P1/article/abc;123 splits into the four parts
                // publication, P1, article and abc;123, because omitEmptyStrings drops the empty
                // piece before the leading slash. The article id is kept only when P1 matches this
                // app's project id.
                entityRefParts = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
                
                if (entityRefParts.size() == 4 && entityRefParts.get(0).equals("publication") 
                        && entityRefParts.get(1).equals(_settingsService.getProjectId()) && entityRefParts.get(2).equals("article")) {
                    String idWithTimestamp = entityRefParts.get(3);
                    // Text from the first ';' onward is dropped, so "abc;123" yields "abc"; an id
                    // with no ';' is kept whole.
                    articleId = Splitter.on(';').splitToList(idWithTimestamp).get(0);
                }
            }

            if (viewRef != null) {
                viewRefParts = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
                
                // Same four-part check as for entityRef, except the third part must be "view".
                if (viewRefParts.size() == 4 && viewRefParts.get(0).equals("publication") 
                        && viewRefParts.get(1).equals(_settingsService.getProjectId()) && viewRefParts.get(2).equals("view")) {
                    String idWithTimestamp = viewRefParts.get(3);
                    viewId = Splitter.on(';').splitToList(idWithTimestamp).get(0);
                }
            }

            // If both viewId and articleId are missing, ignore this structure
            if (Strings.isNullOrEmpty(viewId) && Strings.isNullOrEmpty(articleId)) return null;

            String navTo = "navto:/";
            
            if (!Strings.isNullOrEmpty(viewId)) {
                navTo = "navto://collection/" + viewId;
            }

            if (!Strings.isNullOrEmpty(articleId)) {
                navTo += "/article/" + articleId;
            }

            return navTo;
        }

        return null;
    }

    /**
     * Instantiate and return a DB instance of the collection element passed in LoadAt object.
     *
     * @param loadAt The loading instructions.
     * @return The collection element with the requested id from the loadAt object.
     */
    public CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {
        // Returns null when no branch produces an element, for example a failed lookup of an
        // explicit id-based element, or a sideloading or PhoneGap load that found no articles.
        CollectionElement collectionElement = null;
        if (loadAt.getType() == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
            // A real id that is missing from the database, or whose query throws, also leaves the
            // element null and falls through to the publication's top-level content below.
            if (loadAt.getCollectionElementId() != -1) {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        collectionElement = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
                        if (collectionElement != null) {
                            DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ",loadAt.getCollectionElementId(), collectionElement.getId());
                        }
                    }
                    catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s",
                                loadAt.getCollectionElementId());
                    }
                }
            }

            if (collectionElement == null) {
                // Writing the resolved id back into loadAt means a later call with the same object
                // takes the database path with that id instead of this fallback.
                collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
                if (collectionElement != null) {
                    loadAt.setCollectionElementId(collectionElement.getId());
                }
            }
            
        } else {
            Integer collectionElementId = loadAt.getCollectionElementId();
            ArrayList<String> sideloadDirs = loadAt.getSideloadDirs();
            String phonegapServer = loadAt.getPhonegapServer();

            // The three id-based types need a real id; with -1 they match none of the later
            // branches either and end in the invalid-parameters log at the end.
            if ((loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT ||
                    loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT ||
                    loadAt.getType() == LoadAt.Type.LOAD_VIA_FIND_ELEMENT)
                    && collectionElementId != -1) {
                try {
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
                    }
                    // A missing row is only logged: the result stays null, and these types get no
                    // top-level fallback.
                    if (collectionElement == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", collectionElementId);
                    }
                }catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s",
                            collectionElementId);
                }
            }
            else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_GET_ENTITY ||
                    loadAt.getType() == LoadAt.Type.LOAD_VIA_LOCAL_CACHE) {
                // GET_ENTITY and LOCAL_CACHE start from a placeholder non-search collection with
                // no children, wrapped in an element that has no parent.
                FilteredCollection extras = createDummyCollection(false);
                // An empty child list marks the dummy collection's content as loaded
                ArrayList<CollectionElement> emptyChildren = new ArrayList <CollectionElement>();
                extras.setSideloadedCollectionElements(emptyChildren);
                CollectionElement topLevel = _entityFactory.createCollectionElementForSideloading(null, extras, 0, 0);
                collectionElement = topLevel;
            }
            else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SEARCH) {
                // Builds three levels: a search-flagged placeholder collection, one child element
                // wrapping a new search collection for the query, and a parentless element
                // wrapping the placeholder, which is what gets returned.
                FilteredCollection topLevelCollection = createDummyCollection(true);
                Collection search = createSearchCollection(loadAt.getSearchString());
                ArrayList<CollectionElement> children = new ArrayList<CollectionElement>();
                CollectionElement col = _entityFactory.createCollectionElementForSideloading(topLevelCollection, search, 0, 0);
                children.add(col);
                topLevelCollection.setSideloadedCollectionElements(children);
                CollectionElement topLevel = _entityFactory.createCollectionElementForSideloading(null, topLevelCollection, 0, 0);
                collectionElement = topLevel;
            }
            else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
                FilteredCollection topLevelCollection = createDummyCollection(true);
                // Unlike LOAD_VIA_SEARCH, the returned element wraps the search collection itself,
                // with a fresh placeholder as its parent, and no child list is attached to that
                // placeholder.
                Collection search = getSearchCollection(loadAt.getSearchString());
                CollectionElement col = _entityFactory.createCollectionElementForSideloading(topLevelCollection, search, 0, 0);
                collectionElement = col;

                if (loadAt.getChildTarget() != null) {
                    // When a child target is given, its name becomes the element's stored scroll
                    // position.
                    col.setScrollPosition(new CollectionScrollPosition(loadAt.getChildTarget().name),
                            new NavigationController.ScrollDescriptor(this, false), false);
                }
            }
            else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING && sideloadDirs != null) {
                // Only the LoadAt's directory list is read here. Directories holding no recognized
                // article add nothing, and an empty total leads to the error log below with a null
                // result.
                List<SideloadedArticle> sideloadedArticles = getSideloadingArticlesFromExtras(loadAt.getSideloadDirs());

                if (sideloadedArticles != null && !sideloadedArticles.isEmpty()) {
                    CollectionDescriptor colDesc = new CollectionDescriptor();
                    colDesc.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    // A random UUID serves as id, name and href, so each call keys the collection
                    // by a new id.
                    colDesc.entityId = UUID.randomUUID().toString();
                    colDesc.name = colDesc.entityId;
                    colDesc.selfHref = colDesc.entityId;
                    colDesc.isSideloaded = true;

                    // The publication descriptor is built from the app's project id and
                    // publication href, with the placeholder collection as its top-level content.
                    PublicationDescriptor pubDesc = new PublicationDescriptor();
                    pubDesc.links = new HashMap<String,LinkDescriptor>();
                    LinkDescriptor selfLink = new LinkDescriptor();
                    selfLink.name = "self";
                    selfLink.href = _settingsService.getPublicationHref();
                    LinkDescriptor latestVersionLink = new LinkDescriptor();
                    latestVersionLink.name = "latestVersion";
                    latestVersionLink.href = _settingsService.getPublicationHref();
                    pubDesc.links.put(selfLink.name, selfLink);
                    pubDesc.isShell = false;
                    pubDesc.topLevelContent = new HashMap<String, CollectionDescriptor>();
                    pubDesc.topLevelContent.put("topLevelContent", colDesc);
                    pubDesc.name = _settingsService.getProjectId();
                    pubDesc.publicationId =_settingsService.getProjectId();
                    pubDesc.entityId = "urn:" + _settingsService.getProjectId();
                    pubDesc.selfHref = _settingsService.getPublicationHref();

                    Publication publication = _entityFactory.getOrCreatePublication(pubDesc);
                    UnversionedReference<Publication> pubRef = _entityFactory.getOrCreateUnversionedReference(pubDesc.entityId, publication);
                    // Replaces the application-wide publication, so later calls to
                    // MainApplication.getPublication, including the top-level fallback above,
                    // return this sideloaded one.
                    MainApplication.setPublication(pubRef);

                    FilteredCollection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(colDesc);
                    ArrayList<CollectionElement> children = new ArrayList<CollectionElement>();
                    // Each child receives its list index i as the last argument, so the sorted
                    // folder order from getSideloadingArticlesFromExtras carries into the
                    // elements.
                    for(int i = 0; i < sideloadedArticles.size(); i++) {
                        SideloadedArticle art = sideloadedArticles.get(i);
                        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                        // The article root is the folder itself, and the folder's name becomes
                        // both name and title; a folder ending in issue1 gives name and title
                        // issue1.
                        articleDescriptor.root = new File(art.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;
                        articleDescriptor.isLegacyFolioFormat = art.isLegacyFolioFormat;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.name = articleDescriptor.root.getName();
                        articleDescriptor.title = articleDescriptor.name;
                        articleDescriptor.links = new HashMap<String, LinkDescriptor>();
                        LinkDescriptor folioDescriptor = new LinkDescriptor();
                        // Both links hold bare file names rather than full URLs.
                        folioDescriptor.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", folioDescriptor);
                        LinkDescriptor contentDescriptor = new LinkDescriptor();
                        contentDescriptor.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", contentDescriptor);
                        Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
                        CollectionElement ele = _entityFactory.createCollectionElementForSideloading(topLevelCollection, article,  0, i);
                        children.add(ele);
                    }
                    topLevelCollection.setSideloadedCollectionElements(children);

                    CollectionElement topLevel = _entityFactory.createCollectionElementForSideloading(null, topLevelCollection, 0, 0);
                    collectionElement = topLevel;
                }
                else {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
                }
            } else if(loadAt.getType() == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
                // These descriptors come from the download done in getLoadAtFromIntent; a null or
                // empty list leaves the result null without any log.
                ArrayList<ArticleDescriptor> articleDescriptors = loadAt.getArticleDescriptors();

                if (articleDescriptors != null && !articleDescriptors.isEmpty()) {
                    // The publication and placeholder collection are built the same way as in the
                    // sideloading branch above, and the application-wide publication is replaced
                    // here too.
                    CollectionDescriptor colDesc = new CollectionDescriptor();
                    colDesc.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    colDesc.entityId = UUID.randomUUID().toString();
                    colDesc.name = colDesc.entityId;
                    colDesc.selfHref = colDesc.entityId;
                    colDesc.isSideloaded = true;

                    PublicationDescriptor pubDesc = new PublicationDescriptor();
                    pubDesc.links = new HashMap<String,LinkDescriptor>();
                    LinkDescriptor selfLink = new LinkDescriptor();
                    selfLink.name = "self";
                    selfLink.href = _settingsService.getPublicationHref();
                    LinkDescriptor latestVersionLink = new LinkDescriptor();
                    latestVersionLink.name = "latestVersion";
                    latestVersionLink.href = _settingsService.getPublicationHref();
                    pubDesc.links.put(selfLink.name, selfLink);
                    pubDesc.isShell = false;
                    pubDesc.topLevelContent = new HashMap<String, CollectionDescriptor>();
                    pubDesc.topLevelContent.put("topLevelContent", colDesc);
                    pubDesc.name = _settingsService.getProjectId();
                    pubDesc.publicationId =_settingsService.getProjectId();
                    pubDesc.entityId = "urn:" + _settingsService.getProjectId();
                    pubDesc.selfHref = _settingsService.getPublicationHref();

                    Publication publication = _entityFactory.getOrCreatePublication(pubDesc);
                    UnversionedReference<Publication> pubRef = _entityFactory.getOrCreateUnversionedReference(pubDesc.entityId, publication);
                    MainApplication.setPublication(pubRef);

                    FilteredCollection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(colDesc);
                    ArrayList<CollectionElement> children = new ArrayList<>();
                    for(int i = 0; i < articleDescriptors.size(); i++) {
                        ArticleDescriptor articleDescriptor = articleDescriptors.get(i);
                        // Descriptors from the server are changed in place: the flags mark them as
                        // parsed, non-folio content served from the PhoneGap server, and any links
                        // they arrived with are replaced.
                        articleDescriptor.isLegacyFolioFormat = false;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.isParsed = true;
                        articleDescriptor.isTrustedContent = true;
                        articleDescriptor.isServedFromPhoneGap = true;
                        articleDescriptor.links = new HashMap<>();
                        LinkDescriptor contentDescriptor = new LinkDescriptor();
                        contentDescriptor.href = "http://" + phonegapServer + "/" + articleDescriptor.name + "/";
                        articleDescriptor.links.put("contentUrl", contentDescriptor);
                        Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
                        CollectionElement ele = _entityFactory.createCollectionElementForSideloading(topLevelCollection, article,  0, i);
                        children.add(ele);
                    }
                    topLevelCollection.setSideloadedCollectionElements(children);

                    CollectionElement topLevel = _entityFactory.createCollectionElementForSideloading(null, topLevelCollection, 0, 0);
                    collectionElement = topLevel;
                }
            }
            else {
                // Reached for any other type, for id-based types whose id is -1, and for
                // sideloading without a directory list.
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
                collectionElement = null;
            }
        }
        return collectionElement;
    }

    public UnversionedReference<Publication> getPublicationFromLoadAt(LoadAt loadAt) {
        // Returns null when the LoadAt names no publication, when the query throws, or when no
        // publication has that id.
        String entityId = loadAt.getPublicationId();
        if (entityId != null) {
            UnversionedReference<Publication> pubRef = null;
            Publication pub = null;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    pub = Publication.getDao().queryForId(entityId);
                }
                catch(SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query publication: %s", entityId);
                    return null;
                }
            }

            if (pub != null) {
                pubRef = _entityFactory.getOrCreateUnversionedReference(pub.getEntityId(), pub);
            }
            return pubRef;
        }
        return null;
    }

    public CollectionElement getTopLevelCollectionElementFromLoadAt(LoadAt loadAt) {
        // Returns null when no id is set, when the query throws, or when no element has that id;
        // unlike getCollectionElementFromLoadAt, there is no fallback.
        Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
        if (topLevelCollectionElementId != null) {
            CollectionElement ele = null;
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                     ele = CollectionElement.getDao().queryForId(topLevelCollectionElementId);

                }
                catch(SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query top level CollectionElement: %s",
                            topLevelCollectionElementId);
                }
            }
            return ele;
        }
        return null;
    }

    private FilteredCollection createDummyCollection(boolean isSearch)
    {
        // Placeholder collections open straight to content view and are marked sideloaded; the
        // random UUID doubles as name and href, so each call keys a new entity.
        CollectionDescriptor colDesc = new CollectionDescriptor();
        colDesc.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        colDesc.entityId = UUID.randomUUID().toString();
        colDesc.name = colDesc.entityId;
        colDesc.selfHref = colDesc.entityId;
        colDesc.isSideloaded = true;
        colDesc.isSearch = isSearch;
        FilteredCollection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(colDesc);
        return topLevelCollection;
    }

    private Collection createSearchCollection(String query)
    {
        CollectionDescriptor colDesc = new CollectionDescriptor();
        // A shell collection with a new random id, whose href is the search URL for the query; it
        // is made through createSearch rather than looked up.
        colDesc.isShell = true;
        colDesc.entityId = UUID.randomUUID().toString();
        colDesc.selfHref = _httpUtils.createSearchHref(query);
        colDesc.name = colDesc.entityId;
        colDesc.isSearch = true;
        colDesc.searchKeyword = query;
        Collection topLevelCollection = _entityFactory.createSearch(colDesc);
        return topLevelCollection;
    }

    private Collection getSearchCollection(String query) {
        CollectionDescriptor colDesc = new CollectionDescriptor();
        // Built from the search href and keyword alone, with no entity id, and passed to
        // getOrCreateFilteredCollection; the search-result path uses this instead of
        // createSearchCollection.
        colDesc.selfHref = _httpUtils.createSearchHref(query);
        colDesc.isSearch = true;
        colDesc.searchKeyword = query;
        return _entityFactory.getOrCreateFilteredCollection(colDesc);
    }

    /**
     * Index the articles in a single folder (it can be a collection folder containing multiple 
     * articles or an single article folder). This will be used for sideloading purposes.
     *
     * @param sideloadDirs The root folder to be indexed using uris for each of the sideloading articles.
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object sideloadDirs) {
        // Null input returns null rather than an empty list; getCollectionElementFromLoadAt checks
        // for both.
        if (sideloadDirs == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
            return null;
        }

        ArrayList<SideloadedArticle> foundArticles = new ArrayList<SideloadedArticle>();

        // Accepts either an ArrayList of paths or a single object; each entry's toString is used
        // as the file path.
        if (sideloadDirs instanceof ArrayList) {
            ArrayList<?> sideloadDirsArray = (ArrayList<?>)sideloadDirs;

            for(Object dir : sideloadDirsArray) {
                foundArticles.addAll(getSideloadedArticlesFromFile(new File(dir.toString())));
            }
        }
        else {
            foundArticles.addAll(getSideloadedArticlesFromFile(new File(sideloadDirs.toString())));
        }

        // Sort the list to provide consistent ordering when sideloading
        Collections.sort(foundArticles);

        return foundArticles;
    }

    /**
     * Pairs an article folder's file URI with whether it uses the legacy folio layout; ordering is
     * by URI, so sorting gives a repeatable folder order.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle> {
        public final boolean isLegacyFolioFormat;
        public final Uri uri;

        public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
            this.uri = uri;
            this.isLegacyFolioFormat = isLegacyFolioFormat;
        }

        @Override
        public int compareTo(SideloadedArticle article) {
            return this.uri.compareTo(article.uri);
        }
    }

    /**
     * The given path may itself be an article, giving one entry, or a collection folder whose
     * direct children are each checked once. Deeper folders are not searched, and any other
     * directory type gives an empty list.
     */
    private List<SideloadedArticle> getSideloadedArticlesFromFile(File fileOrDir) {
        ArrayList<SideloadedArticle> sideloadedArticles = new ArrayList<SideloadedArticle>();
        ArticleViewUtils.DirectoryType locationType = _articleViewUtils.getSideloadedDirectoryType(fileOrDir);

        switch (locationType) {
            case FOLIO_ARTICLE:
            case JUPITER_ARTICLE:
                Uri uri = Uri.fromFile(fileOrDir);
                sideloadedArticles.add(new SideloadedArticle(uri, locationType == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
                break;
            case ARTICLE_COLLECTION:
                // listFiles returns null when the path cannot be listed, which leaves the result
                // empty.
                File[] potentialArticles = fileOrDir.listFiles();

                if (potentialArticles != null) {
                    for (File dir : potentialArticles) {
                        ArticleViewUtils.DirectoryType dirType = _articleViewUtils.getSideloadedDirectoryType(dir);

                        // Children of other types, including nested collections, are skipped
                        // because the inner switch has no case for them.
                        switch (dirType) {
                            case FOLIO_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(dir), true));
                                break;
                            case JUPITER_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(dir), false));
                                break;
                        }
                    }
                }

                break;
        }
        return sideloadedArticles;
    }
}
