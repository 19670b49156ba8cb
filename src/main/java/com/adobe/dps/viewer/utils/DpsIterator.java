/*
 * Iterates a list starting from an initial index range. It yields that range in order, then
 * alternates below and above it, with TraversalType choosing which side comes first. At a list
 * edge it either wraps around or continues on the other side. next returns the item at
 * _currentIndex and advances it, using getNextIndex once outside the range; traversal ends when
 * _currentIndex becomes -1 after every index has been returned.
 */
package com.adobe.dps.viewer.utils;

import java.util.Iterator;
import java.util.List;

public class DpsIterator<T> implements Iterator<T> {
	
	public enum TraversalType {
		/**
		 * Traverses the initial index range in order, then outward from it, higher index first.
		 */
		OUTWARD_HIGH_INDEX_FIRST,
		
		/**
		 * Traverses the initial index range in order, then outward from it, lower index first.
		 */
		OUTWARD_LOW_INDEX_FIRST;
	}
	/**
	 * Index that the next call to next returns; -1 marks the end of traversal.
	 */
	private int _currentIndex = 0;
	/**
	 * The backward and forward counters hold the lowest and highest indices reached so far. Each
	 * steps one outward when its side is visited, and may leave the list bounds before
	 * getNextIndex maps it back.
	 */
	private int _backwardCounter = 0;
	private int _forwardCounter = 0;
	/**
	 * Counts outward steps; its parity picks the side, and together with the range length it
	 * decides when traversal stops.
	 */
	private int _numIterations = 0;
	private final int _firstInitialIndex;
	private final int _lastInitialIndex;
	private final List<T> _list;
	private final TraversalType _traversalType;
	private final boolean _wrapsAround;
	
	private DpsIterator(List<T> list, int firstIndex, int lastIndex, TraversalType traversalType, boolean wrapsAround) {
		if (list != null) {
			// An empty list skips the index checks; hasNext then returns false, because no index
			// is below size 0.
			if (!list.isEmpty()) {
				if (firstIndex < 0 || firstIndex >= list.size()) {
					throw new IllegalArgumentException("First index " + firstIndex + " is not contained within the list size " + list.size());
				}
				if (lastIndex < 0 || lastIndex >= list.size()) {
					throw new IllegalArgumentException("Last index " + lastIndex + " is not contained within the list size " + list.size());
				}
				if (lastIndex < firstIndex) {
					throw new IllegalArgumentException("Last index " + lastIndex + " must be greater than or equal to first index " + firstIndex);
				}
			}
			_firstInitialIndex = firstIndex;
			_lastInitialIndex = lastIndex;
			_list = list;
			_currentIndex = _backwardCounter = _firstInitialIndex;
			_forwardCounter = _lastInitialIndex;
			_traversalType = traversalType;
			_wrapsAround = wrapsAround;
		} else {
			throw new IllegalArgumentException("List must not be null");
		}
	}
	
	public DpsIterator(List<T> list, int startIndex, TraversalType traversalType, boolean wrapsAround) {
		this(list, startIndex, startIndex, traversalType, wrapsAround);
	}
	@Override
	public boolean hasNext() {
		// False after the end marker -1, and for an empty list.
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next() {
		final T nextItem = _list.get(_currentIndex);
		
		// Inside the initial range, below its last index, the iterator just steps forward; at or
		// beyond the range it steps outward.
		if (_currentIndex < _firstInitialIndex || _currentIndex >= _lastInitialIndex) {
			switch (_traversalType) {
				case OUTWARD_LOW_INDEX_FIRST:
				case OUTWARD_HIGH_INDEX_FIRST:
					// Stops once every index of the list has been returned, which bounds traversal when
					// wrapping.
					_currentIndex = (_numIterations + _lastInitialIndex - _firstInitialIndex + 1 >= _list.size()) ? -1 : getNextIndex();
					break;
					
				default:
					throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		} else {
			_currentIndex++;
		}
		
		return nextItem;
	}
	
	/**
	 * Example with size 5, start 2, OUTWARD_HIGH_INDEX_FIRST: the steps give 3, 1, 4, 0, so
	 * traversal is 2, 3, 1, 4, 0. OUTWARD_LOW_INDEX_FIRST would give 2, 1, 3, 0, 4.
	 */
	private int getNextIndex() {
		int nextIndex = 0;
		switch (_traversalType) {
			case OUTWARD_LOW_INDEX_FIRST:
				nextIndex = (_numIterations++ % 2 == 0) ? --_backwardCounter : ++_forwardCounter;
				break;
				
			case OUTWARD_HIGH_INDEX_FIRST:
				nextIndex = (_numIterations++ % 2 == 0) ? ++_forwardCounter : --_backwardCounter;
				break;
				
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}

		if (nextIndex < 0) {
			// Without wrapping, an index that runs off the low end moves to the high side instead.
			// For example, size 5, start 0, LOW first: the backward step gives -1, so the forward
			// counter is used and yields 1. With wrapping, -1 becomes 4.
			nextIndex = _wrapsAround ? _list.size() + nextIndex : ++_forwardCounter;
		} else if (nextIndex >= _list.size()) {
			// With wrapping, for example size 5, start 4, HIGH first: the forward step 5 becomes 5
			// % 5 = 0, giving traversal 4, 0, 3, 1, 2. Without wrapping it steps backward to 3
			// instead.
			nextIndex = _wrapsAround ? nextIndex % _list.size() : --_backwardCounter;
		}
		
		return nextIndex;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not implemented.");
	}
	
	public int getIndexOfNextItem() {
		// Returns -1 once the iterator is exhausted, matching the end marker.
		return hasNext() ? _currentIndex : -1;
	}

}
