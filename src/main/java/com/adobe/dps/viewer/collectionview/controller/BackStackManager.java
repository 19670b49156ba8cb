/*
 * Keeps a bounded last-in-first-out history of collection elements, each with the article scroll
 * position to restore. Push, pop and clear are all synchronized on the manager instance, so calls
 * from different threads do not interleave.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.model.ScrollPosition;
import com.adobe.dps.viewer.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager
{
	public static class BackStackEntry
	{
		private final CollectionElement _element;
		private final ScrollPosition _articlePosition;

		public BackStackEntry(CollectionElement element, ScrollPosition articlePos)
		{
			_element = element;
			_articlePosition = articlePos;
		}

		public CollectionElement getElement()
		{
			return _element;
		}

		public ScrollPosition getArticlePosition()
		{
			return _articlePosition;
		}
	}

	private Stack<BackStackEntry> _backStacks;
	
	public BackStackManager()
	{
		_backStacks = new Stack<BackStackEntry>();
	}
		
	
	public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePos)
	{
		// When the stack holds more than 26 entries, the oldest one at the bottom is dropped, so
		// it never exceeds 27 after a push.
		if (_backStacks.size() > 26)
			_backStacks.remove(0);

		BackStackEntry entry = new BackStackEntry(element, articlePos);
		_backStacks.push(entry);
	}

	
	public synchronized BackStackEntry popFromBackStack()
	{
		// Returns null on an empty stack instead of throwing EmptyStackException.
		if (!_backStacks.empty())
			return _backStacks.pop();
		return null;
	}
	
	public synchronized void clear(){
		_backStacks.clear();
	}
}
