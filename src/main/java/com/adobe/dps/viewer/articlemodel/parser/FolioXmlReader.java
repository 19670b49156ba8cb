/*
 * Turns an article's folio XML into an ArticleDescriptor ready for display. The SAX parser builds
 * the raw descriptor. Slideshows and containers are then rewritten into multi-state overlays,
 * scrollable frames, images and buttons, and for horizontal articles overlay bounds are moved from
 * one tall column onto side-by-side pages. Only after that are content assets laid end to end as
 * tiles, each tile collecting the overlays whose bounds intersect it, with tile order mirrored for
 * right-to-left horizontal binding. Scrollable frames also get their scroll extent and chunk grid
 * precomputed; the conversion steps mutate the descriptor and its overlay objects in place.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.ChangeStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HtmlAsset;
import com.adobe.dps.viewer.articlemodel.ImageOverlay;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.MultiStateOverlay;
import com.adobe.dps.viewer.articlemodel.NextStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.OverlayActionGroup;
import com.adobe.dps.viewer.articlemodel.OverlayEvent;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.articlemodel.ResetOverlayAction;
import com.adobe.dps.viewer.articlemodel.ScrollableFrameOverlay;
import com.adobe.dps.viewer.articlemodel.SleepOverlayAction;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Has no fields, so the single injected instance carries nothing from one read to the next.
 */
@Singleton
public class FolioXmlReader {

	@Inject
	public FolioXmlReader() { }

	/**
	 * Runs the whole pipeline, and the order matters: overlay conversion and the horizontal
	 * coordinate change must finish before buildTileList, which assigns overlays to tiles by
	 * intersecting their final bounds. Every failure is logged with the root URI and rethrown as
	 * ArticleReaderException, wrapping any other exception such as an IllegalArgumentException
	 * from the horizontal conversion or a NumberFormatException from a PDF fragment.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream is, Uri articleRootUri, boolean isRightToLeftBinding) throws ArticleReaderException {
		try {
			ArticleDescriptor rc = FolioXmlSaxParser.parseArticleFolioXmlToInternalModel(is, articleRootUri);

			// any other post-processing...
			rc = postProcessArticleDescriptor(rc);

			// Checked after post-processing; a horizontal article with null dimensions has already
			// failed inside convertVerticalCoordinatesForHorizontalArticle, and the generic catch
			// wraps that exception.
			if (rc.dimensions == null)
				throw new ArticleReaderException("Missing targetDimensions");

			// Null when the parser produced no asset list.
			rc.tiles = buildTileList(rc.layoutPolicy, rc.assets, rc.overlays, isRightToLeftBinding);
			rc.isAd = false;

			rc = postProcessArticle(rc);
			return rc;
		} catch (ArticleReaderException ex) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ex, "Failed to read article folio! Root URI: %s", (articleRootUri == null) ? "<unknown>" : articleRootUri);
			throw ex;
		} catch (Exception ex) {
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, ex, "Failed to read article folio! Root URI: %s", (articleRootUri == null) ? "<unknown>" : articleRootUri);
			throw new ArticleReaderException(ex);
		} finally {
			// The stream is closed on success and on failure alike, so callers hand ownership of
			// it to this method; close errors are swallowed so they cannot replace the real result
			// or exception.
			if (is != null)
				try { is.close(); } catch (Exception ignore) {}
		}
	}

	/**
	 * Turns the directory into a file URI that serves as the article root.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream is, File directoryRoot, boolean isRightToLeftBinding) throws ArticleReaderException {
		return readArticleFolioXml(is, Uri.fromFile(directoryRoot), isRightToLeftBinding);
	}

	/**
	 * Slideshow and container conversion runs first so the horizontal remap also covers the
	 * overlays it creates, including slideshow buttons.
	 */
	private ArticleDescriptor postProcessArticleDescriptor(ArticleDescriptor descriptor) throws ArticleReaderException {
		convertObsoleteOverlaysInArticle(descriptor);

		// Now that we know the overlays, correct .bounds for horizontal articles.
		if (descriptor.layoutPolicy == LayoutType.HORIZONTAL)
			convertVerticalCoordinatesForHorizontalArticle(descriptor);

		return descriptor;
	}

	/**
	 * Each top-level overlay gets a new Rect; children inside MSO states or frames are not visited
	 * and keep their own coordinates.
	 */
	private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor descriptor) {
		if (descriptor.layoutPolicy != LayoutType.HORIZONTAL)
			throw new IllegalArgumentException("Expected a horizontal ContentStack");
		if (descriptor.dimensions == null || !descriptor.dimensions.isValid())
			throw new IllegalArgumentException("Invalid target dimensions");

		if (descriptor.overlays != null) {
			for (Overlay ovl: descriptor.overlays) {
				ovl.bounds = getHorizontalOverlayBoundsFromVertical(ovl.bounds, descriptor.dimensions);
			}
		}
	}

	/**
	 * Picks the page from the overlay's vertical midpoint, so an overlay straddling a page break
	 * lands on the page holding most of it. Example with 1024x768 pages: top 1600 and bottom 1700
	 * give midY 1650, pageIndex 2, new top 1600-1536=64, and left raised by 2048; width and height
	 * are unchanged.
	 */
	private Rect getHorizontalOverlayBoundsFromVertical(Rect bounds, Dimension targetDimensions) {
		int width = bounds.width();
		int height = bounds.height();

		int midY = (bounds.top + bounds.bottom) / 2;
		int pageIndex = midY / targetDimensions.height;

		int top = bounds.top - (targetDimensions.height * pageIndex);
		int left = bounds.left + (targetDimensions.width * pageIndex);

		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * Stacks tiles end to end from 0,0: along x for horizontal layout, along y otherwise. Example,
	 * two 1024x768 pages laid out horizontally: bounds (0,0,1024,768) then (1024,0,2048,768). A
	 * rendition with no size gets null bounds, does not advance the cursor and receives no
	 * overlays. An overlay crossing a tile edge is added to every tile it intersects. Returns null
	 * when assets is null.
	 */
	private List<Tile> buildTileList(LayoutType layoutPolicy, List<ContentStackAsset> assets, List<Overlay> overlays, boolean isRightToLeftBinding) throws ArticleReaderException {
		List<Tile> rc = null;

		if (assets != null) {
			rc = new ArrayList<Tile>();

			int x = 0, y = 0;
			int index = 0;

			for (ContentStackAsset csa: assets) {
				Asset asset = createAssetFromAssetRendition(csa.content);
				Asset scrubberAsset = (csa.scrubber != null) ? createAssetFromAssetRendition(csa.scrubber) : null;
				Asset thumbnailAsset = (csa.thumbnail != null) ? createAssetFromAssetRendition(csa.thumbnail) : null;

				Rect bounds = null;
				Dimension dims = csa.content.size;

				if (dims != null) {
					bounds = new Rect(x, y, x + dims.width, y + dims.height);

					if (layoutPolicy == LayoutType.HORIZONTAL)
						x += dims.width;
					else
						y += dims.height;
				}

				// The index follows asset order, including sizeless tiles, and the right-to-left
				// relayout does not renumber it.
				Tile t = new Tile(index, asset, dims, bounds, thumbnailAsset, scrubberAsset);

				// Rect.intersects needs real overlap, so an overlay that only touches a tile's
				// edge is not attached to that tile.
				if (bounds != null && overlays != null) {
					// assign tile any overlays that match
					for (Overlay ovl: overlays)
						if (ovl.bounds != null && Rect.intersects(ovl.bounds, bounds))
							t.overlays.add(ovl);
				}

				rc.add(t);

				++index;
			}

			// Mirroring runs after overlays are attached so each overlay can move together with
			// its tile.
			if (isRightToLeftBinding && layoutPolicy == LayoutType.HORIZONTAL)
				relayoutTilesToRightBinding(rc);
		}

		return rc;
	}

	/**
	 * Repacks the reversed list from x = 0, keeping each tile's width, top and bottom. Example:
	 * tiles A (0-1024) and B (1024-2048) become B (0-1024) then A (1024-2048). Each overlay keeps
	 * its offset inside the tile that moves it; tiles without bounds are skipped and take up no
	 * width.
	 */
	private void relayoutTilesToRightBinding(List<Tile> tiles) {
		// reverse the order of the tiles and shift the X position of bounds accordingly
		Collections.reverse(tiles);

		int deltaX = 0;
		// Identity-based set: an overlay attached to several tiles is moved only once, by the
		// first tile in reversed order that holds it.
		Set<Overlay> shiftedOverlays = Collections.newSetFromMap(new IdentityHashMap<Overlay, Boolean>());

		for (Tile t: tiles) {
			if (t.bounds == null)
				continue;

			int w = t.bounds.right - t.bounds.left; // capture width of this tile

			for (Overlay ovl: t.overlays) {
				if (!shiftedOverlays.add(ovl))
					continue;
				// The two offsets together shift x by deltaX minus the tile's old left and leave y
				// unchanged; e.g. tile B moving from left 1024 to 0 takes an overlay at left 1100
				// to 76.
				ovl.bounds.offset(-t.bounds.left, -t.bounds.top); // normalize to 0,0 origin, then offset to tile's origin
				ovl.bounds.offset(deltaX, t.bounds.top);
			}

			// The tile's Rect changes only after its overlays moved, because their shift reads the
			// old left.
			t.bounds.set(deltaX, t.bounds.top, deltaX + w, t.bounds.bottom);

			deltaX += w;
		}
	}

    /**
     * Maps a rendition type to the matching Asset subclass; a null rendition gives null and any
     * other type throws. For PDF the page index comes from the URI fragment.
     */
    private Asset createAssetFromAssetRendition(AssetRendition rendition) throws ArticleReaderException {
    	Asset rc = null;

    	if (rendition != null) {
			switch (rendition.type) {
				case PDF:
					rc = new PdfAsset(rendition.uri, rendition.source, getPageIndexFromFragment(rendition.uri), rendition.size);
					break;
				case RASTER:
					rc = new RasterAsset(rendition.uri, rendition.source, rendition.size);
					break;
				case HTML:
					rc = new HtmlAsset(rendition.uri, rendition.source, rendition.size);
					break;
				default:
					throw new ArticleReaderException("Internal error: unexpected asset rendition type");
			}
		}

    	return rc;
    }

    /**
     * Example: a URI ending in #3 gives 3, no fragment gives 1. A fragment that is not a base-10
     * integer throws NumberFormatException, which readArticleFolioXml wraps in
     * ArticleReaderException.
     */
    private int getPageIndexFromFragment(Uri uri) {
    	// returns page number in the PDF or 1 if there is no fragment
    	int rc = 1;

    	String tmp = uri.getFragment();

    	if (tmp != null) {
			rc = Integer.parseInt(tmp, 10);
		}

    	return rc;
    }

    /**
     * Collects asset ids used as button skins so convertSlideshowToMSO can keep those assets from
     * becoming states; null and empty ids are skipped.
     */
    private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> skinIds) {
    	for (SlideshowOverlay.Button b: buttons) {
			if (b.defaultId != null && !b.defaultId.isEmpty()) skinIds.add(b.defaultId);
			if (b.selectedId != null && !b.selectedId.isEmpty()) skinIds.add(b.selectedId);
		}
    }

	/**
	 * Produces ids such as S1, S2 from the 1-based index.
	 */
	private String synthesizeStateId(int index) {
		return "S" + index;
	}

	/**
	 * Shared by auto-start and tap bindings; loop count, order and stop behavior copy the
	 * slideshow, and the delay goes through secondsToMs.
	 */
	private OverlayAction createPlayAction(SlideshowOverlay slideshow) {
		PlaySlideshowOverlayAction rc = new PlaySlideshowOverlayAction();
		rc.loopCount = slideshow.loopCount;
		rc.delayInMs = secondsToMs(slideshow.autoTransitionDuration);
		rc.reverseDirection = slideshow.reverseImageOrder;
		rc.stopAtEnd = slideshow.autoPlayStopAtLast;
		rc.toggle = true; // whenever we synthesize an action for convert to MSO, treat as toggle
		return rc;
	}

	/**
	 * With autoStart, entering view plays the slideshow, preceded by a sleep when autoStartDelay
	 * is positive. With tapEnabled, a click toggles playback and a double click resets. When both
	 * are set, the click binding reuses the same action object as the auto-play binding.
	 */
	private void setUpMSOBindingsAndEvents(MultiStateOverlay target, SlideshowOverlay sourceSlideshow) {
		// setup binding for ENTER_VIEW event
		OverlayAction autoPlayAction = null;

		if (sourceSlideshow.autoStart) {
			OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);

			autoPlayAction = createPlayAction(sourceSlideshow);

			// Example: autoStartDelay 1.5 gives a SEQUENCE group of a 1500 ms sleep followed by
			// the play action.
			if (sourceSlideshow.autoStartDelay > 0) {
				// needs to sleep for some period of time before the action
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);

				SleepOverlayAction sleepAction = new SleepOverlayAction();
				sleepAction.timeInMs = secondsToMs(sourceSlideshow.autoStartDelay);

				group.actions = new ArrayList<>();
				group.actions.add(sleepAction);
				group.actions.add(autoPlayAction);

				binding.action = group;
			} else {
				binding.action = autoPlayAction;
			}

			target.bindings.add(binding);
		}

		if (sourceSlideshow.tapEnabled) {
			// tap toggles playback, double tap resets
			OnEventOverlayBinding bindClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			bindClick.action = (autoPlayAction != null) ? autoPlayAction : createPlayAction(sourceSlideshow);
			target.bindings.add(bindClick);

			OnEventOverlayBinding bindDblClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
			bindDblClick.action = new ResetOverlayAction();
			target.bindings.add(bindDblClick);
		}
	}

	/**
	 * Moves child bounds, relative to the container's top-left, into the container's own
	 * coordinate space. Example: container at (100,200) and child (10,20,60,80) give
	 * (110,220,160,280).
	 */
	private Rect boundsInStackCoords(Rect containingOverlayBounds, Rect containedChildBounds) {
		return new Rect(containingOverlayBounds.left + containedChildBounds.left,
				containingOverlayBounds.top + containedChildBounds.top,
				containingOverlayBounds.left + containedChildBounds.right,
				containingOverlayBounds.top + containedChildBounds.bottom);
	}

	/**
	 * Replaces a slideshow with one MSO followed by zero or more buttons, appended to dstOvls in
	 * that order. Each slideshow asset that is not a button skin becomes a state holding one
	 * ImageOverlay that fills the MSO. The MSO gets bounds only when the slideshow has a layout;
	 * without them replaceOverlayWithConvertedEquivalent leaves it out of the article.
	 */
	private void convertSlideshowToMSO(SlideshowOverlay srcSlideshow, List<Overlay> dstOvls) throws ArticleReaderException {
		MultiStateOverlay dstMso = new MultiStateOverlay(srcSlideshow.id);

		// Both flags are inverted: a slideshow not selected by default stays hidden until
		// triggered, and one that does not stop at swipe ends cycles around.
		dstMso.hiddenUntilTriggered = !srcSlideshow.defaultSelected; // invert
		dstMso.circularViewEnabled = !srcSlideshow.swipeStop; // invert
		dstMso.swipeBehavior = srcSlideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;

		// The cross-fade delay becomes the state transition time, e.g. 0.5 s gives 500 ms; without
		// cross-fade, state changes are instant. The same value is later given to state-selecting
		// buttons.
		if (srcSlideshow.crossFadeImages)
			dstMso.stateTransitionDuration = secondsToMs(srcSlideshow.crossFadeImageDelay);
		else
			dstMso.stateTransitionDuration = 0;

		setUpMSOBindingsAndEvents(dstMso, srcSlideshow);

		dstOvls.add(dstMso);

		// Filled from the layout's buttons; assets in this set are left out of the states below.
		Set<String> buttonSkinIds = new HashSet<String>();

		if (srcSlideshow.layout != null) {
			dstMso.bounds = boundsInStackCoords(srcSlideshow.bounds, srcSlideshow.layout.displayBounds); // assuming bounds of MSO and underlying slideshow are identical

			if (srcSlideshow.layout.buttons != null)
				determineButtonSkinIds(srcSlideshow.layout.buttons, buttonSkinIds);
		}

		Map<String, String> assetIdToStateIdMap = new HashMap<String, String>();

		// Only non-skin assets consume an index, so state numbering has no gaps.
		int stateIndex = 1; // states are 1-based

		if (srcSlideshow.assets != null) {
			for (String id: srcSlideshow.assets.keySet()) {
				if (!buttonSkinIds.contains(id)) {
					// add a state. the state contains an ImageOverlay
					String stateId = synthesizeStateId(stateIndex++);

					assetIdToStateIdMap.put(id, stateId);

					MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, dstMso);
					dstMso.states.put(stateId, state);

					ImageOverlay image = new ImageOverlay(stateId);
					// Without a layout the MSO has no bounds, so the image gets none either.
					if (dstMso.bounds != null)
						image.bounds = new Rect(0, 0, dstMso.bounds.width(), dstMso.bounds.height()); // use bounds of the parent MSO
					image.asset = srcSlideshow.assets.get(id);

					if (image.asset == null)
						throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");

					state.children.add(image);

					// Without reverseImageOrder the first state created stays the default; with it
					// each new state overwrites the default, leaving the last one created.
					if (dstMso.defaultState == null || srcSlideshow.reverseImageOrder) // if reverse display order, make the LAST image the 'default' state
						dstMso.defaultState = state;
				}
			}
		}

		// Add the slideshow's buttons as separate overlays
		if (srcSlideshow.layout != null && srcSlideshow.layout.buttons != null)
			createSlideshowButtons(srcSlideshow, assetIdToStateIdMap, dstMso.id, dstMso.stateTransitionDuration, dstOvls);
	}

	/**
	 * Returns a new list in the same order where each ContainerOverlay is replaced by its
	 * recursively converted form and any other overlay is kept as the same object; the input list
	 * is not changed.
	 */
	private List<Overlay> convertObsoleteOverlays(ContainerOverlay parentContainer, List<Overlay> list) {
		List<Overlay> rc = new ArrayList<Overlay>(list.size());

		for (Overlay o: list) {
			if (o instanceof ContainerOverlay) {
				rc.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay)o));
			} else {
				rc.add(o);
			}
		}

		return rc;
	}

	/**
	 * Children are converted first, so nested containers are already MSOs, frames or images when
	 * this level uses them. A container with overlayStates becomes an MSO; otherwise it becomes a
	 * scrollable frame or a single image, or is returned unchanged.
	 */
	private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container) {
		// convert any child containers found in the list of children to MSO or ScrollableFrame first.
		List<Overlay> directChildren = convertObsoleteOverlays(container, container.children);

		if (container.overlayStates != null && !container.overlayStates.isEmpty()) {
			// create mso from container
			MultiStateOverlay mso = new MultiStateOverlay(container.id);
			mso.bindings.addAll(container.bindings);
			mso.circularViewEnabled = container.circularViewEnabled;
			mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
			mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
			mso.bounds = container.bounds;
			mso.stateTransitionDuration = container.stateTransitionDuration;

			// perform translation for events
			for (OverlayEvent ovlEvent: container.overlayEvents) {
				// Only change-state swipe events set the swipe behavior; if several match, the
				// last one processed wins.
				if (ovlEvent.handler == OverlayEvent.Handler.CHANGE_STATE && ovlEvent.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
					if (ovlEvent.reverseDirection)
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
					else
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
				} else if (ovlEvent.handler == OverlayEvent.Handler.CHANGE_STATE && ovlEvent.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					if (ovlEvent.reverseDirection)
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
					else
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
				}
			}

			// convert overlay list to overlay dictionary
			Map<String, Overlay> ovlDict = new HashMap<String, Overlay>();

			// Children are looked up by id: if two share an id the later one wins, and ids listed
			// by a state that match no child are ignored.
			for (Overlay o: directChildren)
				ovlDict.put(o.id, o);

			// instantiate states and fill with overlays referenced by ID
			for (String stateName: container.overlayStates.keySet()) {
				MultiStateOverlay.State state = new MultiStateOverlay.State(stateName, mso);

				for (String id: container.overlayStates.get(stateName)) {
					Overlay o = ovlDict.get(id);

					if (o != null)
						state.children.add(o);
				}

				mso.states.put(state.id, state);
			}

			if (mso.states.size() == 0)
				throw new IllegalStateException();

			// resolve default state: if it doesn't match any state, use the first state added.
			mso.defaultState = mso.states.get(container.defaultState);

			// When the container's default names no state, whichever state the states map yields
			// first becomes the default.
			if (mso.defaultState == null)
				for (String stateName: mso.states.keySet()) {
					mso.defaultState = mso.states.get(stateName);
					break;
				}

			return mso;
		} else {
			// create a scrollable frame if there are events on it (scroll up/down/left/right) or if
			// it lacks an image representation. otherwise, accept the image representation.
			boolean hasVerticalScroll = false;
			boolean hasHorizontalScroll = false;

			// Only SCROLL-handled swipes enable scrolling; other events leave both flags false.
			if (container.overlayEvents != null && !container.overlayEvents.isEmpty())
				for (OverlayEvent e: container.overlayEvents) {
					if (e.handler == OverlayEvent.Handler.SCROLL && e.type == OverlayEvent.Type.HORIZONTAL_SWIPE)
						hasHorizontalScroll = true;
					else if (e.handler == OverlayEvent.Handler.SCROLL && e.type == OverlayEvent.Type.VERTICAL_SWIPE)
						hasVerticalScroll = true;
				}

			// a non-scrolling container without children is kept as it is
			if (!hasVerticalScroll && !hasHorizontalScroll && directChildren.isEmpty())
				return container;

			// A frame is built whenever scrolling is enabled or the children are anything other
			// than exactly one image; e.g. two images with no scroll events become a non-scrolling
			// frame, which optimizeScrollableFrameOverlay may later flatten if it sits inside a
			// state.
			if (hasVerticalScroll || hasHorizontalScroll || directChildren.size() != 1 || !(directChildren.get(0) instanceof ImageOverlay)) {
				ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(container.id);

				sfo.allowHorizontalScroll = hasHorizontalScroll;
				sfo.allowVerticalScroll = hasVerticalScroll;

				sfo.bindings.addAll(container.bindings);
				sfo.contentDescriptionForAutomation = container.contentDescriptionForAutomation;

				sfo.bounds = container.bounds;

				sfo.showScrollIndicators = container.showScrollIndicators;

				sfo.children.addAll(directChildren);

				return sfo;
			} else {
				// emit the single ImageOverlay that was in the container
				ImageOverlay rc = new ImageOverlay(container.id);

				// The lone image is re-emitted under the container's id, with its bounds moved
				// from container-relative into the container's parent space.
				ImageOverlay src = (ImageOverlay) directChildren.get(0);

				rc.backgroundColor = src.backgroundColor;
				rc.contentDescriptionForAutomation = src.contentDescriptionForAutomation;
				rc.horizontalJustification = src.horizontalJustification;
				rc.asset = src.asset;
				rc.bounds = src.bounds;
				// rc.bounds is the same Rect object as src.bounds, so this offset also changes the
				// child's bounds.
				rc.bounds.offset(container.bounds.left, container.bounds.top); // apply offset from container
				rc.thumbnail = src.thumbnail;
				rc.scalingBehavior = src.scalingBehavior;
				rc.verticalJustification = src.verticalJustification;

				return rc;
			}
		}
	}

	/**
	 * Emits one ButtonOverlay per layout button, in layout order. nextSlide and previousSlide
	 * buttons step the MSO; any other target is an asset id mapped to a state, and that button
	 * selects the state on click and shows itself selected while the MSO is in it. Skin ids must
	 * resolve in slideshow.assets or the article fails.
	 */
	private void createSlideshowButtons(SlideshowOverlay slideshow, Map<String, String> assetIdToStateIdMap, String targetMsoId, int stateDuration, List<Overlay> dstOvls) throws ArticleReaderException {

		StringBuilder buttonIdBuilder = new StringBuilder();
		int buttonCount = 1;

		for (SlideshowOverlay.Button b: slideshow.layout.buttons) {
			// create a button overlay and add to list
			// if it's a state change, add binding for it

			String targetId = b.targetId;

			String stateId = null;

			boolean isNextSlide = false;
			boolean isPrevSlide = false;


			buttonIdBuilder.setLength(0);
			// Numbering starts at 1 per slideshow; e.g. the second button of MSO ss1 targeting the
			// next slide is ss1_Button_2_nextSlide, and a state button ends with its state id.
			buttonIdBuilder.append(targetMsoId).append("_Button_").append(buttonCount++).append("_");

			if (targetId.equals("nextSlide")) {
				isNextSlide = true;
				buttonIdBuilder.append(targetId);
			} else if (targetId.equals("previousSlide")) {
				isPrevSlide = true;
				buttonIdBuilder.append(targetId);
			} else {
				// A target mapped to no state yields null, which StringBuilder appends as the text
				// null and the bindings below use as is.
				stateId = assetIdToStateIdMap.get(targetId);
				buttonIdBuilder.append(stateId);
			}

			ButtonOverlay button = new ButtonOverlay(buttonIdBuilder.toString());
			button.bounds = boundsInStackCoords(slideshow.bounds, b.bounds);

			if (slideshow.assets == null)
				throw new ArticleReaderException("Unexpected null assets list for slideshow");

			if (b.defaultId != null && !b.defaultId.isEmpty()) {
				Asset a = slideshow.assets.get(b.defaultId);

				if (a != null)
					button.normalAsset = a;
				else
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
			}

			if (b.selectedId != null && !b.selectedId.isEmpty()) {
				Asset a = slideshow.assets.get(b.selectedId);

				if (a != null)
					button.downAsset = a;
				else
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
			}

			if (isNextSlide || isPrevSlide) {
				OnEventOverlayBinding bindClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				NextStateOverlayAction action;
				boolean flipDirection = slideshow.reverseImageOrder;

				// With reverseImageOrder the direction flips, so nextSlide steps backward and
				// previousSlide forward.
				action = new NextStateOverlayAction(isNextSlide != flipDirection);
				action.target = targetMsoId;
				action.stopAtEnd = b.stopEnabled;
				bindClick.action = action;

				button.bindings.add(bindClick);
				button.stateTransitionDuration = 0;
			} else {
				// change state on an MSO

				// need a binding to express to the button that its asset should match the current state that was selected
				MatchOverlayBinding bindSelected = new MatchOverlayBinding();
				// Sets the button's selected attribute to true while the target MSO's state equals
				// this button's state.
				bindSelected.target = targetMsoId;
				bindSelected.attributeToMatch = "state";
				bindSelected.valueToMatch = stateId;
				bindSelected.attributeToSet = "selected";
				bindSelected.valueToSetIfMatch = "true";

				button.bindings.add(bindSelected);

				OnEventOverlayBinding bindClick = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);

				ChangeStateOverlayAction action = new ChangeStateOverlayAction();
				action.target = targetMsoId;
				action.state = stateId;

				bindClick.action = action;
				button.bindings.add(bindClick);

				// State buttons carry the slideshow's cross-fade duration; step buttons use 0.
				button.stateTransitionDuration = stateDuration;
			}

			dstOvls.add(button);
		}

	}

	/**
	 * Converts each top-level slideshow or container once and records its result list keyed by the
	 * original object; the list itself is left as is and other overlay types are ignored. The
	 * containsKey check converts a repeated entry only once.
	 */
	private void convertObsoleteOverlaysInList(ContainerOverlay parentContainer, List<Overlay> list, Map<Overlay, List<Overlay>> oldOverlaysToNewOverlays) throws ArticleReaderException {
		// slideshows become MSOs (plus buttons); containers become MSOs, ScrollableFrames or images.

		for (Overlay o: list) {
			if (o instanceof SlideshowOverlay && !oldOverlaysToNewOverlays.containsKey(o)) {
				List<Overlay> conversionResult = new ArrayList<Overlay>();

				SlideshowOverlay srcSlideshow = (SlideshowOverlay) o;

				convertSlideshowToMSO(srcSlideshow, conversionResult);

				oldOverlaysToNewOverlays.put(o, conversionResult);
			} else if (o instanceof ContainerOverlay && !oldOverlaysToNewOverlays.containsKey(o)) {
				List<Overlay> conversionResult = new ArrayList<Overlay>();
				conversionResult.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay) o));
				oldOverlaysToNewOverlays.put(o, conversionResult);
			}
		}
	}

	/**
	 * Swaps the first occurrence of match for the replacements at the same position, keeping their
	 * order. Replacements without bounds are skipped, an empty list simply deletes match, and an
	 * absent match changes nothing. Example: [A, S, B] with S mapped to [mso, btn1] gives [A, mso,
	 * btn1, B].
	 */
	private void replaceOverlayWithConvertedEquivalent(List<Overlay> list, Overlay match, List<Overlay> replacements) {
		int index = list.indexOf(match);

		if (index >= 0) {
			list.remove(index);

			if (!replacements.isEmpty()) {
				int on = 0;

				// on counts only inserted items, so skipped replacements leave no gap.
				for (Overlay ovlReplacement: replacements) {
					// don't add it if it doesn't have bounds
					if (ovlReplacement.bounds != null)
						list.add(index + (on++), ovlReplacement);
				}
			}
			// else: implicit: this represents a deleted object.
		}
	}

	/**
	 * Converts, splices results back into descriptor.overlays, then precomputes scrollable-frame
	 * data; that last step runs only when at least one conversion happened.
	 */
	private void convertObsoleteOverlaysInArticle(ArticleDescriptor descriptor) throws ArticleReaderException {
		// convert slideshows to MSOs and top-level containers to MSOs if they have overlayStates or ScrollableFrames otherwise.

		Map<Overlay, List<Overlay>> mapOldOverlaysToNewOverlays = new HashMap<Overlay, List<Overlay>>(); // uses a List since a single overlay, like a slideshow, can be converted into MULTIPLE overlays.

		if (descriptor.overlays != null)
			convertObsoleteOverlaysInList(null, descriptor.overlays, mapOldOverlaysToNewOverlays);

		// if any conversion took place, replace corresponding object references in main list of overlays
		if (!mapOldOverlaysToNewOverlays.isEmpty()) {
			// Each replacement searches the list afresh, so earlier splices do not disturb later
			// lookups.
			for (Map.Entry<Overlay, List<Overlay>> e: mapOldOverlaysToNewOverlays.entrySet()) {
				Overlay ovlOld = e.getKey();
				List<Overlay> ovlNewList = e.getValue();

				if (descriptor.overlays != null)
					replaceOverlayWithConvertedEquivalent(descriptor.overlays, ovlOld, ovlNewList);
			}

			if (descriptor.overlays != null)
				optimizeOverlays(null, descriptor.overlays);
		}
	}

	/**
	 * Children are optimized first; then a frame inside an MSO state that cannot scroll and has
	 * children is replaced in that state by its children. Its scroll extent and chunk grid are
	 * still computed on the frame object.
	 */
	private void optimizeScrollableFrameOverlay(MultiStateOverlay.State parentState, ScrollableFrameOverlay sfo) {
		// optimize child overlays
		optimizeOverlays(null, sfo.children);

		// a non-scrolling frame inside a state is replaced by its children
		if (parentState != null && !sfo.allowHorizontalScroll && !sfo.allowVerticalScroll
				&& !sfo.children.isEmpty())
		{
			replaceOverlayWithConvertedEquivalent(parentState.children, sfo, sfo.children);
		}

		// calculate some stuff at parse time that the renderer would otherwise have to compute on demand
		sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
		// Must follow scrollableBounds, which it reads; with null frame bounds both results are
		// null.
		sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
	}

	/**
	 * Starts from the frame's own size at 0,0 and widens only along allowed scroll axes to cover
	 * all children, whose bounds are compared in frame-relative terms. Example: a 300x200 frame
	 * scrolling horizontally with a child whose right is 850 gives (0,0,850,200).
	 */
	private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect sfoBounds, List<Overlay> sfoChildren) {
		if (sfoBounds == null)
			return null;

		int x0 = 0;
		int x1 = sfoBounds.width();
		int y0 = 0;
		int y1 = sfoBounds.height();

		if (sfo.allowHorizontalScroll) {
			for (Overlay o: sfoChildren) {
				if (o.bounds.right > x1) x1 = o.bounds.right;
				if (o.bounds.left < x0) x0 = o.bounds.left;
			}
		}

		if (sfo.allowVerticalScroll) {
			for (Overlay o: sfoChildren) {
				if (o.bounds.bottom > y1) y1 = o.bounds.bottom;
				if (o.bounds.top < y0) y0 = o.bounds.top;
			}
		}

		return new Rect(x0, y0, x1, y1); // note: Android Rect constructor takes: left, top, right, bottom.
	}

	/**
	 * Splits the scrollable area into frame-sized chunks indexed [x][y], each listing the children
	 * that touch it, so only overlays near a given viewport position need checking. Example: a
	 * 300x200 frame over (0,0,850,200) gives ceil(850/300)=3 by 1 chunks, starting at x 0, 300 and
	 * 600.
	 */
	private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect sfoBounds, Rect scrollableBounds, List<Overlay> sfoChildren) {
		if (sfoBounds == null || sfoChildren == null)
			return null;

		int chunkW = sfoBounds.width();
		int chunkH = sfoBounds.height();

		int numChunks_X = (int) Math.ceil(((double) scrollableBounds.width()) / chunkW);
		int numChunks_Y = (int) Math.ceil(((double) scrollableBounds.height()) / chunkH);

		Overlay[][][] rc = new Overlay[numChunks_X][][];

		for (int iX = 0; iX < rc.length; ++iX) {
			rc[iX] = new Overlay[numChunks_Y][];

			for (int iY = 0; iY < rc[iX].length; ++iY) {
				int left = (iX * chunkW) + scrollableBounds.left;
				int top = (iY * chunkH) + scrollableBounds.top;
				Rect chunkBounds = new Rect(left, top, left + chunkW, top + chunkH);

				List<Overlay> tmp = new ArrayList<Overlay>();

				for (int on = 0; on < sfoChildren.size(); ++on) {
					Overlay o = sfoChildren.get(on);
					// A child overlapping several chunks appears in each of them; one that only
					// touches a chunk edge is not listed there.
					if (Rect.intersects(chunkBounds, o.bounds) || chunkBounds.contains(o.bounds))
						tmp.add(o);
				}

				rc[iX][iY] = tmp.toArray(new Overlay[tmp.size()]);
			}
		}

		return rc;
	}

	/**
	 * Optimizes each scrollable frame in the list and recurses into every state of each MSO with
	 * that state as parent, so only frames sitting directly in a state can be flattened.
	 */
	private void optimizeOverlays(MultiStateOverlay.State parentState, List<Overlay> overlayList) {
		// optimize any ScrollableFrames, recursing into MSO states.

		// iterate over a copy since the list can get changed while optimizing
		Object[] children = overlayList.toArray();

		for (Object e: children) {
			if (e instanceof ScrollableFrameOverlay) {
				optimizeScrollableFrameOverlay(parentState, (ScrollableFrameOverlay) e);
			} else if (e instanceof MultiStateOverlay) {
				MultiStateOverlay mso = (MultiStateOverlay) e;

				for (String name: mso.states.keySet()) {
					MultiStateOverlay.State s = mso.states.get(name);
					optimizeOverlays(s, s.children);
				}
			}
		}
	}

	/**
	 * Returns the descriptor unchanged.
	 */
	private ArticleDescriptor postProcessArticle(ArticleDescriptor rc) {
		return rc;
	}

	/**
	 * Utility method for converting seconds to milliseconds.
	 * @param time
	 */
	private int secondsToMs(float time) {
		// Truncates toward zero: 1.5 gives 1500 and 0.0005 gives 0.
		return (int) (1000 * time);
	}
}
