package com.adobe.dps.viewer.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks in the manner of Android's GestureDetector, extended with
 * scrolling.
 */
public interface OnGestureListener {

  /**
   * A 2D vector containing a point.
   */
  public static class Vector2D extends Point {

    /**
     * Required for android parcel API.
     */
    public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
      // Starts at (0, 0) and lets Point.readFromParcel overwrite both coordinates, so the read
      // order matches what Point writes.
      @Override
      public Vector2D createFromParcel(final Parcel in) {
        final Vector2D v = new Vector2D(0, 0);
        v.readFromParcel(in);
        return v;
      }

      // Array factory required by the Parcelable.Creator contract; every element of the new array
      // starts as null.
      @Override
      public Vector2D[] newArray(final int size) {
        return new Vector2D[size];
      }
    };

    /**
     * Create a new vector.
     * 
     * @param x
     *          X.
     * @param y
     *          Y.
     */
    public Vector2D(final int x, final int y) {
      super(x, y);
    }

    /**
     * Copy-ctor.
     * 
     * @param v
     *          Another vector to copy.
     */
    public Vector2D(final Vector2D v) {
      // Copies the coordinates, so later changes to the source leave this vector unchanged.
      super(v.x, v.y);
    }
  }

  /**
   * Describes how the object is scrolling.
   * 
   */
  class ScrollDescriptor {
    /**
     * Both vectors start at (0, 0), so a fresh descriptor reports no pixels consumed and none
     * wanted until an implementer fills it in.
     */
    public Vector2D consumed = new Vector2D(0, 0); // Amount of pixels consumed
                                                   // by this object as it
                                                   // scrolls.
    public Vector2D delta = new Vector2D(0, 0); // Amount of pixels this object
                                                // would like.
  }

  /**
   * Notified when a tap occurs with the down {@link MotionEvent} that triggered
   * it.
   * 
   * @param e
   *          The down motion event.
   *          {@link #canScroll(Vector2D)} would be appropriate
   *          for this stage.
   * @return true if the this listener can claim this event. A false result
   *         indicates this listener can be safely disregarded for subsequent
   *         gestures and events.
   */
  boolean onDown(MotionEvent e);

  /**
   * The user has performed a down {@link MotionEvent} and not performed a
   * move or up yet. This event is meant to provide feedback to the user that
   * the event has happened, as opposed to {@link #onSingleTapUp(MotionEvent)}
   * and {@link #onLongPress(MotionEvent)} which represent more severe user
   * actions.
   * 
   * @param e
   *          The down motion event.
   */
  void onShowPress(MotionEvent e);

  /**
   * Notified when a tap occurs with the up {@link MotionEvent} that triggered
   * it.
   * 
   * @param e
   *          The up motion event that completed the tap.
   * @return true if the event is consumed, else false.
   */
  boolean onSingleTapUp(MotionEvent e);

  /**
   * Asks this object whether it can scroll by the given vector.
   * 
   * @param e
   *          The vector to scroll.
   * @return A descriptor of how much the object is scrolling, or null.
   */
  ScrollDescriptor canScroll(Vector2D e);

  /**
   * Dispatches a scroll "event" to this object.
   * 
   * @param delta
   *          An estimate of how many pixels the scroll would like to scroll.
   * @param contentSize
   *          The size of content that the source of the event would like to
   *          scroll.
   * @param descriptor
   *          The scroll descriptor of this object.
   * @return A 2D vector indicating how much is actually scrolled.
   */
  Vector2D doScroll(Vector2D delta, Vector2D contentSize, ScrollDescriptor descriptor);

  /**
   * Notified when a long press occurs with the initial on down
   * {@link MotionEvent} that trigged it.
   * 
   * @param e
   *          The initial on down motion event that started the longpress.
   */
  void onLongPress(MotionEvent e);

  /**
   * Notified of a fling event when it occurs with the initial on down
   * {@link MotionEvent} and the matching up {@link MotionEvent}. The
   * calculated velocity is supplied along the x and y axis in pixels per
   * second.
   * 
   * @param e1
   *          The first down motion event that started the fling.
   * @param e2
   *          The move motion event that triggered the current onFling.
   * @param velocityX
   *          The velocity of this fling measured in pixels per second along the
   *          x axis.
   * @param velocityY
   *          The velocity of this fling measured in pixels per second along the
   *          y axis.
   * @return true if the event is consumed, else false.
   */
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

  /**
   * Returns the part of the given scroll vector that this component can
   * scroll.
   * 
   * @param e2
   *          The distance movement vector to scroll.
   * 
   * @return A subset of e2 that the current component can feasibly scroll.
   */
  Vector2D allowScroll(Vector2D e2);

  /**
   * A notification that the current gesture has stopped.
   */
  void onCancel();

  /**
   * Default implementation of {@link OnGestureListener} and
   * {@link GestureDetector.OnDoubleTapListener} that handles nothing.
   */
  public class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Reports the fling as unconsumed so that other handlers can take it.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
      return false;
    }

    @Override
    public Vector2D allowScroll(final Vector2D e2) {
      // Allows the whole requested scroll and returns the same instance, not a copy; for example,
      // (12, -5) comes back as (12, -5).
      return e2;
    }

    /**
     * The double-tap callbacks all report the event as unconsumed.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
      return false;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
      return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
      return false;
    }

    /**
     * Returning false marks this listener as one that can be disregarded for the rest of the
     * gesture, as the onDown contract describes.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
      // NO-OP.
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
      return false;
    }

    /**
     * Null means this listener takes no part in scrolling, so callers must handle a null
     * descriptor.
     */
    @Override
    public ScrollDescriptor canScroll(Vector2D e1) {
      return null;
    }

    /**
     * Returns null rather than a zero vector, so callers that read the scrolled amount must check
     * for null.
     */
    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D contentSize, ScrollDescriptor descriptor) {
      return null;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
      // NO-OP.
    }

    @Override
    public void onCancel() {
      // NO-OP.
    }

    /**
     * Reports the lifted pointer as unconsumed.
     */
    @Override
    public boolean onUp(MotionEvent e) {
      return false;
    }

  }

  /**
   * Notified when the pointer is lifted.
   * 
   * @param e
   *          The up motion event.
   * @return true if the event is consumed, else false.
   */
  boolean onUp(MotionEvent e);
}
