/*
 * Video controls that change the video view's system UI flags as they are shown or hidden, but
 * only when the activity was in multi-window mode or immersive mode was enabled at construction.
 * Both conditions are read once in the constructor, and the context must be an Activity.
 */
package com.adobe.dps.viewer.content.overlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.dps.viewer.utils.DeviceUtils;

import javax.inject.Inject;

/**
 * Custom Video Controls object that knows about fullscreen mode for video presentations
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
	private final boolean _isInMultiWindowMode;
	private final boolean _immersiveModeEnabled;
	@Inject DeviceUtils _deviceUtils;

	public FullscreenCustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled((Activity)context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Multi-window mode exists from API level N; on earlier levels it counts as off.
			_isInMultiWindowMode = ((Activity)context).isInMultiWindowMode();
		}
		else
		{
			_isInMultiWindowMode = false;
		}
	}


	@SuppressLint("InlinedApi")
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if (_isInMultiWindowMode || _immersiveModeEnabled)
		{
			if (_videoView != null)
			{
				final int SYSTEM_UI_FLAG_LOW_PROFILE = 0x00000001;
				// Visible controls keep the stable full-screen layout but let the system bars
				// show; hidden controls add the flags that hide the navigation and status bars in
				// immersive mode and dim them.
				if (visibility == VISIBLE)
				{
					_videoView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				}
				else
				{
					_videoView.setSystemUiVisibility(
						SYSTEM_UI_FLAG_LOW_PROFILE |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
		}
	}
}
