/*
 * Paints a scrim drawable over the system-window inset strips around a RelativeLayout, in the same
 * way as the frame and linear variants. Insets arrive through fitSystemWindows, which copies them
 * and posts a redraw. draw paints the drawable into top, bottom, left and right rectangles after
 * the children. The drawable is read from index 0 of the ScrimInsetsFrameLayout styleable, and the
 * view is registered as its callback only between attach and detach.
 */
package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		final TypedArray array = context.obtainStyledAttributes(attrs, 
			R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (array == null) {
			return;
		}

		// Without this attribute the drawable is null and draw paints nothing extra.
		scrimDrawable = array.getDrawable(0);
		array.recycle();
		// No own drawing until fitSystemWindows has insets and a non-null drawable.
		setWillNotDraw(true);
	}

  @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the scrim on the visible edges of the view.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}

  @Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Consuming the insets here stops them from being applied to the children as well.
		return true;
	}

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Lets the drawable invalidate this view while attached; the callback is dropped on detach.
    if (scrimDrawable != null) {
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
	
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
	
	public interface InsetsCallback {
	}

}
