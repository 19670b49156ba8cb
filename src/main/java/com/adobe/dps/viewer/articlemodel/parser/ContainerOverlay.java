/*
 * Holds a group of child overlays together with layout, scrolling, visibility, state and event
 * settings; the constructor sets the defaults and creates the three collections, which are final
 * and start empty.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.articlemodel.BindableOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A container overlay consists of a group of overlays. This is useful in managing overlays.
 *
 */
class ContainerOverlay extends BindableOverlay
{

	enum LayoutPolicy
	{
		NONE("none"), SNAP("snap");
		private String _name;

		private LayoutPolicy(String name)
		{
			_name = name;
		}

		public String toString()
		{
			return _name;
		}

		/**
		 * Matches by exact, case-sensitive comparison against each constant's printable name, so
		 * "snap" gives SNAP but "Snap", null or any other text throws IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence value)
		{
			if (value != null)
			{
				for (LayoutPolicy enumValue : values())
				{
					if (enumValue.toString().contentEquals(value))
						return enumValue;
				}
			}

			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	};

	public LayoutPolicy layoutPolicy;
	public boolean showScrollIndicators;
	public boolean hiddenUntilTriggered;
	public String defaultState;
	public boolean circularViewEnabled;
	public int stateTransitionDuration;
	public final List<Overlay> children;

	/**
	 * A LinkedHashMap keeps its keys in insertion order, so iterating it follows the order in
	 * which entries were added.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates;
	public final List<OverlayEvent> overlayEvents;

	public ContainerOverlay(String instanceName)
	{
		super(instanceName);
		layoutPolicy = LayoutPolicy.NONE;
		showScrollIndicators = true;
		hiddenUntilTriggered = false;
		circularViewEnabled = false;
		stateTransitionDuration = 500;
		children = new ArrayList<Overlay>();
		overlayStates = new LinkedHashMap<String, Set<String>>();
		overlayEvents = new ArrayList<OverlayEvent>();
	}
}
