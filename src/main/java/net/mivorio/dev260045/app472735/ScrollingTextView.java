/*
 * A TextView that always reports itself as focused, so TextView behaviour tied to focus, such as a
 * marquee, stays active; focus and window-focus losses never reach the superclass.
 */
package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

  @Override
	public boolean isFocused() {
		return true; 
	}

  @Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Only a gain of focus is passed up; a loss is dropped, so the view keeps acting focused.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
  
  @Override
  public void onWindowFocusChanged(boolean focused) {
      if (focused) {
          super.onWindowFocusChanged(focused);
      }
  }
}
