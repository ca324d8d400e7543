/*
 * RelativeLayout that paints one drawable over the top, bottom, left and right inset strips, on
 * top of its children, after the system reports window insets. The drawable comes from the first
 * attribute of the ScrimInsetsFrameLayout styleable. Drawing stays off until both insets and a
 * drawable are present, and the drawable is this view's callback only while the view is attached.
 */
package com.garvalix.alquranfull.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * <p>A layout that draws a scrim drawable over the inset areas at the edges of its contents.</p>
 *
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  /**
   * Shared by all four strips, so drawing a frame needs no new Rect.
   */
  private Rect scrimBounds = new Rect();

  /**
   * Null before fitSystemWindows is first called, which keeps draw from painting early.
   */
  private Rect insets;

  private Drawable scrimDrawable;

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    initAttributes(context, attributeSet, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);

    initAttributes(context, attributeSet, defStyleAttr);
  }

  private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
    TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
        R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
    if (typedArray == null) {
      return;
    }

    // Reads the first styleable attribute, then recycles the array immediately.
    scrimDrawable = typedArray.getDrawable(0);
    typedArray.recycle();

    // Drawing is off until fitSystemWindows knows whether a scrim exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // The children draw first, and the scrim is painted over them.
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int saved = canvas.save();

      // Offsetting by the scroll position keeps the strips on the visible edges during scrolling.
      canvas.translate(getScrollX(), getScrollY());

      // Top edge
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom edge
      scrimBounds.set(0, height - insets.bottom, width, height);
      // A 1440 by 2560 view with insets top 84 and bottom 168 gets the strip (0, 2392, 1440,
      // 2560). The side strips then cover y 84 to 2392, with no overlap at the corners.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left edge
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right edge
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Undoes the translation by returning to the saved canvas state.
      canvas.restoreToCount(saved);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A private copy, so later edits to the passed Rect leave the scrim unchanged.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true consumes the insets, so they are not passed further down to the children.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
      // Lets the drawable invalidate this view when it changes; the link is removed again on
      // detach.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  /**
   * @param callback OnInsetsCallback instance
   */
  public void setOnInsetsCallback(OnInsetsCallback callback) {
    insetsCallback = callback;
  }

  public interface OnInsetsCallback {
  }
}
