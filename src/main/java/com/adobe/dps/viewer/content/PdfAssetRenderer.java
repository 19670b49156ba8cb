/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread. Several
 * setters store layout state: scaling factors, viewport, window size, justification and scaling
 * behavior. Some of these setters write under the instance lock. render() snapshots that state and
 * computes a source rect and a draw rect for the overlay, sub-page or whole-page case. It then
 * builds a request and sends it to one of two backends, chosen by PdfUtils.enableMuPDF. One
 * backend is asynchronous and waits on a sink callback for at most 15 seconds; the other is
 * synchronous. The response status decides whether render() throws or returns the bitmap tagged
 * with its geometry. unload() detaches the sink and releases the lazily created PdfDocument.
 */
package com.adobe.dps.viewer.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HorizontalJustification;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.articlemodel.VerticalJustification;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.image.RefCountedPdfBitmap;
import com.adobe.dps.viewer.pdf.PdfDocument;
import com.adobe.dps.viewer.pdf.PdfManager;
import com.adobe.dps.viewer.pdf.PdfPageBitmapRequest;
import com.adobe.dps.viewer.pdf.PdfPageBitmapResponse;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.PdfUtils;
import com.adobe.dps.viewer.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * {@link PdfAssetRenderer} is a wrapper over {@link PdfAsset}. It helps in
 * getting bitmap of pdf page. Is also takes care of various scaling factors
 * like anchor scaling and overlay scaling while rendering.
 * 
 */
public class PdfAssetRenderer extends IAssetRenderer<PdfAsset> {

	/**
	 * Only setScalingBehavior sets this to true, and once set it stays true; it selects the
	 * overlay branch in render().
	 */
	private boolean _isOverlay = false;
	/**
	 * Fixed at construction. A scalable renderer needs a non-empty viewport before render() and
	 * may render different viewports over time.
	 */
	private boolean _isViewportScalable = false;
	private float _scalingFactor = 1.0f;
	private float _anchorScalingFactor = 1.0f;
	/**
	 * Viewport used by the last render. On a non-scalable renderer, a later render with a
	 * different viewport throws once this is non-empty.
	 */
	private Rect _prevViewportRect = new Rect();
	private final Rect _viewportRect = new Rect();
	private Dimension _contentDeclaredSize = null;
	private Dimension _windowSize = null;
	private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;
	private ScalingBehavior _scalingBehavior = null;

	private PdfDocumentAdviseSink _sink = null;
	private PdfDocument _pdfDoc = null;

	/**
	 * Receives the asynchronous page callback. Its fields are written, and the waiter notified,
	 * while holding the monitor of the signal object shared with getPageBitmapViaTetra. _status
	 * stays -1 until the callback runs, and the wait loop polls that value.
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		public int _status = -1;
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;

		private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
			synchronized (_responseReadySignal) {
				_pageNum = pageNum;
				_cropBox = cropBox;
				_bitmap = bitmap;
				_status = status;
				_responseReadySignal.notify();
			}
		}
	}
	
	private final PdfAsset _asset;
	private PdfManager _pdfManager;
	private final Rect _subPageRegion;
	
	/**
	 * Computed once from the asset. setScalingFactor uses it to cap the anchor factor for
	 * non-scalable whole-page renderers.
	 */
	private final float _maxAnchorScalingFactor;
	
	ThreadUtils _threadUtils;
	BitmapFactory _bitmapFactory;
	final FileUtils _fileUtils;

	/**
	 * 
	 * @param asset
	 *            {@link PdfAsset}.
	 * @param renderManager
	 *            {@link PdfManager} which is used to create new PdfDocument if
	 *            need arise and released when the renderer unload is called
	 * @param isViewportScalable
	 *            used to determine whether native level scaling is enabled for
	 *            this renderer.
	 * @param subPageRegion
	 *            {@link Rect} describing the region of the page that has to be
	 *            rendered.
	 * @param threadUtils
	 *            {@link ThreadUtils}.
	 * @param bitmapFactory
	 *            {@link BitmapFactory}.
	 * @param fileUtils
	 *            {@link FileUtils}.
	 */
	public PdfAssetRenderer(PdfAsset asset,
			PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
			PdfManager renderManager, boolean isViewportScalable,
			Rect subPageRegion, ThreadUtils threadUtils,
			BitmapFactory bitmapFactory, FileUtils fileUtils) {
		super(scheduler);
		_isViewportScalable = isViewportScalable;
		_asset = asset;
		_pdfManager = renderManager;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		_subPageRegion = subPageRegion;
		
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}

	@Override
	public RefCountedBitmap render() throws InterruptedException,
			ExecutionException {
		// The asynchronous path blocks for up to 15 seconds waiting for the page, so calls from
		// the main thread are rejected outright.
		if (_threadUtils.isMainThread()) {
			throw new IllegalStateException(
					"Should never render a PDF on the main thread!");
		}

		Rect thisViewportRect = null;
		float thisScalingFactor = 1.0f;
		float thisAnchorScalingFactor = 1.0f;
		Dimension thisWindowSize = null;
		// Values are copied under the lock so concurrent setters cannot change them partway
		// through a render; the rect and window size are copied, not shared.
		synchronized (PdfAssetRenderer.this) {
			if (_isViewportScalable && _viewportRect.isEmpty()) {
				throw new CancellationException(
						"render is canceled due to ViewportView's viewport is not set.");
			}

			thisViewportRect = new Rect(_viewportRect);
			thisScalingFactor = _scalingFactor;
			thisAnchorScalingFactor = _anchorScalingFactor;
			if (_windowSize != null) {
				thisWindowSize = new Dimension(_windowSize.width, _windowSize.height);
			}

			if (!_prevViewportRect.isEmpty()
					&& !_prevViewportRect.equals(thisViewportRect)
					&& (!_isViewportScalable)) {
				throw new IllegalStateException(
						"Should not render with a diff viewport on a non-Scalable render.");
			}
			_prevViewportRect.set(thisViewportRect);
		}

		String filePath = _asset.uri.getPath();
		filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

		// pageIndex is treated as 1-based and clamped, so a pageIndex of 0 or 1 both give page 0.
		int pageNum = Math.max(_asset.pageIndex - 1, 0);
		Rect srcRect = null;
		Rect drawRect = new Rect();
		if (_isOverlay) {
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
					thisWindowSize, _asset.size, thisViewportRect,
					_scalingBehavior, thisScalingFactor,
					_verticalJustification, _horizontalJustification);
			drawRect.set(srcRect);
		} else {
			// The sub-page region is scaled by the zoom factor. For example, region
			// (100,200,300,400) at factor 2 gives srcRect (200,400,600,800) and a 400x400 window
			// size.
			if (_subPageRegion != null) {
				int subPageRegionWidth;
				int subPageRegionHeight;
				int top = Math.round(_subPageRegion.top * thisScalingFactor);
				int bottom = Math.round(_subPageRegion.bottom * thisScalingFactor);
				int left = Math.round(_subPageRegion.left * thisScalingFactor);
				int right = Math.round(_subPageRegion.right * thisScalingFactor);
				srcRect = new Rect(left, top, right, bottom);
				subPageRegionWidth = right - left;
				subPageRegionHeight = bottom - top;
				thisWindowSize = new Dimension(subPageRegionWidth, subPageRegionHeight);
				// Non-scalable: the draw rect is the scaled region moved to the origin, so the
				// example above gives (0,0,400,400).
				if (!_isViewportScalable) {
					drawRect.set(srcRect);
					drawRect.offset(-left, -top);
				} else {
					// The viewport is relative to the region, so it is shifted by the scaled
					// region's top-left before clipping. Viewport (0,0,100,100) with left 200 and
					// top 400 becomes (200,400,300,500); srcRect becomes that rect and drawRect
					// (0,0,100,100). With an empty viewport, drawRect stays empty while srcRect
					// keeps the whole region.
					if (!thisViewportRect.isEmpty()) {
						Rect rectToIntersect = new Rect(
								thisViewportRect.left + left,
								thisViewportRect.top + top,
								thisViewportRect.right + left,
								thisViewportRect.bottom + top);
						
						// Rect.intersect leaves srcRect unchanged when the rects do not overlap,
						// so it is emptied explicitly.
						if (!srcRect.intersect(rectToIntersect)) {
							srcRect.setEmpty();
						}	
						
						drawRect.set(srcRect);
						drawRect.offset(-left, -top);
					}
				}
			} else { //no subpage region
				// Whole page: a 600x800 asset at factor 1.5 gives (0,0,900,1200). A viewport of
				// (100,100,500,500) clips srcRect to exactly that rect. Unlike the sub-page case,
				// drawRect is not offset.
				int scaledWidth = Math.round(_asset.size.width * thisScalingFactor);
				int scaledHeight = Math.round(_asset.size.height * thisScalingFactor);
				
				srcRect = new Rect(0, 0, scaledWidth, scaledHeight);
				if (!thisViewportRect.isEmpty()) {
					if (!srcRect.intersect(thisViewportRect)) {
						srcRect.setEmpty();
					}
				} 
				drawRect.set(srcRect);
			}
		}

		PdfPageBitmapRequest pdfRequest = new PdfPageBitmapRequest();
		pdfRequest.filePath = filePath;
		pdfRequest.pageNum = pageNum;
		pdfRequest.zoomLevel = thisScalingFactor;
		pdfRequest.anchorZoomLevel = thisAnchorScalingFactor;
		pdfRequest.scalingBehavior = _scalingBehavior;
		pdfRequest.srcRect = srcRect;
		pdfRequest.drawRect = drawRect;
		pdfRequest.declaredSize = _contentDeclaredSize;
		pdfRequest.viewportRect = thisViewportRect;
		pdfRequest.windowSize = thisWindowSize;
		pdfRequest.horizontalJustification = _horizontalJustification;
		pdfRequest.verticalJustification = _verticalJustification;
		pdfRequest.isOverlay = _isOverlay;

		PdfPageBitmapResponse pdfResponse = null;

		if (PdfUtils.enableMuPDF) {
			pdfResponse = getPageBitmapViaMuPDF(pdfRequest);
		} else {
			pdfResponse = getPageBitmapViaTetra(pdfRequest);
		}

		RefCountedPdfBitmap refPdfBitmap = null;

		// Each status other than 0 ends in an exception. A null response skips these checks, and
		// null is returned.
		if (pdfResponse != null) {
			// Status codes: 0 ok, 5 timed out, 6 canceled, 7 out of memory
			if (pdfResponse.status == 7) {
				throw new OutOfMemoryError(
						"getPageBitmap failed due to out of memory");
			} else if (pdfResponse.status == 6
					|| pdfResponse.status == 5) {
				throw new CancellationException("getPageBitmap is canceled.");
			} else if (pdfResponse.status != 0
					|| pdfResponse.refPdfBitmap == null) {
				// Status 1 (wrong page), any other unknown code, or status 0 without a bitmap all
				// end here.
				throw new IllegalStateException("getPageBitmap failed");
			} else {
				refPdfBitmap = pdfResponse.refPdfBitmap;
			}

			if (refPdfBitmap != null) {
				refPdfBitmap.setViewport(thisViewportRect);
				refPdfBitmap.setSourceRect(pdfRequest.srcRect);
				refPdfBitmap.setDrawRect(pdfRequest.drawRect);
				refPdfBitmap.setScalingFactor(thisScalingFactor);
				refPdfBitmap.setCropBox(pdfResponse.cropBox);
			}
		}
		
		// Guards the log call below, so a null bitmap is logged as -1x-1 rather than dereferenced.
		final boolean isBitmapNull = (refPdfBitmap == null) || (refPdfBitmap.getBitmap() == null);
		
		DpsLog.v(DpsLogCategory.PDF,
				"PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s", 
				isBitmapNull ? -1 : refPdfBitmap.getBitmap().getWidth(), isBitmapNull ? -1 : refPdfBitmap.getBitmap().getHeight(), 
				_subPageRegion,
				srcRect, thisWindowSize, thisViewportRect,
				drawRect, _asset.uri);

		return refPdfBitmap;
	}

	/**
	 * For PDF rendering goes through asynchronous call to PdfLib.getBitmap.
	 */
	private PdfPageBitmapResponse getPageBitmapViaTetra(
			PdfPageBitmapRequest pdfRequest) {
		// The document is created on first render and reused until unload(), which either backend
		// path may trigger.
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(
					pdfRequest.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create "
						+ "PdfDocument.");
			}
		}

		// A fresh signal and sink are made per request. The sink is kept in _sink so unload() can
		// detach it.
		final Object responseReadySignal = new Object();
		_sink = new PdfDocumentAdviseSink(responseReadySignal);
		_pdfDoc.attachSink(_sink);

		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
						pdfRequest.filePath, pdfRequest.pageNum);
				_pdfDoc.detachSink(_sink);
				_sink = null;
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		// Elapsed time is measured from before the asynchronous call, so the 15 second limit
		// covers the whole wait, not only the last slice.
		long start_time = System.currentTimeMillis();

		_pdfDoc.getPageBitmapAsync(pdfRequest);

		// The loop re-checks _status after each wait, so a wakeup before the callback waits again.
		// An interrupt cancels the native request and reports status 6.
		synchronized (responseReadySignal) {
			while (_sink._status == -1) {
				try {
					responseReadySignal
							.wait(15000L);
				} catch (InterruptedException ie) {
					DpsLog.d(DpsLogCategory.PDF,
							"getPageBitmap is interrupted: %s, page %d, time %d",
							pdfRequest.filePath, pdfRequest.pageNum,
							(System.currentTimeMillis() - start_time));
					_pdfDoc.cancelGetPageBitmap();
					_sink._status = 6;
					break;
				}

				long time = System.currentTimeMillis() - start_time;
				if (time >= 15000L) {
					DpsLog.w(DpsLogCategory.PDF,
							"getPageBitmap is timed out: %s, page %d, time %d",
							pdfRequest.filePath, pdfRequest.pageNum, time);
					_sink._status = 5;
				}

				// On timeout or out-of-memory, the document is closed and released through
				// unload(), which sets _pdfDoc to null. This is why the detach below checks for
				// null, and why the next render opens a new document.
				if (_sink._status == 5
						|| _sink._status == 7) {
					_pdfDoc.close();
					unload();
					break;
				}
			}
		}

		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
		}

		PdfPageBitmapResponse pdfResponse = new PdfPageBitmapResponse();
		pdfResponse.status = _sink._status;
		if (pdfResponse.status == 0) {
			// A callback for a different page is reported as status 1, which render() turns into
			// an IllegalStateException.
			if (pdfRequest.pageNum == _sink._pageNum) {
				if (_sink._bitmap != null) {
					try {
						// The callback bitmap is copied into a ref-counted bitmap. An
						// OutOfMemoryError during the copy becomes status 7, which render()
						// rethrows as OutOfMemoryError.
						pdfResponse.refPdfBitmap = _bitmapFactory
								.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
						pdfResponse.cropBox = _sink._cropBox;
					} catch (OutOfMemoryError oome) {
						DpsLog.w(DpsLogCategory.PDF,
								"getPageBitmap is out of memory");
						pdfResponse.refPdfBitmap = null;
						pdfResponse.status = 7;
					}
				}
			} else {
				DpsLog.e(DpsLogCategory.PDF,
						"getPageBitmap returns invalid pageNum: %s, page %d, time %d",
						pdfRequest.filePath, pdfRequest.pageNum,
						(System.currentTimeMillis() - start_time));
				pdfResponse.status = 1;
			}
		}

		// Cleared after detaching, so a later unload() passes null rather than this sink.
		_sink = null;

		return pdfResponse;
	}

	/**
	 * Calls to PdfLib getBitmap happen synchronously.
	 */
	private PdfPageBitmapResponse getPageBitmapViaMuPDF(
			PdfPageBitmapRequest pdfRequest) {
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(
					pdfRequest.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create "
						+ "PdfDocument.");
			}
		}

		// Links are fetched only while the asset has none, and are stored on the asset itself so
		// other users of it see them.
		if (_asset.hyperLinks == null) {
			_asset.hyperLinks = _pdfDoc.getPageLinks(pdfRequest.pageNum);
		}

		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
						pdfRequest.filePath, pdfRequest.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		PdfPageBitmapResponse pdfResponse = new PdfPageBitmapResponse();
		RefCountedBitmap refPdfBitmap = null;
		try {
			// A null result from the synchronous call is reported as canceled (status 6).
			refPdfBitmap = _pdfDoc.getPageBitmapSync(pdfRequest);
			if (refPdfBitmap != null) {
				pdfResponse.status = 0;
				// The finally block releases the reference returned by getPageBitmapSync; the
				// response carries the toPdf() result instead.
				pdfResponse.refPdfBitmap = refPdfBitmap.toPdf();
				// This path supplies no crop box, so render() passes null to setCropBox.
				pdfResponse.cropBox = null;
			} else {
				// Setting to null explicitly; just for the record.
				pdfResponse.refPdfBitmap = null;
				pdfResponse.status = 6;
			}
		} catch (OutOfMemoryError oome) {
			DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
			pdfResponse.refPdfBitmap = null;
			pdfResponse.status = 7;
		} finally {
			if (refPdfBitmap != null) {
				refPdfBitmap.release();			
			}
		}

		return pdfResponse;
	}

	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	@Override
	public void setScalingFactor(float anchorZoomLevel, float currentZoomLevel) {
		// Non-scalable whole-page renderers ignore currentZoomLevel and render at the capped
		// anchor level. For example, anchor 3.0 with a maximum of 2.0 sets both factors to 2.0.
		// Other renderers take both values as given.
		if (!(_isViewportScalable) && (_subPageRegion == null)) {
			synchronized (PdfAssetRenderer.this) {
				_anchorScalingFactor = Math.min(_maxAnchorScalingFactor,
							anchorZoomLevel);
				_scalingFactor = _anchorScalingFactor;
			}
		} else {
			synchronized (PdfAssetRenderer.this) {
				_anchorScalingFactor = anchorZoomLevel;
				_scalingFactor = currentZoomLevel;
			}
		}
	}

	@Override
	public void setViewport(Rect rect) {
		// Non-scalable renderers always render the whole content, so passing them a viewport is
		// treated as a caller error.
		if (!_isViewportScalable) {
			throw new IllegalStateException(
					"Only viewport scalable renderers take viewports. Non-viewport "
							+ "scalable renderers will render the entire pdf");
		}

		// A null or empty rect is ignored and the previous viewport is kept. Once set, the
		// viewport cannot be cleared.
		if (rect != null && !rect.isEmpty()) {
			synchronized (PdfAssetRenderer.this) {
				_viewportRect.set(rect);
			}
		}
	}

	@Override
	public Rect getViewport() {
		// Returns the live field, not a copy, and reads it without taking the lock.
		return _viewportRect;
	}

	@Override
	public void setContentDeclaredSize(Dimension contentDeclaredSize) {
		_contentDeclaredSize = contentDeclaredSize;
	}

	@Override
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		// Any call, even with null, switches this renderer to overlay mode for the rest of its
		// life.
		_isOverlay = true;
		_scalingBehavior = scalingBehavior;
	}

	@Override
	public void setWindowSize(Dimension windowSize) {
		synchronized (PdfAssetRenderer.this) {
			_windowSize = windowSize;
		}
	}

	@Override
	public void setHorizontalJustification(
			HorizontalJustification horizontalJustification) {
		_horizontalJustification = horizontalJustification;
	}

	@Override
	public void setVerticalJustification(
			VerticalJustification verticalJustification) {
		_verticalJustification = verticalJustification;
	}

	@Override
	public void unload() {
		// After this, the next render creates and opens a new document. The timeout and
		// out-of-memory path in getPageBitmapViaTetra also calls this.
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			_pdfDoc = null;
		}
	}

	@Override
	public String toString() {
		return PdfAssetRenderer.class.getSimpleName() + ", uri:"
				+ _asset.uri;
	}

    public Rect getSubPageRegion() {
        return _subPageRegion;
    }

}
