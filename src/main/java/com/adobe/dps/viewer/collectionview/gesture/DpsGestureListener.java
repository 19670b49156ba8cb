/*
 * Routes Android gesture and scale callbacks through a view tree whose root is given to setRoot.
 * On each down event it hit-tests visible children from the top-most down, prefers the deepest hit
 * view whose onDown accepts (either by implementing a listener or by supplying one), and records
 * that view's ViewGroup ancestors, nearest first. Later callbacks start at that target and bubble
 * outward through the recorded ancestors until one consumes the event, with an external listener
 * as the fallback for taps. Scroll deltas are shared out across several scrollers, and a scale
 * gesture that begins early enough switches the active detector and cancels the other views'
 * gestures. Tap flags carry state between the single-tap and double-tap callbacks so that one tap
 * is not delivered twice.
 */
package com.adobe.dps.viewer.collectionview.gesture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * onDown restores NORMAL once it passes its early returns. SCALE is set when a scale begins,
	 * and after that the scroll, fling, press and tap handlers return without delivering until the
	 * next onDown.
	 */
	public enum GestureDetectorType {
		NORMAL, SCALE
	}

	/**
	 * Top of the hit-test tree. A non-null root is what turns gesture delivery on.
	 */
	private View _root;
	/**
	 * View whose onDown accepted the current gesture. It is null when nothing accepted, which
	 * makes most handlers return early.
	 */
	private View _target = null;
	/**
	 * ViewGroup ancestors of _target, nearest first and root last; the target itself is never in
	 * the list. The list is empty when the root is the target or nothing accepted, and null after
	 * reset().
	 */
	private List<ViewGroup> _targetAncestors = null;
	private GestureDetectorType _activeDetector = GestureDetectorType.NORMAL;
	/**
	 * Stays false until setRoot gets a non-null view, and nothing in this class sets it back to
	 * false.
	 */
	private boolean _gesturesEnabled = false;
	/**
	 * Sum of absolute scroll distances on each axis since the last onDown; onScaleBegin compares
	 * it against the threshold.
	 */
	private PointF _gestureMagnitude = new PointF();
	/**
	 * Pixel size of the scale_threshold dimension resource, read once at construction.
	 */
	private float _gestureHandoffThreshold;

	// Flags that prevent tap events from being delivered erroneously. Android
	// triggers onSingleTapUp even when in double-tap, so we can only proceed
	// with delivering onSingleTapUp if we know that's the event we should be dealing with.
	private boolean _firstTapConsumed = false;
	/**
	 * Set when the second tap, or the double tap itself, was consumed. While it is set, onDown
	 * ignores new downs.
	 */
	private boolean _secondTapConsumed = false;
	/**
	 * Set by onDoubleTap when a second tap arrives. While it is set, scroll, fling and scale are
	 * ignored, and onUp clears all tap flags.
	 */
	private boolean _firstTapCompleted = false;

	/**
	 * Optional fallback. It hears every onDown that passes the early returns and gets the tap
	 * callbacks that no view in the chain consumed.
	 */
	private OnGestureListener.SimpleOnGestureListener _onGestureListener;
	/**
	 * True from onDown to the next onUp, whether or not a target was found. Scroll, fling and
	 * scale callbacks that arrive outside that window are dropped.
	 */
	private boolean _onDownReceived = false;

	@Inject
	public DpsGestureListener(Context context) {
		_gestureHandoffThreshold = context.getResources().getDimension(
				R.dimen.scale_threshold);
	}

	public void setRoot(View value) {

		_root = value;
		if (_root != null) {
			_gesturesEnabled = true;
		}
	}
	/** a SimpleGestureListener with which DpsGestureListener delegates to when receiving gestures.
	 * DpsGestureListener will first traverse the viewStack, attempting to handle the gestures with each View as it goes, eventually
	 * falling back to this listener if no View handles the gesture.*/
	public void setExternalOnGestureListener(OnGestureListener.SimpleOnGestureListener listener){
		_onGestureListener = listener;
	}

	@Override
	public boolean onDown(MotionEvent evt) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDown");
		if (!_gesturesEnabled)
			return false;

		// During a double tap whose second tap was consumed, the second down returns here before
		// _target is cleared, so the previous target and its ancestors stay in place.
		if (_secondTapConsumed) {
			// The double tap was consumed. Don't proceed.
			return false;
		}

		// Locate a gesture target.
		_target = null;
		_activeDetector = GestureDetectorType.NORMAL;

		// Restarts the scroll tally used by the scale handoff test.
		_gestureMagnitude.set(0, 0);
		
		_onDownReceived = true;
		if(_onGestureListener != null){
			// The return value is ignored, so the external listener never decides whether a target
			// is found.
			_onGestureListener.onDown(evt);
		}

		// A fresh list each time. The root goes in first and each deeper ViewGroup is inserted at
		// index 0, so the finished list runs from the nearest ancestor out to the root.
		_targetAncestors = new ArrayList<ViewGroup>();
		if (_root instanceof ViewGroup) {
			_targetAncestors.add(0, (ViewGroup) _root);
			boolean done = recursiveOnDownTargetFinder(evt, (ViewGroup) _root);
			if (done) {
				// The target's onDown already ran inside the search, which never offered onDown to
				// its ancestors, so they are notified here.
				callOnDowns(evt);
				return true;
			}

			// Drops the root entry, so a root-level target or no target leaves an empty ancestor
			// list.
			_targetAncestors.clear();
		}

		// No children? Use self as the gesture handler.
		if (_root instanceof OnGestureListener) {
			if (((OnGestureListener) _root).onDown(evt)) {
				_target = _root;
				// We have a target!
				return true;
			}
		} else if (_root instanceof HasOnGestureListener) {
			if (((HasOnGestureListener) _root).getOnGestureListener().onDown(
					evt)) {
				_target = _root;
				return true;
			}
		}

		return false;
	}

	/**
	 * Results are ignored: ancestors learn of the down but can't claim the gesture here.
	 */
	private void callOnDowns(MotionEvent evt) {
		for (ViewGroup v : _targetAncestors) {
			if (v instanceof OnGestureListener) {
				((OnGestureListener) v).onDown(evt);
			} else if (v instanceof HasOnGestureListener) {
				((HasOnGestureListener) v).getOnGestureListener().onDown(evt);
			}
		}
	}

	/**
	 * Depth-first search in which a hit ViewGroup's children are searched before the group itself
	 * is offered onDown, so the deepest accepting view wins. A group stays at index 0 of
	 * _targetAncestors only while its subtree is searched. Example: with root > A > B and a hit on
	 * B that B accepts, the list ends as [A, root] and _target is B.
	 */
	private boolean recursiveOnDownTargetFinder(MotionEvent evt,
			ViewGroup parent) {

		// Process children in reverse, to align with Android's touch
		// processing.
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {

			View c = parent.getChildAt(i);

			if (!UiUtils.childViewVisibilityTest(c)) {
				// Visibility test failed.
				continue;
			}

			if (!UiUtils.childViewHitTest(c, evt.getX(), evt.getY())) {
				// Hit test failed.
				continue;
			}

			// Recur.
			if (c instanceof ViewGroup) {
				_targetAncestors.add(0, (ViewGroup) c);

				boolean done = recursiveOnDownTargetFinder(evt, (ViewGroup) c);
				if (done) {
					return true;
				}

				// Pull out before going to the next sibling.
				_targetAncestors.remove(0);
			}

			// Then check if the child can handle the gesture.
			if (c instanceof OnGestureListener) {
				if (((OnGestureListener) c).onDown(evt)) {
					_target = c;
					// Found a target!
					return true;
				}
			} else if (c instanceof HasOnGestureListener) {
				if (((HasOnGestureListener) c).getOnGestureListener().onDown(
						evt)) {
					_target = c;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * None of the Android listener interfaces implemented here declares this method, so it runs
	 * only when called directly on release. It offers the up to the target and then to the
	 * ancestors nearest first, stopping at the first that returns true.
	 */
	public boolean onUp(MotionEvent e) {
		DpsLog.d(DpsLogCategory.GESTURE, "onUp");
		// Closes the window in which scroll, fling and scale are accepted.
		_onDownReceived = false;
		if (_firstTapCompleted) // if two quick taps happened while panning!
			resetTapFlags();
		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();
		boolean consumed = false;
		while (true) {
			if (target instanceof OnGestureListener) {
				if (((OnGestureListener) target).onUp(e)) {
					consumed = true;
					break;
				}
			} else if (target instanceof HasOnGestureListener
					&& ((HasOnGestureListener) target).getOnGestureListener()
							.onUp(e)) {
				consumed = true;
				break;
			}

			// Did we reach the end of the chain?
			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				// Nobody consumed the up. Because consumed stays false, the skip test in the loop
				// below never matches.
				target = null;
				break;
			}
		}

		// Every ancestor other than the consumer is sent onUp here, including ancestors already
		// offered it in the loop above.
		for (ViewGroup g : _targetAncestors) {
			if (consumed && g == target)
				continue;

			if (g instanceof OnGestureListener) {
				((OnGestureListener) g).onUp(e);
			} else if (g instanceof HasOnGestureListener) {
				((HasOnGestureListener) g).getOnGestureListener().onUp(e);
			}
		}

		return consumed;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScroll");
		if (_activeDetector != GestureDetectorType.NORMAL)
			return false;

		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		if (_firstTapCompleted) // if two quick taps happened while panning!
			return false;

		if (!_onDownReceived) {
			DpsLog.w(DpsLogCategory.GESTURE,
					"Received onScroll after onUp. Ignoring gesture.");
			return false;
		}

		// The scroll is counted before any view scrolls, so even an unconsumed scroll counts
		// toward refusing a later scale.
		updateGestureMagnitude(distanceX, distanceY);

		// Distances are rounded to whole pixels; for example, 2.6 and -0.4 become 3 and 0. The
		// do-while still offers a (0,0) request once.
		OnGestureListener.Vector2D deltaScrollerRequests = new OnGestureListener.Vector2D(
				Math.round(distanceX), Math.round(distanceY));
		View target = _target;
		ListIterator<ViewGroup> ancestorIter = _targetAncestors
				.listIterator();
		// We use ListIterator with index to keep track of the ancestorIter
		// position. Can't use foreach b/c we're
		// assigning target while iterating.

		do {
			// The index is 0 for the gesture target. For an ancestor, the iterator has just passed
			// it, so nextIndex()-1 is its index in _targetAncestors, and handleScroll walks back
			// over the nearer ancestors from there.
			int targetInd = target == _target ? 0 : Math.max(ancestorIter.nextIndex() - 1, 0);

			// For interfaces with specific returns, we check for existence in
			// the predicate and then branch
			// again in the action.
			if (target instanceof OnGestureListener) {
				Point temp = handleScroll((OnGestureListener) target,
						deltaScrollerRequests, _targetAncestors
								.listIterator(targetInd));
				// After a view scrolls, the remainder goes back to the gesture target first.
				// ancestorIter keeps its place, so the walk then resumes past the ancestor that
				// scrolled. Example: for a request of (10,0) the target declines and the nearest
				// ancestor takes (6,0); the target is then offered (4,0), and if it declines, the
				// next ancestor gets it.
				if (temp != null && !temp.equals(0, 0)) {
					// If the movement was handled, adjust the request and the
					// target and carry on.
					deltaScrollerRequests.x -= temp.x;
					deltaScrollerRequests.y -= temp.y;
					target = _target;
					continue;
				}
			} else if (target instanceof HasOnGestureListener) {
				Point temp = handleScroll(
						((HasOnGestureListener) target).getOnGestureListener(),
						deltaScrollerRequests, _targetAncestors
								.listIterator(targetInd));
				// As in the branch above, a zero result here counts as not handled, and the walk
				// moves on to the next ancestor.
				if (temp != null && !temp.equals(0, 0)) {
					deltaScrollerRequests.x -= temp.x;
					deltaScrollerRequests.y -= temp.y;
					target = _target;
					continue;
				}
			}

			if (ancestorIter.hasNext())
				target = ancestorIter.next();
			else
				target = null;
		} while (!deltaScrollerRequests.equals(0, 0) && target != null);

		// We return true regardless of whether or not our parents consume because we still want to override the default
		// scrolling.
		return true;
	}

	/**
	 * Asks the scroller for a ScrollDescriptor through canScroll, and returns null when it can't
	 * scroll. Otherwise the descriptor's delta is narrowed by allowScroll on the ancestors nearer
	 * the target and by the target itself. The result of doScroll is the part of the request
	 * actually consumed.
	 */
	private OnGestureListener.Vector2D handleScroll(OnGestureListener target,
			OnGestureListener.Vector2D deltaScrollerRequests, ListIterator<ViewGroup> ancestors) {
		OnGestureListener.ScrollDescriptor desc = target.canScroll(deltaScrollerRequests);
		if (desc != null) {
			// If this scroller can scroll, note the allowable delta.
			OnGestureListener.Vector2D allowedDelta = desc.delta;

			// Turn back around and step back up the ancestor tree.
			while (ancestors.hasPrevious()) {
				ViewGroup parent = ancestors.previous();
				if (parent == target)
					continue;

				// check if any parent interferes with this allowed delta.
				if (parent instanceof OnGestureListener) {
					allowedDelta = ((OnGestureListener) parent)
							.allowScroll(allowedDelta);
				} else if (parent instanceof HasOnGestureListener) {
					allowedDelta = ((HasOnGestureListener) parent)
							.getOnGestureListener().allowScroll(allowedDelta);
				}
			}
			// The scroller may not be the gesture target itself, so let the target restrict the delta too.
			if(target != _target && _target instanceof OnGestureListener){
				allowedDelta = ((OnGestureListener)_target).allowScroll(allowedDelta);
			} else if (!(_target instanceof OnGestureListener) && _target instanceof HasOnGestureListener) {
				OnGestureListener targetListener = ((HasOnGestureListener) _target).getOnGestureListener();
				if (targetListener != target)
					allowedDelta = targetListener.allowScroll(allowedDelta);
			}

			// doScroll gets both the narrowed delta and the full request, and onScroll subtracts
			// its return value from the request.
			OnGestureListener.Vector2D consumedRequest = target.doScroll(allowedDelta, deltaScrollerRequests, desc);
			return consumedRequest;
		}

		return null;
	}

	private void updateGestureMagnitude(float distanceX, float distanceY) {
		// Absolute values, so back-and-forth motion still adds up: scrolling +5 and then -5 on x
		// gives 10.
		_gestureMagnitude.x += Math.abs(distanceX);
		_gestureMagnitude.y += Math.abs(distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Bubbles from the target outward and stops at the first view that returns true. There is
		// no fallback to the external listener.
		DpsLog.d(DpsLogCategory.GESTURE, "onFling");
		if (_firstTapCompleted) // if two quick taps happened while panning!
			return false;

		if (_activeDetector != GestureDetectorType.NORMAL)
			return false;

		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		if (!_onDownReceived) {
			DpsLog.w(DpsLogCategory.GESTURE,
					"Received onFling after onUp. Ignoring gesture.");
			return false;
		}
		
		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof OnGestureListener) {
				if (((OnGestureListener) target).onFling(e1, e2, velocityX,
						velocityY)) {
					return true;
				}
			} else if (target instanceof HasOnGestureListener
					&& ((HasOnGestureListener) target).getOnGestureListener()
							.onFling(e1, e2, velocityX, velocityY)) {
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null) {
				break;
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Goes only to the first view in the chain that has a gesture listener at all, because
		// this callback returns nothing that could keep it bubbling.
		DpsLog.d(DpsLogCategory.GESTURE, "onLongPress");
		
		if (_activeDetector != GestureDetectorType.NORMAL)
			return;

		if (!_gesturesEnabled)
			return;

		if (_target == null)
			return;

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();
		while (true) {
			if (target instanceof OnGestureListener) {
				((OnGestureListener) target).onLongPress(e);
				return;
			} else if (target instanceof HasOnGestureListener) {
				((HasOnGestureListener) target).getOnGestureListener()
						.onLongPress(e);
				return;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Delivered like onLongPress: the first view in the chain with a gesture listener gets it,
		// and the walk stops there.
		DpsLog.d(DpsLogCategory.GESTURE, "onShowPress");
		if (_activeDetector != GestureDetectorType.NORMAL)
			return;

		if (!_gesturesEnabled)
			return;

		if (_target == null)
			return;

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof OnGestureListener) {
				((OnGestureListener) target).onShowPress(e);
				return;
			} else if (target instanceof HasOnGestureListener) {
				((HasOnGestureListener) target).getOnGestureListener()
						.onShowPress(e);
				return;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return;
		}
	}

	// OnGestureListener.onSingleTapUp()
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Bubbles to the first consumer and records which tap it took: before onDoubleTap has run
		// it is the first tap, and after it the second. onSingleTapConfirmed and onDoubleTapEvent
		// check these flags.
		DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapUp");
		if (_activeDetector != GestureDetectorType.NORMAL)
			return false;

		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof OnGestureListener) {
				if (((OnGestureListener) target).onSingleTapUp(e)) {
					if (!_firstTapCompleted)
						_firstTapConsumed = true;
					else
						_secondTapConsumed = true;
					return true;
				}
			} else if (target instanceof HasOnGestureListener
					&& ((HasOnGestureListener) target).getOnGestureListener()
							.onSingleTapUp(e)) {
				if (!_firstTapCompleted)
					_firstTapConsumed = true;
				else
					_secondTapConsumed = true;
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return false;
		}
	}

	// OnDoubleTapListener.onSingleTapConfirmed()
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Runs when no second tap followed. A first tap already consumed through onSingleTapUp is
		// not delivered again, and every path clears the tap flags, so the tap sequence ends here.
		DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapConfirmed");

		if (_activeDetector != GestureDetectorType.NORMAL
				|| !_gesturesEnabled) {
			resetTapFlags();
			return false;
		}

		if (_firstTapConsumed) {
			// Consume and return.
			resetTapFlags();
			return false;
		}

		resetTapFlags();

		// With no target, only the external listener can take the confirmed tap.
		if (_target == null) {
			if (_onGestureListener != null) {
				return _onGestureListener.onSingleTapConfirmed(e);
			}
			return false;
		}

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			// Double-tap callbacks look for OnDoubleTapListener or HasOnDoubleTapListener rather
			// than the gesture listener types used elsewhere.
			if (target instanceof GestureDetector.OnDoubleTapListener) {
				if (((GestureDetector.OnDoubleTapListener) target).onSingleTapConfirmed(e))
					return true;
			} else if (target instanceof HasOnDoubleTapListener
					&& ((HasOnDoubleTapListener) target)
							.getOnDoubleTapListener().onSingleTapConfirmed(e)) {
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if(target == null && _onGestureListener != null) {
				return _onGestureListener.onSingleTapConfirmed(e);
				}
			if(target == null)
				return false;
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTap");
		// Marked before the checks, so scroll, fling and scale are ignored from here until the
		// flags are cleared; the refusal branch below clears them at once.
		_firstTapCompleted = true;
		if (_activeDetector != GestureDetectorType.NORMAL
				|| !_gesturesEnabled) {
			resetTapFlags();
			return false;
		}
		// A consumed first tap blocks the double tap. The flags stay set, and the next onUp clears
		// them.
		if (_firstTapConsumed)
			return false;
		
		if (_target == null) {
			if (_onGestureListener != null) {
				return _onGestureListener.onDoubleTap(e);
			}
			return false;
		}

		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof GestureDetector.OnDoubleTapListener) {
				if (((GestureDetector.OnDoubleTapListener) target).onDoubleTap(e)) {
					// Consuming the double tap marks both taps, so onDoubleTapEvent and the second
					// tap's onDown ignore the rest of the sequence.
					_firstTapConsumed = true;
					_secondTapConsumed = true;
					return true;
				}
			} else if (target instanceof HasOnDoubleTapListener
					&& ((HasOnDoubleTapListener) target)
							.getOnDoubleTapListener().onDoubleTap(e)) {
				_firstTapConsumed = true;
				_secondTapConsumed = true;
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null) {
				if (_onGestureListener != null) {
					return _onGestureListener.onDoubleTap(e);
				}
				return false;
			}
		}

	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTapEvent");
		
		if (_activeDetector != GestureDetectorType.NORMAL
				|| !_gesturesEnabled)
			return false;

		if (_target == null) {
			if (_onGestureListener != null) {
				return _onGestureListener.onDoubleTapEvent(e);
			}
			return false;
		}

		// The release of an unconsumed second tap goes through onSingleTapUp, and its boolean
		// result is stored as whether the second tap was consumed.
		if (!_secondTapConsumed && e.getActionMasked() == MotionEvent.ACTION_UP) {
			// This function is called for the down, move and up events of
			// the second tap. Deliver the up event as a single tap.
			_secondTapConsumed = onSingleTapUp(e);
			return false;
		} else if (_firstTapConsumed || _secondTapConsumed) {
			// A tap of this tap sequence was already consumed. Ignore it.
			return false;
		}

		// Only down and move events of a sequence with neither tap consumed reach this chain.
		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof GestureDetector.OnDoubleTapListener) {
				if (((GestureDetector.OnDoubleTapListener) target).onDoubleTapEvent(e)) {
					_secondTapConsumed = true;
					return true;
				}
			} else if (target instanceof HasOnDoubleTapListener
					&& ((HasOnDoubleTapListener) target)
							.getOnDoubleTapListener().onDoubleTapEvent(e)) {
				_secondTapConsumed = true;
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null) {
				if (_onGestureListener != null) {
					return _onGestureListener.onDoubleTapEvent(e);
				}
				return false;
			}
		}

	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Unlike the other handlers, this one doesn't test _activeDetector, so scale updates
		// bubble to the first view that returns true in either mode.
		DpsLog.d(DpsLogCategory.GESTURE, "onScale");
		
		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		if (_firstTapCompleted) // if two quick taps happened while panning!
			return false;

		if (!_onDownReceived) {
			DpsLog.w(DpsLogCategory.GESTURE,
					"Received onScale after onUp. Ignoring gesture.");
			return false;
		}
		
		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
				if (((ScaleGestureDetector.OnScaleGestureListener) target).onScale(detector))
					return true;
			} else if (target instanceof HasOnScaleGestureListener
					&& ((HasOnScaleGestureListener) target)
							.getOnScaleGestureListener().onScale(detector)) {
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return false;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		DpsLog.d(DpsLogCategory.GESTURE, "onScaleBegin");
		
		if (!_gesturesEnabled)
			return false;

		if (_target == null)
			return false;

		if (_firstTapCompleted) // if two quick taps happened while panning!
			return false;

		// Refuses once the gesture has moved too far. Horizontal movement over the threshold
		// counts only while not already scaling, but vertical movement over it counts in any mode,
		// because the SCALE test applies only to the x check. Example with a 20 px threshold:
		// scrolls of 8, 7 and 9 px on x total 24, so a scale that starts after them is refused.
		if ((_activeDetector != GestureDetectorType.SCALE && _gestureMagnitude.x > _gestureHandoffThreshold)
				|| _gestureMagnitude.y > _gestureHandoffThreshold)
			return false;

		if (!_onDownReceived) {
			DpsLog.w(DpsLogCategory.GESTURE,
					"Received onScaleBegin after onUp. Ignoring gesture.");
			return false;
		}
		
		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
				if (((ScaleGestureDetector.OnScaleGestureListener) target).onScaleBegin(detector)) {
					// We got a new winner and should cancel the previous
					// one since we're switching gesture types.
					if (_activeDetector != GestureDetectorType.SCALE) {
						// Cancellation happens only on the switch into SCALE. _target is left
						// unchanged, so later callbacks still start from the original target.
						_activeDetector = GestureDetectorType.SCALE;
						cancelPreviousTargetGestures(target);
					}
					return true;
				}
			} else if (target instanceof HasOnScaleGestureListener
					&& ((HasOnScaleGestureListener) target)
							.getOnScaleGestureListener().onScaleBegin(detector)) {
				// We got a new winner and should cancel the previous one
				// since we're switching gesture types.
				if (_activeDetector != GestureDetectorType.SCALE) {
					_activeDetector = GestureDetectorType.SCALE;
					cancelPreviousTargetGestures(target);
				}
				return true;
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return false;
		}
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// This handler doesn't stop at the first listener: the target and every ancestor with a
		// scale listener are told that the scale ended.
		DpsLog.d(DpsLogCategory.GESTURE, "onScaleEnd");
		if (!_gesturesEnabled)
			return;

		if (_target == null)
			return;

		if (_firstTapCompleted) // if two quick taps happened while panning!
			return;

		if (!_onDownReceived) {
			DpsLog.w(DpsLogCategory.GESTURE,
					"Received onScaleEnd after onUp. Ignoring gesture.");
			return;
		}
		
		View target = _target;
		Iterator<ViewGroup> ancestorIter = _targetAncestors.iterator();

		while (true) {
			if (target instanceof ScaleGestureDetector.OnScaleGestureListener) {
				((ScaleGestureDetector.OnScaleGestureListener) target).onScaleEnd(detector);
			} else if (target instanceof HasOnScaleGestureListener) {
				((HasOnScaleGestureListener) target)
						.getOnScaleGestureListener().onScaleEnd(detector);
			}

			if (ancestorIter.hasNext()) {
				target = ancestorIter.next();
			} else {
				target = null;
			}

			if (target == null)
				return;
		}
	}

	/**
	 * Sends onCancel to the old target unless it is the view that won the scale, and to every
	 * recorded ancestor except that view, so the winner keeps its gesture.
	 */
	private void cancelPreviousTargetGestures(View newTarget) {
		if (_target == null)
			return;

		if (_target != newTarget) {
			if (_target instanceof OnGestureListener) {
				((OnGestureListener) _target).onCancel();
			} else if (_target instanceof HasOnGestureListener) {
				((HasOnGestureListener) _target).getOnGestureListener()
						.onCancel();
			}
		}

		// in case newTarget is in the old target's ancestry, don't cancel it.
		for (ViewGroup target : _targetAncestors) {
			if (target == newTarget)
				continue;
			if (target instanceof OnGestureListener) {
				((OnGestureListener) target).onCancel();
			} else if (target instanceof HasOnGestureListener) {
				((HasOnGestureListener) target).getOnGestureListener()
						.onCancel();
			}
		}
	}
	
	/**
	 * Ends a tap sequence. onUp calls it after a double tap, onSingleTapConfirmed calls it on
	 * every path, and onDoubleTap calls it when refused.
	 */
	private void resetTapFlags() {
		_firstTapConsumed = false;
		_secondTapConsumed = false;
		_firstTapCompleted = false;
	}
	
	/**
	 * Drops the target, its ancestors and the external listener, but leaves _root,
	 * _gesturesEnabled, the tap flags and _onDownReceived as they are. With _target null, the
	 * handlers return before touching the null ancestor list.
	 */
	public void reset() {
		_target = null;
		_targetAncestors = null;
		_onGestureListener = null;
	}
}
