/*
 * Turns an article's XML streams into an ArticleDescriptor ready for layout. readArticleXml parses
 * article.xml, optionally merges overlays.xml into that model, and then post-processes it.
 * Post-processing rewrites obsolete slideshow and container overlays into multi-state overlays,
 * scrollable frames or single images, and for horizontal articles moves overlay bounds from
 * first-page vertical coordinates into the horizontal strip. The descriptor's fields are then
 * copied into the target, and each asset becomes a Tile placed by the layout policy, with
 * fit-to-screen scaling of pages and their overlays and optional right-binding reversal. Overlays
 * are changed in place and can be shared by several tiles, and both input streams are closed
 * whatever the outcome.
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
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance is injected; the class holds no fields, so calls share no state through it.
 */
@Singleton
public class ArticleXmlReader {

	@Inject
	public ArticleXmlReader() {

	}

	/**
	 * Runs parse, post-process and conversion in one pass. Any failure is logged with the root URI
	 * and surfaces as ArticleReaderException, with other exceptions wrapped. Both streams are
	 * closed in finally, even on failure, so callers must not reuse them. A null targetArticle
	 * makes the conversion create a fresh descriptor.
	 */
	public ArticleDescriptor readArticleXml(Article article, InputStream articleXmlStream, InputStream overlaysXmlStream,
			Uri rootUri, ArticleDescriptor targetArticle, boolean isRightBinding)
			throws ArticleReaderException {
		try {
			// article.xml must be parsed first: it supplies the dimensions, assets and layout
			// policy that every later step reads.
			ArticleDescriptor parsedArticle = ArticleXmlSaxParser.parseArticleXmlToInternalModel(articleXmlStream, rootUri, null);

			if (overlaysXmlStream != null) {
				// overlays.xml is resolved against the model parsed from article.xml
				parsedArticle = OverlaysXmlSaxParser.parseOverlaysXmlToInternalModel(overlaysXmlStream, rootUri, parsedArticle);
			}

			// Post-processing changes parsedArticle in place and its return value is ignored, so
			// it must run before the conversion copies fields and builds tiles from it.
			postProcessArticleDescriptor(article, parsedArticle);
			// Tiles are built from the already-converted overlays, so the conversion sees the
			// final overlay set.
			return convertContentStackToArticle(article, parsedArticle, targetArticle, isRightBinding);

		} catch (ArticleReaderException are) {
			// Reader exceptions are logged and rethrown unchanged so callers keep the original
			// message and cause.
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, are, "Failed to read article folio! Root URI: %s",
				((rootUri == null) ? "<unknown>" : rootUri));
			throw are;
		} catch (Exception e) {
			// Any other failure is wrapped, e.g. a parse error, a NumberFormatException from a PDF
			// fragment, or an IllegalArgumentException from the coordinate conversion.
			DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article folio! Root URI: %s",
				((rootUri == null) ? "<unknown>" : rootUri));
			throw new ArticleReaderException(e);
		} finally {
			// Close errors are swallowed so they cannot hide the parse result or the exception
			// already in flight.
			if (articleXmlStream != null) {
				try {
					articleXmlStream.close();
				} catch (Exception e) {
					//ignore
				}
			}
			if (overlaysXmlStream != null) {
				try {
					overlaysXmlStream.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
	}

	/**
	 * Overload for a local folder: the directory becomes a file URI and no target descriptor is
	 * passed, so a new one is returned.
	 */
	public ArticleDescriptor readArticleXml(Article article, InputStream articleXmlStream, InputStream overlaysXmlStream,
			File articleRootDirectory, boolean isRightBinding)
			throws ArticleReaderException {
		Uri root = Uri.fromFile(articleRootDirectory);
		return readArticleXml(article, articleXmlStream, overlaysXmlStream, root, null, isRightBinding);
	}

	/**
	 * Order matters: obsolete overlays are converted first, so the horizontal coordinate
	 * conversion below also moves the newly created overlays.
	 */
	private ArticleDescriptor postProcessArticleDescriptor(Article article, ArticleDescriptor targetDescriptor)
			throws ArticleReaderException {

		/*
		 * convert obsolete overlays to the current model, e.g. slide shows
		 * are converted to multi state overlays
		 */
		convertObsoleteOverlaysInArticle(targetDescriptor);

		// The policy is reset before the horizontal check, so a non-fit-to-screen article never
		// has its overlay coordinates converted.
		if (!article.isFitToScreen()) {
			// articles that are not fit to screen are always laid out vertically
			targetDescriptor.layoutPolicy = LayoutType.VERTICAL;
		}
		if (targetDescriptor.layoutPolicy == LayoutType.HORIZONTAL) {
			// overlays come with vertical coordinates relative to the first page
			convertVerticalCoordinatesForHorizontalArticle(targetDescriptor);
		}

		return targetDescriptor;
	}

	/**
	 * converts absolute vertical coordinates to horizontal ones on the first
	 * page and adapts bounding rectangle to article layout policy for existing
	 * overlays the vertical coordinate system is expected to be relative to the
	 * first page, i.e. if the first tile is N px tall the coordinate range is
	 * assumed to be [0,N)
	 * 
	 * @param targetDescriptor which is expected to have .dimensions, .layoutPolicy and .overlays
	 */
	private void convertVerticalCoordinatesForHorizontalArticle(ArticleDescriptor targetDescriptor) {
		// Precondition: only horizontal descriptors; the caller already checks this, so the
		// exception marks a programming error.
		if (targetDescriptor.layoutPolicy != LayoutType.HORIZONTAL) {
			throw new IllegalArgumentException("Expected a horizontal ContentStack");
		}

		// Valid dimensions are required because the per-overlay math divides by the page height
		// and multiplies by the page width.
		if ((targetDescriptor.dimensions == null) || !targetDescriptor.dimensions.isValid()) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}
		List<Overlay> overlays = targetDescriptor.overlays;
		// No overlays means nothing to move.
		if (overlays == null) {
			return;
		}

		for (Overlay overlay : overlays) {
			// Each overlay receives a new Rect, so any other holder of the old bounds object keeps
			// the vertical coordinates.
			overlay.bounds = getHorizontalOverlayBoundsFromVertical(overlay.bounds, targetDescriptor.dimensions);
		}
	}

	/**
	 * convert vertical overlay bounds to horizontal bounds.
	 * coordinates are expected to be relative to the first page.
	 * 
	 * @param orgBounds	bounds in vertical style
	 * @param size size of a single page
	 * @return bounds in horizontal style
	 */
	private Rect getHorizontalOverlayBoundsFromVertical(Rect orgBounds, Dimension size) {
		// Width and height are kept; only the origin moves from a stacked page onto the matching
		// horizontal page.
		int w = orgBounds.width();
		int h = orgBounds.height();
		// The page index comes from the vertical centre, so an overlay straddling a page edge goes
		// to the page holding most of it. Example: page 768x1024, bounds (10,1100,110,1200):
		// centre 1150 / 1024 = 1, top 1100-1024 = 76, left 10+768 = 778, giving (778,76,878,176).
		int offsetY = ((orgBounds.top + orgBounds.bottom) / 2) / size.height;
		int newTop = orgBounds.top - (size.height * offsetY);
		int newLeft = orgBounds.left + (offsetY * size.width);

		return new Rect(newLeft, newTop, newLeft + w, newTop + h);
	}

	/**
	 * convert a parsed content stack to a simplified article consisting of a
	 * model that is optimized for layouting and basic checks for validity
	 * 
	 * If a non-null target is given then the model will be stored there.
	 * However, all critical data like target dimensions must be present in the
	 * source or else an exception will be thrown
	 * 
	 * @param article The container Article that created this parse procedure.
	 * @param source 	A valid model representation of a content stack
	 * @param target 	Either null or a partially populated model which will be completed;
	 * 					any non-transient members will be replaced
	 */
	private ArticleDescriptor convertContentStackToArticle(Article article, ArticleDescriptor source,
		ArticleDescriptor target, boolean isRightBinding)
			throws ArticleReaderException {

		// With a given target only the fields assigned below are overwritten; everything else in
		// it stays as it was.
		if (target == null) {
			target = new ArticleDescriptor();
		}

		// Dimensions are checked here because buildTileList compares every page size with them.
		Dimension destDimensions = source.dimensions;
		if (destDimensions == null) {
			throw new ArticleReaderException("Missing targetDimensions");
		}

		target.dimensions = destDimensions;
		target.selfHref = source.selfHref;
		target.entityId = source.entityId;
		target.formatVersion = source.formatVersion;
		target.isSmoothscrolling = source.isSmoothscrolling;
		target.layoutPolicy = source.layoutPolicy;
		target.title = source.title;
		target.author = source.author;
		// target.tiles becomes null when the source has no assets.
		target.tiles = buildTileList(article, source, isRightBinding);

		return target;
	}

	/**
	 * Builds one Tile per asset in order. Two kinds of cursor advance per page: x and y in source
	 * page coordinates, where overlays live, and destX/destY or destLeft/destTop in the laid-out
	 * coordinates used for tile bounds. Fit-to-screen articles also attach every overlay that
	 * reaches into a page to that tile and rescale fully contained overlays into screen
	 * coordinates.
	 */
	private List<Tile> buildTileList(Article article, ArticleDescriptor source, boolean isRightBinding) throws ArticleReaderException {

		LayoutType layoutPolicy = source.layoutPolicy;
		List<ContentStackAsset> targetAssets = source.assets;
		List<Overlay> targetOverlays = source.overlays;
		Dimension targetDimensions = source.dimensions;
		boolean isSmoothScrolling = source.isSmoothscrolling;
		List<Tile> targetTiles = null;

		if (targetAssets != null) {
			targetTiles = new ArrayList<Tile>();
			/*
			 * note: the overlays in source are _only_ in the source coordinate system.
			 * we need to create a map of tiles -> overlays in the identity coordinate
			 * system to allow for scaled content rendering (e.g. fill screen)
			 */
			Set<Overlay> previousPageScaledOverlays = new HashSet<Overlay>();
			// x and y track the page origin in source coordinates; destX and destY track it in
			// screen slots of one target size each; destLeft and destTop sum the actual scaled
			// tile sizes for non-fit-to-screen articles.
			int x = 0;
			int y = 0;
			int destTop = 0;
			int destLeft = 0;
			int destY = 0;
			int destX = 0;
			for (int i = 0, max = targetAssets.size(); i < max; i++) {
				ContentStackAsset model = targetAssets.get(i);

				// model.content must be present, since its size is read below; scrubber and
				// thumbnail are optional and stay null when absent.
				Asset content = createAssetFromAssetRendition(model.content);
				Asset scrubber = null;
				if (model.scrubber != null) {
					scrubber = createAssetFromAssetRendition(model.scrubber);
				}
				Asset thumbnail = null;
				if (model.thumbnail != null) {
					thumbnail = createAssetFromAssetRendition(model.thumbnail);
				}

				// A page without a size gets no bounds and does not advance the cursors, so the
				// next page starts at the same origin.
				Dimension pageDimensions = model.content.size;
				Rect bounds = null;
				Rect contentBounds = null;
				Tile target = null;
				// Fit-to-screen: each page is scaled to fit inside the target size, keeping its
				// aspect ratio, and centred unless smooth scrolling is on.
				if (article.isFitToScreen()) {
					Rect scaledContentBounds = null;
					float scaleFactor = 1;
					if (pageDimensions != null) {
						// Page rectangle in source coordinates, used below to find the overlays on
						// this page.
						contentBounds = new Rect(x, y, x + pageDimensions.width, y + pageDimensions.height);

						if (pageDimensions.width == targetDimensions.width
								&& pageDimensions.height == targetDimensions.height) {
							// 1:1 mapping
							scaledContentBounds = new Rect(destX, destY, destX + pageDimensions.width,
									destY + pageDimensions.height);
							scaleFactor = 1;
						} else {
							// need to determine the resampling factor
							float wScale = targetDimensions.width / (float) pageDimensions.width; // = targetScaleFactor
							// Example: target 768x1024, page 1024x768: wScale 0.75, scaledHeight
							// 576, hScale 1.333. hScale is larger, so the width fits, and without
							// smooth scrolling offset (1024-576)/2 = 224 centres the first page at
							// (0,224,768,800).
							int scaledHeight = Math.round(wScale * (float) pageDimensions.height);
							float hScale = targetDimensions.height / (float) pageDimensions.height;
							int offset = 0;
							// The smaller factor wins, so the whole page fits inside the target.
							if (hScale > wScale) {
								// scale w to fit screen
								scaleFactor = wScale;
								// Smooth-scrolling pages are not centred; they start at the top or
								// left of their slot.
								if (!isSmoothScrolling) {
									offset = (targetDimensions.height - scaledHeight) / 2;
								}
								scaledContentBounds = new Rect(destX, destY + offset, destX + targetDimensions.width,
										destY + offset + scaledHeight);
							} else {
								// scale h to fit screen
								scaleFactor = hScale;
								// Example: target 768x1024, page 600x1024: hScale 1, wScale 1.28,
								// so the height fits, scaledWidth is 600 and offset (768-600)/2 =
								// 84 centres it horizontally.
								int scaledWidth = Math.round((float) pageDimensions.width * hScale);
								if (!isSmoothScrolling) {
									offset = (targetDimensions.width - scaledWidth) / 2;
								}
								scaledContentBounds = new Rect(destX + offset, destY, destX + offset + scaledWidth,
										destY + targetDimensions.height);
							}
						}

						// The source cursor moves by the page size and the screen cursor by a full
						// target size, so each page takes exactly one screen slot.
						if (layoutPolicy == LayoutType.HORIZONTAL) {
							x += pageDimensions.width;
							destX += targetDimensions.width;
						} else {
							y += pageDimensions.height;
							destY += targetDimensions.height;
						}
					}

					// Fit-to-screen tiles use the scaled bounds, which stay null for a page
					// without a size.
					target = new Tile(
							i,
							content,
							pageDimensions,
							scaledContentBounds,
							thumbnail,
							scrubber);

					// find all overlays in this page and adjust the position for the scale factor
					if ((pageDimensions != null) && targetOverlays != null) {
						// Every overlay is tested against every page, so an overlay reaching into
						// several pages is attached to each of them.
						for (Overlay overlay : targetOverlays) {

							Rect overlayBounds = overlay.bounds;
							// Rect.intersects needs positive overlap, so an overlay that only
							// touches a page edge is not attached to that page.
							if (overlayBounds != null && Rect.intersects(overlayBounds, contentBounds)) {
								/*
								 * only overlays fully contained in this page are moved, and each
								 * overlay is moved at most once
								 */
								if (contentBounds.contains(overlay.bounds)
										&& !previousPageScaledOverlays.contains(overlay) && (scaleFactor != 1 || scaledContentBounds.top != contentBounds.top)) {
									// The overlay keeps its offset from the page origin,
									// multiplied by scaleFactor and added to the scaled page
									// origin; the move is skipped when scale is 1 and the top is
									// unchanged. Example: scale 0.75, scaled top 224, page top 0,
									// overlay top 100 and height 40 give top 224+75 = 299 and
									// bottom 299+30 = 329.
									int left = Math.round(scaledContentBounds.left + scaleFactor
											* (overlay.bounds.left - contentBounds.left));
									int right = Math.round(left + scaleFactor * overlay.bounds.width());
									int top = Math.round(scaledContentBounds.top + scaleFactor
											* (overlay.bounds.top - contentBounds.top));
									int bottom = Math.round(top + scaleFactor * overlay.bounds.height());
									DpsLog.v(DpsLogCategory.PARSING,
											"Found overlay in fitToScreen article that needs to be moved. overlay=%s,"
													+ " fillScreenScale=%f, fillScreenBounds.top=%d, originalBounds.top=%d."
													+ " Moving from %s to left=%d, top=%d, right=%d, bottom=%d",
											overlay.id, scaleFactor, scaledContentBounds.top, contentBounds.top,
											overlay.bounds, left, top, right, bottom);
									// Bounds are changed in place, and the moved bounds could fall
									// inside a later page's source rectangle, so the overlay is
									// recorded to keep it from being scaled again.
									overlay.bounds.set(left, top, right, bottom);
									previousPageScaledOverlays.add(overlay);
								}
								// Tile and overlay are linked both ways, including overlays that
								// were not moved.
								target.overlays.add(overlay);
								overlay.tiles.add(target);
							}
						}
					}

				} else {
					// Non-fit-to-screen pages are scaled only to the target width, so their height
					// varies.
					if (pageDimensions != null) {
						if (pageDimensions.width == targetDimensions.width
								&& pageDimensions.height == targetDimensions.height) {
							bounds = new Rect(destLeft, destTop, destLeft + pageDimensions.width, destTop
									+ pageDimensions.height);
						} else {
							// need to determine the resampling factor
							float scaleFactor = targetDimensions.width / (float) pageDimensions.width;
							// Example: target 768x1024, page 1536x4000: scale 0.5 and scaledHeight
							// 2000, so the tile is 768x2000.
							int scaledHeight = Math.round(scaleFactor * (float) pageDimensions.height);
							bounds = new Rect(destLeft, destTop, destLeft + targetDimensions.width, destTop
									+ scaledHeight);
						}
						// destLeft and destTop advance by the tile's real scaled size, so tiles of
						// different heights stack without gaps.
						if (layoutPolicy == LayoutType.HORIZONTAL) {
							x += pageDimensions.width;
							destLeft += bounds.width();
							destX += targetDimensions.width;
						} else {
							y += pageDimensions.height;
							destTop += bounds.height();
							destY += targetDimensions.height;
						}
					}
					// Overlays are not attached to tiles in this path.
					target = new Tile(
							i,
							content,
							pageDimensions,
							bounds,
							thumbnail,
							scrubber);
				}

				targetTiles.add(target);
			}

			// Right binding applies only to horizontal layouts and runs once all tiles exist,
			// since it reverses the whole list.
			if (isRightBinding && layoutPolicy == LayoutType.HORIZONTAL) {
				relayoutTilesToRightBinding(targetTiles);
			}
		}
		// Null when the source has no assets; an empty list when it has zero.
		return targetTiles;
	}

	/*
	 * reverses the tile order and switches tile and overlay coordinates to
	 * be right binding
	 */
	private void relayoutTilesToRightBinding(List<Tile> source) {

		// The list is reversed in place and the tiles are repacked left to right from x = 0,
		// keeping each top and bottom. Every tile needs bounds here. Example: two 768-wide tiles
		// at lefts 0 and 768 swap, so the former second tile sits at 0.
		Collections.reverse(source);

		int offsetX = 0;
		for (Tile tile : source) {

			final int tileWidth = tile.bounds.right - tile.bounds.left;

			for (Overlay overlay : tile.overlays) {
				// need to normalize overlay to normalized coordinate space, then offset

				overlay.bounds.offset(-tile.bounds.left, -tile.bounds.top);
				// Overlays move by the same amount as their tile's left edge; the top is
				// subtracted and added back, so vertical positions stay the same.
				overlay.bounds.offset(offsetX, tile.bounds.top);
			}

			tile.bounds.set(offsetX, tile.bounds.top, offsetX + tileWidth, tile.bounds.bottom);
			// Accumulating widths keeps the reversed tiles contiguous even when they differ in
			// width.
			offsetX += tileWidth;
		}
	}

	/**
	 * In the model that we deserialize from XML, the assets are represented as renditions;
	 * this creates the runtime Asset for a rendition.
	 * 
	 * @param rendition
	 * @return the Asset, or null if the rendition was null
	 */
	private Asset createAssetFromAssetRendition(AssetRendition rendition) throws ArticleReaderException {
		// A null rendition yields null; RASTER, HTML and PDF map to their asset classes, and any
		// other type fails the whole read.
		Asset asset = null;
		if (rendition != null) {
			switch (rendition.type) {
				case RASTER:
					asset = new RasterAsset(rendition.uri, rendition.source, rendition.size);
					break;
				case HTML:
					asset = new HtmlAsset(rendition.uri, rendition.source, rendition.size);
					break;
				case PDF:
					// the page index is encoded in the uri fragment
					int pageIndex = getPageIndexFromFragment(rendition.uri);

					// Only PDF assets carry a page index; uri, source and size pass through
					// unchanged.
					asset = new PdfAsset(rendition.uri, rendition.source, pageIndex, rendition.size);
					break;
				default:
					throw new ArticleReaderException("Internal error: unexpected asset rendition type");
			}
		}
		return asset;
	}

	private int getPageIndexFromFragment(Uri uri) {
		// Without a fragment the index is 1; a fragment such as 3 gives 3, and a non-numeric
		// fragment throws NumberFormatException, which readArticleXml wraps.
		int pageIndex = 1;
		String frag = uri.getFragment();
		if (frag != null) {
			pageIndex = Integer.parseInt(frag, 10);
		}
		return pageIndex;
	}

	/**
	 * Collects every non-empty default and selected asset id used by the buttons;
	 * convertSlideshowToMSO skips these assets when creating states, so button images do not
	 * become slides.
	 */
	private void determineButtonSkinIds(List<SlideshowOverlay.Button> buttons, Set<String> skinIds) {
		for (SlideshowOverlay.Button button : buttons) {
			if ((button.defaultId != null) && !button.defaultId.isEmpty()) {
				skinIds.add(button.defaultId);
			}

			if ((button.selectedId != null) && !button.selectedId.isEmpty()) {
				skinIds.add(button.selectedId);
			}
		}
	}

	/**
	 * State ids run S1, S2, ... in the order convertSlideshowToMSO visits the assets.
	 */
	private String synthesizeStateId(int stateIndex) {
		return "S" + stateIndex;
	}

	/**
	 * Turns slideshow playback settings into a play action; durations arrive in seconds and become
	 * milliseconds.
	 */
	private OverlayAction createPlayAction(SlideshowOverlay so) {
		final PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
		action.loopCount = so.loopCount;
		action.delayInMs = secondsToMs(so.autoTransitionDuration);
		action.reverseDirection = so.reverseImageOrder;
		action.stopAtEnd = so.autoPlayStopAtLast;
		action.toggle = true;
		return action;
	}

	/**
	 * Auto-start binds the play action to entering view, wrapped in a sequence after a sleep when
	 * there is a start delay. With tap enabled, a click plays and a double click resets.
	 */
	private void setUpMSOBindingsAndEvents(MultiStateOverlay mso, SlideshowOverlay so) {
		OverlayAction startAction = null;
		if (so.autoStart) {
			final OnEventOverlayBinding autoStartBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			startAction = createPlayAction(so);

			// Example: a delay of 1.5 s gives a SEQUENCE of sleep 1500 ms then play; a delay of 0
			// or less plays at once.
			if (so.autoStartDelay > 0) {
				final OverlayActionGroup seq = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				final SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = secondsToMs(so.autoStartDelay);
				seq.actions = new ArrayList<>();
				seq.actions.add(sleep);
				seq.actions.add(startAction);
				autoStartBinding.action = seq;
			} else {
				autoStartBinding.action = startAction;
			}

			mso.bindings.add(autoStartBinding);
		}
		if (so.tapEnabled) {
			OnEventOverlayBinding tapStart = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// The click reuses the bare play action, not the sleep sequence, so a tap plays
			// immediately even when auto-start waits.
			tapStart.action = (startAction == null) ? createPlayAction(so) : startAction;
			mso.bindings.add(tapStart);

			OnEventOverlayBinding doubleTapStop = new OnEventOverlayBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
			doubleTapStop.action = new ResetOverlayAction();
			mso.bindings.add(doubleTapStop);
		}
	}

	/**
	 * Shifts followedBounds by the top-left corner of followerBounds. Example: follower at
	 * (100,200) and followed (10,20,60,80) give (110,220,160,280).
	 */
	private Rect boundsInStackCoords(Rect followerBounds, Rect followedBounds) {
		return new Rect(followerBounds.left + followedBounds.left,
				followerBounds.top + followedBounds.top,
				followerBounds.left + followedBounds.right,
				followerBounds.top + followedBounds.bottom);
	}

	/**
	 * Replaces one slideshow with a multi-state overlay plus one button overlay per layout button,
	 * all appended to the accumulator with the MSO first. Each non-button asset becomes a state
	 * holding one ImageOverlay that fills the MSO. A missing state or button asset fails the read.
	 */
	private void convertSlideshowToMSO(SlideshowOverlay so,
			List<Overlay> newOverlaysAccumulator) throws ArticleReaderException {

		final MultiStateOverlay mso = new MultiStateOverlay(so.id);
		// Both flags are inverted: a slideshow not selected by default starts hidden, and swipe
		// stop turns off circular viewing.
		mso.hiddenUntilTriggered = !so.defaultSelected;
		mso.circularViewEnabled = !so.swipeStop;
		mso.swipeBehavior = (so.swipeEnabled) ? MultiStateOverlay.SwipeBehavior.HORIZONTAL
				: MultiStateOverlay.SwipeBehavior.NONE;

		if (so.crossFadeImages) {
			// The cross-fade delay is in seconds; e.g. 0.5 gives a 500 ms state transition.
			mso.stateTransitionDuration = secondsToMs(so.crossFadeImageDelay);
		} else {
			mso.stateTransitionDuration = 0;
		}

		setUpMSOBindingsAndEvents(mso, so);
		// The MSO is added before its buttons, so it precedes them in the final overlay list.
		newOverlaysAccumulator.add(mso);

		Set<String> skinIds = new HashSet<String>();
		if (so.layout != null) {
			// MSO bounds exist only with a layout; without one the image overlays get no bounds
			// and replaceOverlayWithConvertedEquivalent later drops the MSO.
			mso.bounds = boundsInStackCoords(so.bounds, so.layout.displayBounds);
			if (so.layout.buttons != null) {
				determineButtonSkinIds(so.layout.buttons, skinIds);
			}
		}

		/*
		 * add one ImageOverlay per state - skip any image if there is a button
		 * that uses the image
		 */
		int stateIndex = 1;
		// Maps asset ids to synthesized state ids so buttons can target states by asset id.
		Map<String, String> slideShowAssetIdToStateIndex = new HashMap<String, String>();
		if (so.assets != null) {
			// State numbering follows the key order of so.assets.
			for (String assetId : so.assets.keySet()) {
				if (skinIds.contains(assetId)) {
					continue;
				}
				// The index grows only for non-button assets, so state ids have no gaps.
				final String stateId = synthesizeStateId(stateIndex++);
				slideShowAssetIdToStateIndex.put(assetId, stateId);

				MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);

				mso.states.put(stateId, state);

				final ImageOverlay io = new ImageOverlay(stateId);
				if (mso.bounds != null) {
					// Image overlays sit at the MSO's origin with its size, in coordinates
					// relative to the MSO.
					io.bounds = new Rect(0, 0, mso.bounds.width(), mso.bounds.height());
				}
				io.asset = so.assets.get(assetId);
				if (io.asset == null) {
					throw new ArticleReaderException("Failed to resolve image overlay asset for slideshow state");
				}

				state.children.add(io);

				/*
				 * the first state is the default; with reversed image order
				 * the last state becomes the default instead.
				 */
				if (mso.defaultState == null || so.reverseImageOrder) {
					mso.defaultState = state;
				}
			}
		}

		// add one ButtonOverlay per slideshow button
		if ((so.layout != null) && (so.layout.buttons != null)) {
			// Buttons get the MSO id rather than the object, plus the MSO's transition duration
			// for state buttons.
			createSlideshowButtons(so, slideShowAssetIdToStateIndex,
					mso.id, mso.stateTransitionDuration, newOverlaysAccumulator);
		}
	}

	/**
	 * Returns a new list in the same order in which every ContainerOverlay, at any depth, is
	 * converted; other overlays, slideshows included, pass through unchanged.
	 */
	private List<Overlay> convertObsoleteOverlays(ContainerOverlay container, List<Overlay> overlays) {

		final List<Overlay> converted = new ArrayList<Overlay>(overlays.size());
		for (Overlay overlay : overlays) {
			if (overlay instanceof ContainerOverlay) {
				converted.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay) overlay));
			} else {
				converted.add(overlay);
			}
		}
		return converted;
	}

	/**
	 * Children are converted first, so nested containers are already replaced before this one
	 * decides its shape. A container with states becomes an MSO; otherwise its scroll events
	 * decide between a scrollable frame, a single image, or the container itself.
	 */
	private Overlay convertContainerToMsoOrScrollableFrame(ContainerOverlay container) {

		final List<Overlay> convertedChildren = convertObsoleteOverlays(container, container.children);

		/* a container with states becomes a multi state overlay */
		if (container.overlayStates != null && !container.overlayStates.isEmpty()) {
			final MultiStateOverlay mso = new MultiStateOverlay(container.id);
			mso.bindings.addAll(container.bindings);
			mso.circularViewEnabled = container.circularViewEnabled;
			mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
			mso.hiddenUntilTriggered = container.hiddenUntilTriggered;

			mso.bounds = container.bounds;
			mso.stateTransitionDuration = container.stateTransitionDuration;

			// for horizontal swipe mapping and vertical swipe mapping
			for (OverlayEvent event : container.overlayEvents) {
				// Only CHANGE_STATE swipes set the swipe behaviour; if several match, the last in
				// the list wins.
				if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
					if (event.reverseDirection) {
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
					} else {
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
					}

				} else if (event.handler == OverlayEvent.Handler.CHANGE_STATE && event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					if (event.reverseDirection) {
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
					} else {
						mso.swipeBehavior = MultiStateOverlay.SwipeBehavior.VERTICAL;
					}
				}
			}

			// Children are indexed by id so states can reference them; with duplicate ids the last
			// child wins.
			final Map<String, Overlay> convertedChildrenMap = new HashMap<String, Overlay>();
			for (Overlay overlay : convertedChildren) {
				convertedChildrenMap.put(overlay.id, overlay);
			}

			for (String stateId : container.overlayStates.keySet()) {
				MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, mso);

				// Ids naming no child are skipped, so a state may end up empty.
				for (String overlayId : container.overlayStates.get(stateId)) {
					Overlay overlay = convertedChildrenMap.get(overlayId);
					if (overlay != null) {
						state.children.add(overlay);
					}
				}
				mso.states.put(state.id, state);

			}

			if (mso.states.size() == 0) {
				throw new IllegalStateException();
			}

			// default state
			mso.defaultState = mso.states.get(container.defaultState);
			// Falls back to the first state in the map's iteration order when the default id is
			// missing or unknown.
			if (mso.defaultState == null && !mso.states.isEmpty()) {
				mso.defaultState = (MultiStateOverlay.State) mso.states.values().toArray()[0];
			}
			return mso;
		}

		// time to do ScrollableFrameOverlay...
		boolean allowHorizontalScroll = false;
		boolean allowVerticalScroll = false;
		// Only SCROLL-handled swipes enable scrolling; containers with states have already
		// returned.
		if (container.overlayEvents != null && !container.overlayEvents.isEmpty()) {

			for (OverlayEvent event : container.overlayEvents) {
				if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
					allowHorizontalScroll = true;
				} else if (event.handler == OverlayEvent.Handler.SCROLL && event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
					allowVerticalScroll = true;
				}
			}
		}

		/*
		 * without scrolling, a single image child replaces the container and
		 * an empty container is kept as is
		 */
		if (!(allowHorizontalScroll || allowVerticalScroll)) {
			// A single non-image child falls through to a scrollable frame.
			if (convertedChildren.size() == 1) {
				Overlay singleChild = convertedChildren.get(0);
				if (singleChild instanceof ImageOverlay) {
					// The copy takes the container's id, not the child's.
					final ImageOverlay result = new ImageOverlay(container.id);
					final ImageOverlay fake = (ImageOverlay) singleChild;
					result.backgroundColor = fake.backgroundColor;
					result.contentDescriptionForAutomation = fake.contentDescriptionForAutomation;
					result.horizontalJustification = fake.horizontalJustification;
					result.asset = fake.asset;
					result.bounds = fake.bounds;
					// The child's Rect is moved in place into stack coordinates, so the child
					// object shares the moved bounds. Example: child (0,0,100,50) in a container
					// at (200,300) becomes (200,300,300,350).
					result.bounds.offset(container.bounds.left, container.bounds.top);
					result.thumbnail = fake.thumbnail;
					result.scalingBehavior = fake.scalingBehavior;
					result.verticalJustification = fake.verticalJustification;
					return result;
				}
			} else if (convertedChildren.isEmpty()) {
				// An empty container is returned unchanged, still a ContainerOverlay.
				return container;
			}
		}

		// fall thru: ScrollableFrameOverlay it is

		final ScrollableFrameOverlay sfo = new ScrollableFrameOverlay(container.id);
		// Reached for scrolling containers and for non-scrolling ones with several children or one
		// non-image child; for the latter both flags stay false, which lets
		// optimizeScrollableFrameOverlay flatten the frame when it sits in an MSO state.
		sfo.allowHorizontalScroll = allowHorizontalScroll;
		sfo.allowVerticalScroll = allowVerticalScroll;
		sfo.bindings.addAll(container.bindings);
		sfo.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
		sfo.bounds = container.bounds;
		sfo.showScrollIndicators = container.showScrollIndicators;
		sfo.children.addAll(convertedChildren);

		return sfo;
	}

	/**
	 * Builds one ButtonOverlay per layout button, with id built from the MSO id, a count from 1
	 * and the target. nextSlide and previousSlide buttons step through states; any other target is
	 * looked up as an asset id and selects that asset's state. Example: MSO id show and a second
	 * button targeting nextSlide give show_Button_2_nextSlide.
	 */
	private void createSlideshowButtons(SlideshowOverlay so, Map<String, String> slideShowAssetIdToStateIndex,
			String mso, int stateDuration, List<Overlay> newOverlaysAccumulator) throws ArticleReaderException {

		final StringBuilder idBuilder = new StringBuilder();
		int buttonIndex = 1;
		for (SlideshowOverlay.Button button : so.layout.buttons) {

			// first make the id according to whether it's next, previous, or a state
			StringBuilder builder = idBuilder;
			// One builder is reused and cleared on each pass.
			builder.setLength(0);
			builder.append(mso);
			builder.append("_Button_");
			builder.append(buttonIndex++);
			builder.append("_");

			String stateId = null;
			boolean forward = false;
			boolean jump = false;
			String buttonTargetId = button.targetId;
			if (buttonTargetId.equals("nextSlide")) {
				forward = true;
				builder.append(buttonTargetId);
			} else if (buttonTargetId.equals("previousSlide")) {
				jump = true;
				builder.append(buttonTargetId);
			} else {
				// A target that is a button skin or an unknown asset gives a null state id, which
				// appears as null in the button id.
				stateId = slideShowAssetIdToStateIndex.get(buttonTargetId);
				builder.append(stateId);
			}

			ButtonOverlay ho = new ButtonOverlay(builder.toString());
			// Button bounds are relative to the slideshow and are shifted into stack coordinates.
			ho.bounds = boundsInStackCoords(so.bounds, button.bounds);

			if (so.assets == null) {
				throw new ArticleReaderException("Unexpected null assets list for slideshow");
			}

			if (button.defaultId != null && !button.defaultId.isEmpty()) {
				Asset buttonAsset = so.assets.get(button.defaultId);
				if (buttonAsset == null) {
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
				}
				ho.normalAsset = buttonAsset;
			}
			if (button.selectedId != null && !button.selectedId.isEmpty()) {
				Asset buttonAsset = so.assets.get(button.selectedId);
				if (buttonAsset == null) {
					throw new ArticleReaderException("Failed to resolve asset for slideshow button");
				}
				ho.downAsset = buttonAsset;
			}

			if (forward || jump) {
				final OnEventOverlayBinding ev = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				// forward != reverseImageOrder: next moves forward with normal order, and previous
				// moves forward only when images are reversed.
				final NextStateOverlayAction action = new NextStateOverlayAction(forward != so.reverseImageOrder);
				action.target = mso;
				action.stopAtEnd = button.stopEnabled;
				ev.action = action;
				ho.bindings.add(ev);
				// Step buttons have no selected state of their own, so their transition duration
				// is zero.
				ho.stateTransitionDuration = 0;

			} else {
				// A state button shows as selected while the MSO's state equals its state id, and
				// a click switches the MSO to that state.
				final MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = mso;
				binding.attributeToMatch = "state";
				binding.valueToMatch = stateId;
				binding.attributeToSet = "selected";
				binding.valueToSetIfMatch = "true";

				ho.bindings.add(binding);

				final OnEventOverlayBinding clickEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				final ChangeStateOverlayAction action = new ChangeStateOverlayAction();
				action.target = mso;
				action.state = stateId;
				clickEvent.action = action;
				ho.bindings.add(clickEvent);

				ho.stateTransitionDuration = stateDuration;
			}

			newOverlaysAccumulator.add(ho);
		}
	}

	/**
	 * Only direct members of the list are examined; each slideshow or container maps to its
	 * replacement list, and overlays already in the map are not converted again.
	 */
	private void convertObsoleteOverlaysInList(ContainerOverlay container,
			List<Overlay> originalOverlays, Map<Overlay, List<Overlay>> resultMap) throws ArticleReaderException {

		for (Overlay original : originalOverlays) {

			if (original instanceof SlideshowOverlay) {

				if (!resultMap.containsKey(original)) {
					final List<Overlay> converted = new ArrayList<Overlay>();
					convertSlideshowToMSO((SlideshowOverlay) original, converted);
					resultMap.put(original, converted);
				}
			} else if (original instanceof ContainerOverlay) {

				if (!resultMap.containsKey(original)) {
					final List<Overlay> converted = new ArrayList<Overlay>();
					converted.add(convertContainerToMsoOrScrollableFrame((ContainerOverlay) original));
					resultMap.put(original, converted);
				}
			}
		}
	}

	/**
	 * Splices the converted overlays in where dead was, in their order. Example: [A, dead, B] with
	 * converted [M, X, N], where X has no bounds, gives [A, M, N, B].
	 */
	private void replaceOverlayWithConvertedEquivalent(List<Overlay> parent, Overlay dead, List<Overlay> converted) {
		int offset = parent.indexOf(dead);

		if (offset < 0) {
			// not in the list, nothing to replace
			return;
		}

		// Removing first leaves offset as the insertion point for the replacements.
		parent.remove(offset);

		if (!converted.isEmpty()) {
			int index = 0;
			for (Overlay overlay : converted) {
				if (overlay.bounds != null) {
					// overlays without bounds are dropped
					parent.add(offset + index, overlay);
					index++;
				}
			}
		}
	}

	/**
	 * After the article was parsed, this method converts any obsolete overlays
	 * to the current model, e.g. slide shows and containers are converted to
	 * multi state overlays or scrollable frames.
	 * 
	 * @param targetArticle the ArticleDescriptor model
	 */
	private void convertObsoleteOverlaysInArticle(ArticleDescriptor targetArticle) throws ArticleReaderException {

		// maps each obsolete top-level overlay to its converted replacements
		final Map<Overlay, List<Overlay>> fixups = new HashMap<Overlay, List<Overlay>>();

		List<Overlay> originalOverlays = targetArticle.overlays;
		if (originalOverlays != null) {
			// A null container marks the article's top-level list.
			convertObsoleteOverlaysInList(null, originalOverlays, fixups);
		}

		// Each replacement touches only its own key's position, so the HashMap's iteration order
		// does not change the result.
		if (!fixups.isEmpty()) {
			final Set<Overlay> keys = fixups.keySet();
			for (Overlay key : keys) {
				final List<Overlay> converted = fixups.get(key);

				if (targetArticle.overlays != null) {
					replaceOverlayWithConvertedEquivalent(targetArticle.overlays, key, converted);
				}
			}

			// optimize
			if (targetArticle.overlays != null) {
				// Optimization runs only when at least one overlay was converted.
				optimizeOverlays(null, targetArticle.overlays);
			}
		}
	}

	/**
	 * Children are optimized first. A non-scrolling frame with children inside an MSO state is
	 * replaced there by its children; the frame still gets scrollable bounds and a chunk grid. A
	 * null parentState, as at top level, never flattens.
	 */
	private void optimizeScrollableFrameOverlay(MultiStateOverlay.State parentState, ScrollableFrameOverlay sfo) {
		optimizeOverlays(null, sfo.children);

		final boolean allowScrolling = sfo.allowHorizontalScroll || sfo.allowVerticalScroll;

		if (parentState != null && !allowScrolling && !sfo.children.isEmpty()) {
			replaceOverlayWithConvertedEquivalent(parentState.children, sfo, sfo.children);
		}

		// The chunk grid depends on the scrollable bounds, so they are computed first.
		sfo.scrollableBounds = getScrollableFrameScrollableBounds(sfo, sfo.bounds, sfo.children);
		sfo.overlayChunkGrid = getScrollableFrameChunkGrid(sfo, sfo.bounds, sfo.scrollableBounds, sfo.children);
	}

	/**
	 * Starts from the frame's own size at the origin and grows each scrolling axis to cover every
	 * child's extent; axes that do not scroll stay at the frame size. Children need bounds.
	 * Example: frame 300x200, horizontal scroll, children from left -50 to right 900 give
	 * (-50,0,900,200).
	 */
	private Rect getScrollableFrameScrollableBounds(ScrollableFrameOverlay sfo, Rect rect, List<Overlay> children) {
		if (rect == null) {
			return null;
		}

		int boundsWidthUnscrolled = rect.width();
		int left = 0;
		int right = boundsWidthUnscrolled;
		if (sfo.allowHorizontalScroll) {
			for (Overlay child : children) {
				if (child.bounds.right > right) {
					right = child.bounds.right;
				}
				if (child.bounds.left < left) {
					left = child.bounds.left;
				}
			}
		}

		int boundsHeightUnscrolled = rect.height();
		int top = 0;
		int bottom = boundsHeightUnscrolled;
		if (sfo.allowVerticalScroll) {
			for (Overlay child : children) {
				if (child.bounds.bottom > bottom) {
					bottom = child.bounds.bottom;
				}
				if (child.bounds.top < top) {
					top = child.bounds.top;
				}
			}
		}

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Entry [ix][iy] lists the children touching chunk (ix, iy), each chunk the size of the frame.
	 * Example: frame 300x200 and scrollable (-50,0,900,200) give ceil(950/300) = 4 columns and 1
	 * row, column 0 covering x from -50 to 250.
	 */
	private Overlay[][][] getScrollableFrameChunkGrid(ScrollableFrameOverlay sfo, Rect bounds, Rect scrollableBounds, List<Overlay> children) {
		if (bounds == null || children == null) {
			return null;
		}

		/*
		 * splits the scrollable area into chunks of the frame size and lists
		 * the overlays touching each chunk
		 */
		int chunkWidth = bounds.width();
		int chunkHeight = bounds.height();
		int numChunksX = (int) Math.ceil((double) scrollableBounds.width() / (double) chunkWidth);
		int numChunksY = (int) Math.ceil((double) scrollableBounds.height() / (double) chunkHeight);

		Overlay[][][] grid = new Overlay[numChunksX][][];
		for (int ix = 0; ix < grid.length; ix++) {
			grid[ix] = new Overlay[numChunksY][];

			for (int iy = 0; iy < grid[ix].length; iy++) {

				// Chunks are offset by the scrollable origin, which can be negative.
				int ilft = ix * chunkWidth + scrollableBounds.left;
				int ibtm = iy * chunkHeight + scrollableBounds.top;
				Rect chunk = new Rect(ilft, ibtm, ilft + chunkWidth, ibtm + chunkHeight);
				List<Overlay> individuals = new ArrayList<Overlay>();
				int ol;
				for (ol = 0; ol < children.size(); ol++) {
					Overlay o = children.get(ol);

					// Rect.intersects needs positive overlap, so a child that only shares an edge
					// with a chunk is not listed for it.
					if (Rect.intersects(chunk, o.bounds) || chunk.contains(o.bounds)) {
						individuals.add(o);
					}
				}

				grid[ix][iy] = individuals.toArray(new Overlay[individuals.size()]);
			}
		}
		return grid;
	}

	/**
	 * Recurses through MSO states and frame children; parentState is the state owning the list, or
	 * null at top level and inside frames. Flattening a frame removes it from parentState.children
	 * and inserts its children there, which is the list being walked.
	 */
	private void optimizeOverlays(MultiStateOverlay.State parentState, List<Overlay> children) {

		// iterate over a copy, since the list may be modified while optimizing
		final Overlay[] originalChildren = new Overlay[children.size()];
		System.arraycopy(children.toArray(), 0, originalChildren, 0, originalChildren.length);

		for (Overlay child : originalChildren) {
			if (child instanceof ScrollableFrameOverlay) {
				optimizeScrollableFrameOverlay(parentState, (ScrollableFrameOverlay) child);

			} else if (child instanceof MultiStateOverlay) {

				MultiStateOverlay mso = (MultiStateOverlay) child;
				Set<Map.Entry<String, MultiStateOverlay.State>> states = mso.states.entrySet();

				for (Map.Entry<String, MultiStateOverlay.State> stateEntry : states) {
					// Each state's children are passed along with their state so frames in that
					// list can be flattened into it.
					optimizeOverlays(stateEntry.getValue(), stateEntry.getValue().children);
				}
			}
		}
	}

	/**
	 * Truncates toward zero: 2.5 s gives 2500 ms, and fractions of a millisecond are dropped.
	 */
	private int secondsToMs(float secs) {
		return (int) (secs * 1000);
	}
}
