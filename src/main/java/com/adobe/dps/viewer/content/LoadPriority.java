package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.content.delegates.IContentLifecycle;

/**
 * <p>
 * LoadPriority represents a prioritized load instruction: ContentType, LifecycleState associated with the Load operation and a sub priority.
 * </p>
 * <p>
 * ContentType values: OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND
 * </p>
 */
public class LoadPriority implements Comparable<LoadPriority> {

	/**
	 * Represents what kind of content is being rendered.
	 */
	public enum ContentType {
		/**
		 * Overlays in the viewport.
		 */
		OVERLAY_VIEWPORT, 
		/**
		 * Tiles in the viewport.
		 */
		TILE_VIEWPORT, 
		/**
		 * Declaration order matters: compareTo breaks final ties by ordinal, so reordering these
		 * constants changes load order.
		 */
		OVERLAY, 
		TILE_FOREGROUND, 
		OVERLAY_BACKGROUND, 
		TILE_BACKGROUND

	};

	private final ContentType _contentType;
	private final IContentLifecycle.LifecycleState _lifecycleState;
	private final int _subPriority;

	/**
	 * Instantiates a new LoadPriority
	 * 
	 * @param contentType specifies what kind of content is being rendered
	 * @param lifecycleState specifies what state is being worked on
	 * @param subPriority secondary priority within the same content type and state
	 */
	public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	/**
	 * Lower sorts first. TILE_BACKGROUND always comes first, then higher lifecycle ordinal, then
	 * lower sub priority, then higher content type ordinal. A null other sorts after this one.
	 */
	@Override
	public int compareTo(LoadPriority other) {
		if (other == null)
			return -1;

		// TILE_BACKGROUND content is ordered before all other content types
		if (_contentType == ContentType.TILE_BACKGROUND) {
			if (other._contentType != ContentType.TILE_BACKGROUND) {
				return -1;
			}
		} else {
			if (other._contentType == ContentType.TILE_BACKGROUND) {
				return 1;
			}
		}

		if (_lifecycleState.ordinal() > other._lifecycleState.ordinal()) {
			return -1;
		}
		if (other._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
			return 1;
		}

		// Only the sign is returned. For example, sub priority 2 against 5 gives -1.
		int value = _subPriority - other._subPriority;
		if (value > 0) {
			return 1;
		} else if (value < 0) {
			return -1;
		}
		// Returns the raw ordinal difference. For example, OVERLAY against TILE_FOREGROUND gives 3
		// - 2 = 1, so OVERLAY sorts after it.
		value = other._contentType.ordinal() - _contentType.ordinal();
		return value;
	}

	public ContentType getContentType() {
		return _contentType;
	}

	public IContentLifecycle.LifecycleState getLifecycleState() {
		return _lifecycleState;
	}

	public int getSubPriority() {
		return _subPriority;
	}

	@Override
	public String toString() {
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}

}
