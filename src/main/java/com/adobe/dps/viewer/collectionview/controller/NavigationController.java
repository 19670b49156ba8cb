/*
 * Turns navto and goto URIs and back presses into scrolls within the current collection, article
 * page changes, or launches of another collection view. handleNavToUri splits a URI into
 * authority, path segments, openTo query and fragment, then builds up to two LoadAt targets. It
 * then either applies the fragment to the focused article, scrolls the scroll position manager to
 * an element that is already viewable, or posts a runnable that asks the activity to open a new
 * collection. Forward moves through doNavTo and doNavToCollection push the element being left and
 * its position onto the BackStackManager, and handleBackNavigation pops and restores those
 * entries. The CollectionContext set once by postConstruct is the shared state for all of this,
 * and the URI handlers throw until it is set. Work that may block on a collection refresh runs on
 * the BackgroundExecutor, and activity launches are posted to the UI thread through ThreadUtils.
 */
package com.adobe.dps.viewer.collectionview.controller;

import static com.adobe.dps.viewer.debug.log.DpsLogCategory.NAVIGATION_CONTROLLER;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.library.settings.SettingsActivity;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.FilteredPagedChunk;
import com.adobe.dps.viewer.model.PagedChunk;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.ScrollPosition;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.collection.ISignalingPagedChunk;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

/**
 * The NavigationController is responsible for interpreting app navigation requests
 * (navto and goto URIs, back navigation) and then dispatching them to the appropriate
 * parts of the app.
 * <p/>
 * It also keeps track of the back stack of visited elements.
 */
public class NavigationController {

	/**
	 * Tags a scroll position change with the object that asked for it and whether it should
	 * animate. Every setScrollPosition call in this class passes one, so listeners can tell
	 * forward navigation (caller is this controller) from a back stack restore (caller is the
	 * BackStackManager).
	 */
	public static class ScrollDescriptor {

		public Object caller;

		public boolean animate;

		/********************************************************************
		 * constructor
		 */

		public ScrollDescriptor(Object caller, boolean animated) {
			this.caller = caller;
			this.animate = animated;
		}

		/********************************************************************
		 * accessors
		 */

		@Override
		public String toString() {
			return (ScrollDescriptor.class.getSimpleName() + ": animate=" +
					this.animate + ", caller=" + this.caller);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			// Null or any other type makes that null, so equals returns false for them.
			ScrollDescriptor that = (obj instanceof ScrollDescriptor) ? (ScrollDescriptor) obj : null;
			if (that == null) {
				return false;
			}

			// The caller is compared by reference, so descriptors holding two distinct but equal
			// callers are not equal.
			return (this.caller == that.caller) &&
					(this.animate == that.animate);
		}

	}

	/**
	 * Filled by the inject call in the constructor. It is used only in handleUri, to record banner
	 * clicks.
	 */
	@Inject
	BannerEvents _bannerEvents;

	/** Provided by Dagger */
	@Inject
	BackgroundExecutor _executor;

	/** Provided by Dagger */
	@Inject
	ThreadUtils _threadUtils;

	/** Set in creation */
	private final BackStackManager _backStackManager;

	/** Set via {@link #postConstruct(CollectionContext)} */
	private CollectionContext _context;

	/********************************************************************
	 * constructor
	 */

	/**
	 * Constructs a NavigationController with the given back stack manager.
	 * <p/>
	 * A NavigationController is only usable when it has a non-null Context.
	 * <b>Note:</b> Call postConstruct() to set the context an initialize the NavigationController.
	 */
	public NavigationController(BackStackManager backStackMgr) {
		// Fills the @Inject fields from the application's object graph, so the MainApplication
		// must exist before any controller is built.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_backStackManager = backStackMgr;
	}

	/**
	 * Accepts exactly one non-null context. A null argument, or a second call after the context is
	 * set, throws IllegalStateException, so the context can never be swapped.
	 */
	public void postConstruct(CollectionContext context) {
		if (context == null || _context != null) {
			throw new IllegalStateException();
		}

		_context = context;
	}
	/********************************************************************
	 * methods
	 */

	public void handleNavToUri(Uri uri, View sharedElement) {
		DpsLog.d(NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

		// Throws IllegalStateException if postConstruct has not supplied a context yet.
		this.verifyInitialized();

		// Make sure this is a "navto" URI.
		if (!"navto".equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
			return;
		}

		// DPS NavTo uris look like this:
		//        navto://authority/path/identifier?query1_name=query1_value&query2_name=query2_value#fragment
		String   element;  // 'authority' segment of URI
		// With no fragment this defaults to "0", which handleFragment later reads as tile index 0
		// of the target article.
		String   fragment; // from hash of URI
		Collection.OpenTo  openTo;    // from query portion of URI
		String   qualifier = null; // for relative NavTo
		// target1 names an enclosing collection and target2 the collection or article inside it.
		// Either one may stay null, and the dispatch below depends on which ones are set.
		LoadAt.Target target1 = null;
		LoadAt.Target target2 = null;

		element = uri.getAuthority();

		// Checked before the query is read: an opaque uri such as "navto:x" has no authority and
		// no query to read.
		if (element == null) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
			return;
		}

		List<String> pathSegments = uri.getPathSegments();

		// Parse the query string for openTo
		String openToQueryParam = uri.getQueryParameter("openTo");
		// A missing openTo leaves null, which later means the collection's own default openTo
		// applies.
		if (openToQueryParam != null) {
			openTo = Collection.OpenTo.parse(openToQueryParam);
		} else {
			openTo = null;
		}

		// Grab the fragment.
		fragment = (uri.getEncodedFragment() != null) ? uri.getEncodedFragment() : "0";

		// Special, application-specific authorities. Of these only relative navigation is handled here.
		final boolean isApplicationViewState =
				"ApplicationViewState".equalsIgnoreCase(element);
		final boolean isDeviceBrowser = "DeviceBrowser".equalsIgnoreCase(element);
		final boolean isRelativeNavTo = "relative".equalsIgnoreCase(element);
		final boolean isFolioNavigation = "FolioNavigation".equalsIgnoreCase(element);

		// All four reserved authorities end at the return below. Only "relative" does anything;
		// the other three are ignored here and are handled, if at all, as goto URIs.
		if (isRelativeNavTo || isFolioNavigation || isApplicationViewState || isDeviceBrowser) {
			if ("relative".equalsIgnoreCase(element)) {
				DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);
				// Relative moves are computed from the collection's current focus index. For
				// example, with focus 3, "next" asks for viewable index 4 and "previous" for 2.
				// The index is passed on unchecked, and the element-based handleNavTo rejects a
				// null result.
				CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
				int focusIndex = csp.getFocusIndex();

				if (pathSegments.size() != 1) {
					DpsLog.w(NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1",
							uri, pathSegments.size());
					return;
				}

				qualifier = pathSegments.get(0);
				DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);

				// Posted to the UI thread because the runnable calls straight into the activity.
				if (qualifier.equalsIgnoreCase("parent")) {
					Runnable launchRunnable = new LaunchNavToParentRunnable(this._context);
					_threadUtils.postOnUiThread(launchRunnable, 0, true);
				} else if (qualifier.equalsIgnoreCase("first")) {
					DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
					// first, next and previous pass allowRelativeNavTo false, so a fragment of
					// "next" or "previous" on them becomes a named anchor instead of a page step.
					this.handleNavTo(0, fragment, false);
				} else if (qualifier.equalsIgnoreCase("next")) {
					DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier);
					this.handleNavTo(focusIndex + 1, fragment, false);
				} else if (qualifier.equalsIgnoreCase("previous")) {
					DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
					this.handleNavTo(focusIndex - 1, fragment, false);
				} else if (qualifier.equalsIgnoreCase("current")) {
					DpsLog.d(NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
					// Calling handleNavTo with the same Article fragment triggers pagination
					this.handleNavTo(focusIndex, fragment, true);
				} else {
					DpsLog.w(NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
				}
			}
			return;
		} else if (pathSegments == null || pathSegments.isEmpty()) {
			// we have a {articleId} at the top
			target2 = new LoadAt.ArticleTarget(element, fragment);
		} else if (pathSegments.size() != 1) {
			if (pathSegments.size() != 3) {
				DpsLog.e(NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
				return;
			}

			// The outer collection gets no openTo; the query's openTo only applies to an inner
			// collection target.
			target1 = new LoadAt.CollectionTarget(pathSegments.get(0), null);
			if (pathSegments.get(1).equalsIgnoreCase("collection")) {
				target2 = new LoadAt.CollectionTarget(pathSegments.get(2), openTo);
			} else if (pathSegments.get(1).equalsIgnoreCase("article")) {
				target2 = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
			} else {
				DpsLog.e(NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
				return;
			}
		} else if (element.equalsIgnoreCase("collection")) {
			// Only target1 is set, so target2 stays null, which the code below treats as a request
			// to open that collection itself.
			target1 = new LoadAt.CollectionTarget(pathSegments.get(0), openTo);
		} else if (element.equalsIgnoreCase("article")) {
			// Only target2 is set, so control reaches the else branch at the end, where target1 is
			// null.
			target2 = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
		} else {
			DpsLog.e(NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
			return;
		}
		// target1 is either null or a CollectionTarget here, so this tests whether an enclosing
		// collection was named.
		if (target1 instanceof LoadAt.CollectionTarget) {
			Entity contentElement = this._context.getCollection();
			// This compares, ignoring case, against the collection this context shows. Naming the
			// current collection with no inner target is treated as "go back" through
			// goToLastSavedPosition.
			if (target1.name.equalsIgnoreCase(contentElement.getName())) {
				if (target2 == null) {
					this.goToLastSavedPosition();
				} else {
					CollectionScrollPosition csp = this._context.getScrollPositionManager().getScrollPosition();
					// If the inner target's viewable position equals the focus index, it is
					// already on screen and nothing is done.
					final int topPosition = csp.getFocusIndex();

					// Check if the destination is already visible.
					if (csp.getViewablePosition(target2.name) == topPosition) {
						return;
					}

					// Looks the target up among this collection's viewable elements. When no
					// element matches, the request is dropped without a log.
					CollectionElement collElement = this.getCollectionElement(target2);
					if (collElement != null) {
						this.handleNavTo(collElement, fragment, false);
					}
				}
			} else {
				// The named collection is not the current one, so the lookup runs among the
				// current viewable elements.
				CollectionElement collElement = this.getCollectionElement(target1);
				if (collElement != null && target2 == null) {
					Collection collection = (Collection) collElement.getContentElement();
					// The URI's openTo overrides the collection's default. The condition is true
					// when the effective value is BROWSE_PAGE. For example, with no openTo query
					// and a collection defaulting to BROWSE_PAGE, this scrolls to the sibling; any
					// other effective value opens the collection's content view.
					if ((openTo == null && collection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE) ||
							(openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE)) {
						this.handleNavToSiblingBrowseView(collElement);
					} else {
						this.handleNavToCollectionContentView(collElement, sharedElement);
					}
				} else {
					// Reached when an inner target is named or the collection is not viewable
					// here. A new collection view is launched, keyed on the current context's
					// element.
					this.handleNavToViaNewCollectionFragment(this._context.getCollectionElement(),
							(LoadAt.CollectionTarget) target1, target2, sharedElement);
				}
			}
		} else {
			// Only article-only forms reach here, so target2 is set and target1 is null. An
			// article that is viewable here is navigated in place with its fragment; otherwise a
			// new collection view is asked to load it.
			CollectionElement collElement = this.getCollectionElement(target2);
			if (collElement != null) {
				this.handleNavTo(collElement, fragment, false);
			} else {
				this.handleNavToViaNewCollectionFragment(this._context.getCollectionElement(),
						(LoadAt.CollectionTarget) target1, target2, sharedElement);
			}
		}
	}

	/**
	 * Same as the two-argument form, with no shared element for a transition.
	 */
	public void handleNavToUri(Uri uri) {
		handleNavToUri(uri, null);
	}

	/**
	 * Hook for handling Go To requests.
	 *
	 * @param uri
	 */
	public void handleGoToUri(Uri uri) {
		DpsLog.d(NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);

		this.verifyInitialized();

		// Make sure this is a "goto" URI.
		if (!"goto".equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
			return;
		}

		// DPS GoTo uris look like this:
		//        goto://authority/gotoLocation?query1_name=query1_value&query2_name=query2_value#fragment
		String authority = uri.getAuthority();
		// getPath keeps the leading slash, so the checks below match "/library" and the like.
		// compareTo == 0 is an exact, case-sensitive match.
		String gotoLocation = uri.getPath();

		// Unlike the navto authorities, goto authorities are matched case-sensitively.
		if ("ApplicationViewState".equals(authority)) {
			// Handle the following "goto" uris:
			//     goto://ApplicationViewState/library
			//     goto://ApplicationViewState/search
			//     goto://ApplicationViewState/settings
			//     goto://ApplicationViewState/share
			if ("/library".compareTo(gotoLocation) == 0) {
				// goToHome also clears the back stack.
				this.goToHome();
			} else if ("/search".compareTo(gotoLocation) == 0) {
				_context.getHudViewController().openSearchView();
			} else if ("/settings".compareTo(gotoLocation) == 0) {
				this.openSettingsActivity();
			} else if ("/share".compareTo(gotoLocation) == 0) {
				this.sendShareIntent();
			}
		} else if ("FolioNavigation".equals(authority)) {
			// Handle the following "goto" uris:
			//     goto://FolioNavigation/lastview
			if ("/lastview".compareTo(gotoLocation) == 0) {
				this.goToLastSavedPosition();
			}
		} else if ("DeviceBrowser".equals(authority)) {
			// goto://DeviceBrowser?url=<url>
			String query = uri.getQuery();
			String urlPrefix = "url=";
			if (query != null && query.startsWith(urlPrefix)) {
				String url = query.substring(urlPrefix.length());
				if (!Strings.isNullOrEmpty(url)) {
					// A null context means no banner click is recorded for this URL.
					this.handleUri(null, Uri.parse(url), false);
				}
			}
		}
	}

	/********************************************************************
	 * methods: Deck view callbacks
	 */

	public void handleUri(DynamicContentContext context, Uri uri, boolean isThumb) {
		// Without a dynamic content context the URI is handed to UriUtils with no content or
		// shared resources, and no click is tracked.
		if (context == null) {
			UriUtils.handleUri(null, null, uri, isThumb);
		} else {
			// The context's collection element is passed as both arguments of trackClick.
			_bannerEvents.trackClick(context.getCollectionElement(), context.getCollectionElement());
			UriUtils.handleUri(context.getDynamicContent(), context.getSharedResources(),
					uri, isThumb);
		}
	}

	/********************************************************************
	 * methods: ArticleNavigator callbacks
	 */

	/**
	 * Sets an {@link CollectionElement}, representing an Article, to FIRST or LAST.
	 *

	 * @throws IllegalArgumentException  if articleElement is null
	 */
	public void setArticlePosition(CollectionElement articleElement, ArticleBoundary ab) {
		// Throws IllegalArgumentException for a null element.
		if (articleElement == null) {
			throw new IllegalArgumentException("Null articleElement");
		}

		// The element's content is cast to Article, so a non-article element throws
		// ClassCastException.
		Article article = (Article) articleElement.getContentElement();
		List<Tile> pages = article.getTiles();

		int pos;
		// FIRST maps to tile 0 and LAST to the last tile. For example, with 12 tiles LAST gives
		// 11. With no tiles LAST gives -1, which the private overload accepts.
		if (ab == ArticleBoundary.FIRST) {
			pos = 0;
		} else {
			pos = pages.size() - 1;
		}

		ArticleScrollPosition currPosition = (ArticleScrollPosition) articleElement.getScrollPosition();
		// Skips the update only when the article already sits exactly on that tile. A positive
		// fraction offset means it is part way past the tile, so it is snapped back.
		if (currPosition == null ||
				pos != currPosition.getFocusIndex() ||
				currPosition.getFractionOffset() > 0.0) {
			this.setArticlePosition(articleElement, pos, false);
		}
	}

	public enum ArticleBoundary {
		FIRST, LAST
	}

	/**
	 * tilePos is a tile index, or a value parsed from a fragment ending in "%" when isPercentage
	 * is true. The new position is always written, but change signals are forced only when it
	 * differs from the current one.
	 */
	private void setArticlePosition(CollectionElement articleElement, double tilePos,
			boolean isPercentage) {
		/*
		 * Negative values other than -1 are invalid, so nothing is done for them
		 * apart from logging a warning.
		 */
		if (tilePos < 0 && tilePos != -1) {
			// For example, -2 is logged here and leaves the article position unchanged.
			Article a = (Article) articleElement.getContentElement();
			DpsLog.w(NAVIGATION_CONTROLLER, "setArticlePosition %s, invalid tilePos %f",
					a.getContentHref(), tilePos);
			return;
		}

		ArticleScrollPosition newPosition = new ArticleScrollPosition(tilePos, isPercentage);
		// Compared against the element's current position. The result is passed as the last
		// argument of setScrollPosition, which the log names forceSignalDispatch.
		boolean shouldUpdate = !newPosition.equals(articleElement.getScrollPosition());

		DpsLog.d(NAVIGATION_CONTROLLER, "setArticlePosition: position=%s, forceSignalDispatch=%b",
				newPosition, shouldUpdate);

		articleElement.setScrollPosition(newPosition,
				new ScrollDescriptor(this, false),
				shouldUpdate);
	}

	/********************************************************************
	 * Back Navigation Responder Implementation
	 */

	public boolean handleBackNavigation() {
		// Returns true when the back press was consumed here, and false to let the caller or
		// system handle it.
		DpsLog.d(NAVIGATION_CONTROLLER, "handleBackNavigation");

		// The pop happens before any checks, so the top entry is removed even when this returns
		// false at focus index 0.
		BackStackManager.BackStackEntry backStackEntry = _backStackManager.popFromBackStack();
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();

		final int focusIndex = csp.getFocusIndex();

		// When away from the first element with an empty back stack in a collection whose name
		// contains "topLevel", back goes to the library. The casts assume the scroll position's
		// chunk is a FilteredPagedChunk wrapping a PagedChunk.
		if (focusIndex != 0 &&
				backStackEntry == null &&
				((PagedChunk) ((FilteredPagedChunk) csp.getChunk())._unfilteredChunk)._collection.getName().contains("topLevel")) {
			Uri uri = Uri.parse("goto://ApplicationViewState/library");
			this.handleGoToUri(uri);
			return true;
		} else if (focusIndex == 0) {
			// Handle the case where are already at the beginning, and then we would return false
			// and let the system handle the back action (exiting the collection fragment).
			return false;
		} else {
			// Holds the viewable index of the entry being considered, resolved by name or by
			// stored index when the content is unnamed.
			int lastFocusIndex = 0;

			// Entries that resolve to the current focus are discarded, since restoring them would
			// not move anything. For example, with focus 4 and entries resolving to 4, 4 and 2
			// from the top, two entries are dropped and 2 is restored.
			while (backStackEntry != null) {
				String navToCollectionElementName = backStackEntry.getElement().getContentElement().getName();
				if (navToCollectionElementName == null) {
					lastFocusIndex = backStackEntry.getElement().getIndex();
				} else {
					lastFocusIndex = csp.getViewablePosition(navToCollectionElementName);
				}

				if (lastFocusIndex != focusIndex) {
					// We have found a suitable backStackEntry.
					break;
				}

				// Otherwise, we want to keep consuming entries from the back stack until we have one where
				// the elementName is different from our current position (focusIndex).
				backStackEntry = _backStackManager.popFromBackStack();
			}

			// When the loop empties the stack without a match, every popped entry is already gone.
			if (backStackEntry == null) {
				// Nothing suitable on the back stack: return false
				// so that the system handles pressing back.
				return false;
			}

			// Restore the focus index and article position.
			CollectionElement focusElement = csp.getElementAtViewableIndex(lastFocusIndex);

			// Restores the article position saved in the entry onto the element at the restored
			// index. The flag forces signal dispatch, and the BackStackManager is the caller.
			focusElement.setScrollPosition(backStackEntry.getArticlePosition(),
					new ScrollDescriptor(_backStackManager, false),
					true);
			// Restore the focus element and collection position.
			if (backStackEntry.getElement() != null) {
				// Then scrolls the collection back to the entry's element, again with the
				// BackStackManager as caller.
				_context.getScrollPositionManager().setScrollPosition(backStackEntry.getElement(),
						new ScrollDescriptor(_backStackManager, false),
						true);
			}

			_context.getScrollPositionManager().setScrollPosition(backStackEntry.getElement(),
					new ScrollDescriptor(_backStackManager, false),
					true);

			// The back press is consumed.
			return true;
		}
	}

	/**
	 * goToHome calls this after every home navigation that gets past its chunk check.
	 */
	public void clearBackStack() {
		_backStackManager.clear();
	}

	/********************************************************************
	 * internals
	 */

	private void verifyInitialized() {
		// Guards the public URI entry points against use before postConstruct.
		if (_context == null) {
			throw new IllegalStateException(
					"Attempted to use NavigationController before setting the context!");
		}
	}

	/********************************************************************
	 * Implementation
	 */

	public void navTo(CollectionElement collectionElement, boolean animate) {
		// Scrolls to the element with no fragment. The current focus is still pushed onto the back
		// stack.
		this.doNavTo(collectionElement, null, false, animate);
	}

	/********************************************************************
	 * implementation of Navigation UseCases
	 */

	private void handleNavToSiblingBrowseView(CollectionElement collectionElement) {
		// The child collection opens to its browse page, so scroll the current collection
		// view to the sibling Collection instead of launching a new one.

		// open the content
		Entity navToElement = collectionElement.getContentElement();
		// The cast assumes the caller already checked that this element holds a Collection.
		final Collection navToCollection = (Collection) navToElement;
		final CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();

		// Check that the index is not out of bounds.
		String elementName = navToCollection.getName();
		// Named elements are located by name in the current viewable list; unnamed ones fall back
		// to their stored index.
		int viewableIndex = (elementName == null) ?
				collectionElement.getIndex() : csp.getViewablePosition(elementName);

		DpsLog.d(NAVIGATION_CONTROLLER, "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, " +
						"navToCollection=\"%s\"",
				elementName, viewableIndex, navToCollection.getName());

		// For example, with 5 viewable elements, indexes 5 and -1 are rejected and logged.
		if (viewableIndex >= csp.getViewableElements().size() || viewableIndex < 0) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d",
					viewableIndex);

			return;
		}

		// Not animated. A back stack entry is pushed only if the focus element changes.
		this.doNavToCollection(collectionElement, false);
	}

	private void handleNavToCollectionContentView(CollectionElement collectionElement, View sharedElement) {
		final NavToCollectionContentViewRunnable runner =
				new NavToCollectionContentViewRunnable(collectionElement, sharedElement);

		// Runs on the background executor because the runnable may block waiting for a collection
		// refresh.
		_executor.execute(runner);
	}

	private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement,
			LoadAt.CollectionTarget target1,
			LoadAt.Target target2, View sharedElement) {
		// collectionElement is the current context's element. Nothing happens if its content is
		// not a Collection.
		final ContentElement contentElement = collectionElement.getContentElement();
		if (!(contentElement instanceof Collection)) {
			return;
		}

		final Collection collection = (Collection) contentElement;
		final String findElementHref = collection.getFindElementHref();
		// A non-empty find-element href picks LOAD_VIA_FIND_ELEMENT; a null or empty one falls
		// back to LOAD_VIA_LOCAL_CACHE.
		final LoadAt.Type loadType = ((findElementHref != null) && !findElementHref.isEmpty()) ?
				LoadAt.Type.LOAD_VIA_FIND_ELEMENT : LoadAt.Type.LOAD_VIA_LOCAL_CACHE;

		final LoadAt loadAt = new LoadAt(loadType,
				collectionElement.getId(), target1, target2, this._context);

		final Runnable launchRun = new LaunchNewCollectionFragmentRunnable(
				_context, loadAt, sharedElement);

		// The LoadAt is built on the calling thread, and only the activity call runs on the UI
		// thread.
		_threadUtils.postOnUiThread(launchRun, 0, true);
	}

	/********************************************************************
	 * Helpers
	 */

	private void handleNavTo(int nextIndex, String fragment, boolean allowRelativeNavTo) {
		// Resolves a viewable index to an element. A null result is logged as invalid by the
		// overload below.
		CollectionElement navToElement = this.getCollectionElementAt(nextIndex);
		this.handleNavTo(navToElement, fragment, allowRelativeNavTo);
	}

	/**
	 * Handles the NavTo to the given element: applies the fragment when the element is the
	 * currently focused one, otherwise navigates to it.
	 */
	private void handleNavTo(
			CollectionElement navToElement, String fragment, boolean allowRelativeNavTo) {
		// Sanity check
		if (navToElement == null) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
			return;
		} else if (!navToElement.isViewable()) {
			DpsLog.w(NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
			return;
		}

		// The target's index is resolved the same way as in handleNavToSiblingBrowseView, by name
		// or by stored index.
		final CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();

		final int focusIndex = csp.getFocusIndex();
		final String elementName = navToElement.getContentElement().getName();
		final int navToElementIndex = (elementName == null) ?
				navToElement.getIndex() : csp.getViewablePosition(elementName);

		// The same-index check comes before the bounds check. Staying on the same element only
		// applies the fragment and pushes nothing onto the back stack.
		if (navToElementIndex == focusIndex) {
			// This corresponds to the same page we are already on, so only the fragment
			// needs to be applied.
			this.handleFragment(navToElement, fragment, allowRelativeNavTo);
		} else if (navToElementIndex >= csp.getViewableElements().size() || navToElementIndex < 0) {
			// The index is outside the viewable list. The request is logged and dropped.
			DpsLog.w(NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s",
					navToElementIndex, fragment);

			return;
		} else {
			// Not animated. doNavTo pushes the current focus onto the back stack before scrolling.
			this.doNavTo(navToElement, fragment, allowRelativeNavTo, false);
		}
	}

	/**
	 * Interprets a fragment against an article element. "3" means tile 3, "50%" means 50 with the
	 * percentage flag, "first" and "last" mean the boundary tiles, and "next" and "previous" step
	 * one page only when relative moves are allowed. Any other text becomes a named anchor.
	 * Non-article elements and null or empty fragments do nothing.
	 */
	void handleFragment(CollectionElement navToElement,
			String fragment, boolean allowRelativeNavTo) {
		ContentElement contentElement =
				(navToElement != null) ? navToElement.getContentElement() : null;
		if (contentElement == null || !(contentElement instanceof Article)) {
			DpsLog.d(NAVIGATION_CONTROLLER,
					"handleFragment: Expected an Article. However, ContentElement was %s",
					contentElement);

			return;
		} else if (fragment == null || fragment.isEmpty()) {
			return;
		}

		try {
			boolean isNormalizedOffset = false;
			String tilePosText = fragment;
			// A trailing "%" is stripped before parsing and marks the value as a normalized
			// offset.
			if (fragment.endsWith("%")) {
				isNormalizedOffset = true;
				tilePosText = fragment.substring(0, fragment.length() - 1);
			}

			// A fragment that is not a number throws NumberFormatException, which sends it to the
			// keyword and anchor handling below.
			double tilePos = Double.valueOf(tilePosText);
			this.setArticlePosition(navToElement, tilePos, isNormalizedOffset);
		} catch (NumberFormatException nfe) {
			final Article article = (Article) contentElement;

			ArticleBoundary ab = parseBoundary(fragment);

			if (ab != null) {
				// Go to the ArticleElement FIRST or LAST appropriately.
				int tilePos = (ab == ArticleBoundary.FIRST) ? 0 : article.getTiles().size() - 1;
				// For example, "last" on an article with 8 tiles goes to tile 7.
				this.setArticlePosition(navToElement, tilePos, false);
			} else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
				// The current page comes from the article's own scroll position, or 0 if it has
				// none. For example, "next" on the last tile gives a value equal to the tile
				// count, which fails the range check, so nothing moves.
				int tilePos = this.getCurrentFocusedPageNumber(navToElement) + 1;
				if (tilePos >= 0 && tilePos < article.getTiles().size()) {
					this.setArticlePosition(navToElement, tilePos, false);
				}
			} else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous")) {
				// For example, "previous" on tile 0 gives -1, which is out of range, so nothing
				// moves.
				int tilePos = this.getCurrentFocusedPageNumber(navToElement) - 1;
				if (tilePos >= 0 && tilePos < article.getTiles().size()) {
					this.setArticlePosition(navToElement, tilePos, false);
				}
			} else {
				// Any other text is stored as a named anchor on the Article.
				article.setNamedAnchor(fragment);
			}
		}
	}

	/**
	 * Unlike doNavTo, this pushes and scrolls only when the target differs by reference from the
	 * focus element, and it applies no fragment.
	 */
	private void doNavToCollection(CollectionElement navToElement, boolean animate) {
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
		// Captured before the scroll, so the saved position is the one being left.
		ScrollPosition currentPosition = this.getElementCurrentPosition();
		final CollectionElement focusElement = csp.getFocusElement();
		if (focusElement != navToElement) {
			_backStackManager.pushToBackStack(focusElement, currentPosition);
		/*CSP manager push the new scroll position into the collection & card view*/
			_context.getScrollPositionManager().setScrollPosition(
					navToElement, new ScrollDescriptor(this, animate), true);
		}
	}

	/**
	 * Always pushes the current focus and its position, even when the target is the same element.
	 * Then it applies the fragment and scrolls the collection.
	 */
	private void doNavTo(
			CollectionElement navToElement, String fragment, boolean allowRelativeNavTo, boolean animate) {
		Entity navToCollectionOrArticle = navToElement.getContentElement();
		DpsLog.d(NAVIGATION_CONTROLLER,
				"doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
				navToCollectionOrArticle.getName(), fragment, allowRelativeNavTo);

		// The position is read before handleFragment runs, so if the target is the focused
		// article, the entry still holds the position being left.
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
		// Grab the current article position to cache in the BackStack Entry
		ScrollPosition currentPosition = this.getElementCurrentPosition();
		// Remember the current focus element before we navigate away
		_backStackManager.pushToBackStack(csp.getFocusElement(), currentPosition);

		// Runs before the collection scroll, so the article position is already set when the view
		// scrolls to it.
		this.handleFragment(navToElement, fragment, allowRelativeNavTo);

		/*CSP manager push the new scroll position into the collection & card view*/
		_context.getScrollPositionManager().setScrollPosition(navToElement,
				new ScrollDescriptor(this, animate), true);
	}

	/**
	 * Goes to the first viewable element of the drawer collection, then clears the back stack.
	 */
	public void goToHome() {
		DpsLog.d(NAVIGATION_CONTROLLER, "goToHome");

		Collection collection = _context.getDrawerCollection();
		CollectionElement collectionElement = _context.getDrawerCollectionElement();

		// Sanity check to verify that our response chunk is defined.
		if (collection.getLeadingChunk() == null) {
			// Returns before clearBackStack, so a missing leading chunk leaves both the view and
			// the back stack unchanged.
			return;
		}

		// The first viewable element of the drawer collection's leading chunk is the home target.
		CollectionElement navToElement =
				collection.getLeadingChunk().getViewableElement(0);

		// In a top-level context home is already loaded, so it only scrolls there. The scroll
		// animates when the top-level collection uses horizontal navigation.
		if (this._context.isTopLevelElement()) {
			DpsLog.d(NAVIGATION_CONTROLLER, "goToHome: Context is for a top-level element.");

			// Scroll to a viewablePosition corresponding to the first element of the drawer collection
			Publication publication = this._context.getPublication().getCurrent();
			CollectionElement topLevelContent = publication.getTopLevelContent();
			boolean isHorizontalNavigation = ((Collection) topLevelContent.getContentElement()).isHorizontalNavigationEnabled();

			this.navTo(navToElement, isHorizontalNavigation);
		} else {
			// Otherwise a scroll position naming the home element is stored and persisted on the
			// drawer collection element, so the new activity opens there.
			DpsLog.d(NAVIGATION_CONTROLLER, "goToHome: Context is NOT for a top-level element.");

			LoadAt loadAt;

			CollectionScrollPosition position = new CollectionScrollPosition(
					navToElement.getContentElement().getName());

			collectionElement.setScrollPosition(position,
					new ScrollDescriptor(this, false), false);
			collectionElement.backgroundPersist();

			// The drawer element's id tells the new CollectionActivity which top-level content to
			// load.
			loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
					_context.getDrawerCollectionElement().getId(), _context);

			CollectionActivity activity = _context.getActivity();
			Intent i = new Intent(activity, CollectionActivity.class);
			i.putExtra("load_at", loadAt);
			// NEW_TASK together with CLEAR_TASK finishes the activities already in the task, so
			// the new CollectionActivity becomes its root.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(i);
		}

		// Every path that gets past the chunk check ends here, so back cannot return to views from
		// before home.
		this.clearBackStack();
	}

	private void openSettingsActivity() {
		CollectionActivity activity = _context.getActivity();
		// Without an activity there is nothing to start, so the request is dropped.
		if (activity == null) {
			return;
		}

		Intent i = new Intent(_context.getActivity(), SettingsActivity.class);
		activity.startActivity(i);
	}

	private void sendShareIntent() {
		// Sharing is left to the activity; nothing happens if there is none.
		CollectionActivity activity = _context.getActivity();
		if (activity != null) {
			activity.actionSocialShare();
		}
	}

	private void goToLastSavedPosition() {
		DpsLog.d(NAVIGATION_CONTROLLER, "goToLastSavedPosition");

		// Attempt to handle this as a back navigation.
		if (!this.handleBackNavigation()) {
			// If that fails, then let the activity handle the back press.
			_context.getActivity().onBackPressed();
		}
	}

	/********************************************************************
	 * ElementQuery Functionality
	 */

	private ScrollPosition getElementCurrentPosition() {
		// Returns the focus element's own scroll position, such as an article page position, which
		// is what back stack entries store.
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
		CollectionElement focusElement = csp.getFocusElement();

		return focusElement.getScrollPosition();
	}

	/**
	 * Looks up a viewable index in the current collection's scroll position.
	 */
	private CollectionElement getCollectionElementAt(int index) {
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
		return csp.getElementAtViewableIndex(index);
	}

	/**
	 * Matches "first" and "last" ignoring case, and returns null for anything else.
	 */
	private static ArticleBoundary parseBoundary(String fragment) {
		if (fragment.equalsIgnoreCase("first")) {
			return ArticleBoundary.FIRST;
		}
		if (fragment.equalsIgnoreCase("last")) {
			return ArticleBoundary.LAST;
		} else {
			return null;
		}
	}

	/**
	 * Returns the article's focused tile. A missing position gives 0, and a non-article position
	 * type is logged and also gives 0.
	 */
	private int getCurrentFocusedPageNumber(CollectionElement articleElement) {
		ScrollPosition position = articleElement.getScrollPosition();
		if (position == null) {
			return 0;
		}

		if (position instanceof ArticleScrollPosition) {
			ArticleScrollPosition asp = (ArticleScrollPosition) position;
			return asp.getFocusIndex();
		}

		DpsLog.w(NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", position);
		return 0;
	}

	/**
	 * Scans the viewable elements in order and returns the first one whose name equals the
	 * target's name exactly, case-sensitively, and whose content kind matches the target. For
	 * example, a collection named "news" does not match an ArticleTarget "news", and the scan goes
	 * on. Unnamed elements are skipped; null means no match.
	 */
	private CollectionElement getCollectionElement(LoadAt.Target loadAt) {
		CollectionElement result = null;
		CollectionScrollPosition csp = _context.getScrollPositionManager().getScrollPosition();
		ListIterator<CollectionElement> cel = csp.getViewableElements().listIterator();

		while (cel.hasNext()) {
			CollectionElement ce = cel.next();
			Entity c = ce.getContentElement();
			if (c.getName() == null) {
				continue;
			} else if (c.getName().equals(loadAt.name)) {
				if ((loadAt instanceof LoadAt.CollectionTarget) && (c instanceof Collection)) {
					result = ce;
					break;
				} else if ((loadAt instanceof LoadAt.ArticleTarget) && (c instanceof Article)) {
					result = ce;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Holds only the context and, when run on the UI thread, asks its activity to navigate to the
	 * parent.
	 */
	private static class LaunchNavToParentRunnable implements Runnable {

		private final CollectionContext _context;

		/**
		 * constructor
		 */
		LaunchNavToParentRunnable(CollectionContext context) {
			_context = context;
		}

		@Override
		public void run() {
			DpsLog.d(NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");
			final CollectionActivity activity = _context.getActivity();
			activity.navigateToParent();
		}

	}

	/**
	 * Carries a prepared LoadAt and an optional shared element view to the UI thread, then hands
	 * both to the activity's navigateTo. It is used both for direct launches and after a
	 * background content load.
	 */
	private static class LaunchNewCollectionFragmentRunnable implements Runnable {

		private final CollectionContext _context;

		private final LoadAt _loadAt;

		private final View _sourceSharedElement;

		/**
		 * constructor
		 */
		LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sharedElement) {
			_context = context;
			_loadAt = loadAt;
			_sourceSharedElement = sharedElement;
		}

		/**
		 * Runnable overloads
		 */

		@Override
		public void run() {
			DpsLog.d(NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);

			_context.getActivity().navigateTo(_loadAt, _sourceSharedElement);
		}

	}

	/**
	 * An inner class, so it can reach the controller's context and ThreadUtils. It runs on the
	 * background executor, makes sure the collection has content, and then posts the actual launch
	 * to the UI thread.
	 */
	private class NavToCollectionContentViewRunnable implements Runnable {

		private final CollectionElement _collectionElement;

		private final View _sourceSharedElement;

		/**
		 * constructor
		 */
		public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sharedElement) {
			_collectionElement = collectionElement;
			_sourceSharedElement = sharedElement;
		}

		/**
		 * Runnable overloads
		 */

		@Override
		public void run() {
			Collection collection = (Collection) _collectionElement.getContentElement();
			ISignalingPagedChunk chunk = collection.getLeadingChunk();

			DpsLog.d(NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", collection.getName());

			// Force a refresh in the case our PagedChunk is empty.
			if (chunk == null || chunk.isEmpty()) {
				// Blocks this background thread until the refresh completes, then re-reads the
				// collection and its leading chunk. Any exception is swallowed and leaves chunk
				// unchanged, so the check below logs the failure.
				try {
					((Collection) _collectionElement.getContentElement()).refresh().waitForCompletion();

					collection = (Collection) _collectionElement.getContentElement();
					chunk = collection.getLeadingChunk();
				} catch (Exception ex) {
					// something went wrong.. fall out
				}
			}

			if (chunk != null && !chunk.isEmpty()) {
				// The first viewable element of the leading chunk becomes the collection's opening
				// position.
				final CollectionElement leadCarouselElement = chunk.getViewableElement(0);

				final CollectionScrollPosition position = new CollectionScrollPosition(
						leadCarouselElement.getContentElement().getName());

				// Stored on the collection element without forcing signals, then persisted, so the
				// launched view can read it.
				_collectionElement.setScrollPosition(position,
						new ScrollDescriptor(this, false), false);

				_collectionElement.backgroundPersist();

				// The new view loads the collection by element id directly.
				Runnable launchRun = new LaunchNewCollectionFragmentRunnable(
						NavigationController.this._context, new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT,
						_collectionElement.getId(), NavigationController.this._context),
						_sourceSharedElement);

				NavigationController.this._threadUtils.postOnUiThread(launchRun, 0, true);
			} else {
				// Still empty after the refresh attempt, so nothing is launched.
				DpsLog.e(NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s",
						collection.getName());
			}
		}

	}

}
