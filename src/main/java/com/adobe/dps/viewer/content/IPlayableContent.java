/*
 * Exposes the delegate that controls this content's playback.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.content.delegates.IPlayable;

public abstract interface IPlayableContent {
	public abstract IPlayable getPlayDelegate();
}
