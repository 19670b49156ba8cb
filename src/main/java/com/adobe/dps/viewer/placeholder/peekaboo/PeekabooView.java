/*
 * Draws one cache-window tile for a PeekabooInfo. With no info or no view controller it shows a
 * grey tile with the header. When showContent is set it shows a snapshot of the controller's view;
 * otherwise it shows a tile coloured by download state, with lines of text about the download and,
 * for articles, about the article. setOperation subscribes the tile to an operation's progress
 * signal so the percentage drawn follows the download, and onMeasure records the bounds that the
 * snapshot is scaled into.
 */
package com.adobe.dps.viewer.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewController;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.Signal;

/**
 * Overview of all downloads and contents of Cache
 */
public class PeekabooView extends View implements HasOnGestureListener {

	/**
	 * Every tile colour has alpha 128, so it is half transparent over whatever lies beneath.
	 */
	public static final int DEFAULT	= Color.argb(128, 0, 0, 0);

	public static final int GREEN	= Color.argb(128, 0, 255, 0);
	public static final int BLUE 	= Color.argb(128, 0, 0, 255);
	public static final int RED 	= Color.argb(128, 255, 0, 0);
	public static final int YELLOW 	= Color.argb(128, 255, 255, 0);

	
	/**
	 * Chooses between drawing a snapshot of the view and drawing the status text.
	 */
	private boolean showContent;
	
	private Rect _previewBitmapRect = new Rect();
	private int _width; 
	private int _height; 
	private PeekabooInfo _info;
	/**
	 * setMaxSize must set this before a snapshot is drawn, because its width and height size the
	 * snapshot bitmap.
	 */
	private Dimension _maxDimension;
	private Paint _whiteTextPaint = new Paint();
	/**
	 * The string that will be drawn.
	 */
	private String _header = "";
	/** 
	 * The download progress that will be drawn.
	 */
	private int _downloadProgress;

	private Operation<OperationProgress>	_operation;
	private Signal.Handler<Operation<OperationProgress>>	_progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			// The progress fraction is shown as a percentage; no operation or no progress yet gives 0.
			OperationProgress progress = (operation != null)? operation.getProgress() : null;
			// The progress fraction becomes a whole percent; for example, 0.456 gives 45.6, which
			// rounds to 46.
			_downloadProgress = (progress != null)? (int) Math.round(progress.getProgressPercent() * 100.0) : 0;
			// postInvalidate can be called from any thread, so a signal dispatched off the UI
			// thread still schedules a redraw.
			postInvalidate();
		}
	};

	public PeekabooView(Context context) {
		super(context);
		_whiteTextPaint.setColor(Color.WHITE);
	}
	
	public void setMaxSize(Dimension maxSize){
		this._maxDimension = maxSize;
	} 

	@Override
	protected void onDraw(Canvas canvas){
		if(_info == null || _info.viewController == null){
			canvas.drawColor(DEFAULT);
			canvas.drawText(_header, 10, 30, _whiteTextPaint);
		}
		else{
			if(showContent){
				View view = _info.viewController.getView();
				// The bitmap is sized by the maximum dimension and then scaled into the measured
				// bounds when it is drawn.
				Bitmap resizedBitmap = loadBitmapFromView(view, _width, _height); 
				canvas.drawBitmap(resizedBitmap, null, _previewBitmapRect, null);
			}
			else{
				// Text lines start at y=30 and step down by 30 pixels, with the header always on
				// the first line.
				int color = getColor(this._info);

				if(_info.viewController instanceof ArticleViewController){
					ArticleViewController avc = (ArticleViewController) _info.viewController;
					Article pendingArticle = (Article)avc.getCollectionElement().getContentElement();
					final int localIndex = avc.getCollectionElement().getIndex();
					final boolean isLegacy = pendingArticle.isLegacyFolioFormat();
					final String sStorageId = pendingArticle.getLocalStorageId();
					final int numTiles =  pendingArticle.getTiles() != null ?  pendingArticle.getTiles().size() : 0;

					canvas.drawColor(color);
					canvas.drawText(_header, 10, 30, _whiteTextPaint);

					//LegacyFolio - or Article_Exploded
					canvas.drawText("isLegacy: " + ( (isLegacy)?"1":"0" ) , 10, 60, _whiteTextPaint);

					// Top Text
					canvas.drawText("storageID: " + ((sStorageId != null) ? sStorageId.substring(0, 8) : "N/A" ) , 10, 90, _whiteTextPaint);
					// Shows the element's index against the collection size stored in the info.
					canvas.drawText("index: " + Integer.toString(localIndex) + " / " + Integer.toString(_info.currentCollectionSize), 10, 120, _whiteTextPaint);
					canvas.drawText("numTiles: " + Integer.toString(numTiles), 10, 150, _whiteTextPaint);
					canvas.drawText("lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A"), 10, 180, _whiteTextPaint);
					canvas.drawText("accessState: " + pendingArticle.getAccessState(), 10, 210, _whiteTextPaint);
					// A green tile reports 100 whatever progress was last dispatched, because a
					// completed or downloaded item may not have sent a final progress value.
					canvas.drawText("DL_Progress: " + Integer.toString( (color == GREEN)?100:_downloadProgress), 10, 240, _whiteTextPaint);

					// A live operation's state takes priority; without one, only the downloaded
					// flag tells DOWNLOADED from UNKNOWN.
					final String dlState = (_info.operation == null)? ("DL_State: " + ((_info.downloaded)? "DOWNLOADED" : "UNKNOWN")) : "DL_State: " + _info.operation.getState().toString();
					canvas.drawText(dlState, 10, 270, _whiteTextPaint);

					// A duration is only shown for finished downloads, and 0 is shown as N/A.
					if(color == GREEN){
						canvas.drawText( (_info.downloadDuration != 0)?("DL_Dur: "+ Long.toString(_info.downloadDuration)) : "DL_Dur: N/A", 10, 300, _whiteTextPaint);
					}

				}
				else{
					// Entities that are not articles get only the header, the download state and,
					// when green, the duration.
					canvas.drawColor(color);
					canvas.drawText(_header, 10, 30, _whiteTextPaint);

					final String dlState = (_info.operation == null)? ("DL_State: " + ((_info.downloaded)? "DOWNLOADED" : "UNKNOWN")) : "DL_State: " + _info.operation.getState().toString();
					canvas.drawText(dlState, 10, 60, _whiteTextPaint);

					if(color == GREEN){
						canvas.drawText( (_info.downloadDuration != 0)?("DL_Dur: "+ Long.toString(_info.downloadDuration)) : "DL_Dur: N/A", 10, 90, _whiteTextPaint);
					}

				}
			}
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// super.onMeasure sets the measured dimension; the spec sizes are then kept as the preview
		// bounds, and they match the measured size when the parent passes EXACTLY specs, as
		// PeekabooController does.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this._width = MeasureSpec.getSize(widthMeasureSpec);
		this._height = MeasureSpec.getSize(heightMeasureSpec);
		this._previewBitmapRect.set(0, 0, _width, _height);
	}


	private Bitmap loadBitmapFromView(View view, int width, int height) {
		// RGB_565 uses 2 bytes per pixel and has no alpha channel, and the view draws in its own
		// coordinates, so anything outside the maximum dimension is clipped.
		Bitmap b = Bitmap.createBitmap( _maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);  
		Canvas c = new Canvas(b);
		view.draw(c); 
		return b;
	} 	


	/**
	 * Passing the operation already held does nothing. Otherwise the handler moves from the old
	 * operation's signal to the new one and runs once at once, so the drawn progress shows the new
	 * operation's current value, or 0 when it is null.
	 */
	public void setOperation(Operation<OperationProgress> operation) {
		if(_operation != operation) {
			if(_operation != null)
				_operation.getProgressSignal().remove(_progressChangeHandler);
			_operation = operation;
			if(_operation != null)
				_operation.getProgressSignal().add(_progressChangeHandler);
			_progressChangeHandler.onDispatch(_operation);
		}
	}

	/**
	 * A downloaded item is green whatever its operation state. Otherwise the operation state
	 * decides the colour; for example, PAUSED gives yellow and FAILED gives red. With no operation
	 * the default colour is kept.
	 */
	private int getColor(PeekabooInfo info){
		int color = (info.downloaded)? GREEN:DEFAULT;
		if(!info.downloaded && info.operation != null){
			switch (info.operation.getState()){
			case INITIALIZED:
				color = BLUE;
				break;
			case ACTIVE:
				color = BLUE;
				break;
			case PAUSED:
				color = YELLOW;
				break;
			case FAILED:
				color = RED;
				break;
			case CANCELLED:
				color = RED;
				break;

			case COMPLETED:
				color = GREEN;
				break;
			default:
				color = DEFAULT;
				break;
			}
		}
		return color;
	}

	/**
	 * The tile supplies no gesture listener.
	 */
	@Override
	public OnGestureListener getOnGestureListener() {
		return null;
	} 


}
