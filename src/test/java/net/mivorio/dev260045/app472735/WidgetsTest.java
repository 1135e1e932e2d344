/*
 * Checks custom widgets in Robolectric: the three scrim-inset layouts, ScrollingTextView,
 * DetachingRecyclerView and the app's Glide setup. drawn measures a view at exactly 100 by 200 px,
 * lays it out and renders it into an ARGB_8888 bitmap so single pixels can be tested. The other
 * tests attach views to a real activity window, or read Glide's singleton and then tear it down.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static Bitmap drawn(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        // A new ARGB_8888 bitmap starts fully transparent, so a pixel left at 0 means nothing was
        // drawn there.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet withScrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        AttributeSet plain = Robolectric.buildAttributeSet().build();
        // Insets of left 5, top 10, right 0 and bottom 20 give strips x 0-5, y 0-10 and y 180-200
        // on the 100 by 200 view; the samples at (2,100), (50,5) and (50,190) fall in them.
        Rect insets = new Rect(5, 10, 0, 20);

        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, withScrim);
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, withScrim);
        linear.fitSystemWindows(insets);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, withScrim);
        relative.fitSystemWindows(insets);
        // All three layouts must paint the same pattern: Color.RED, the same value as "#ffff0000",
        // in the strips, and nothing in the middle or at x 98, since the right inset is 0.
        for (View view : new View[] {frame, linear, relative}) {
            Bitmap bitmap = drawn(view);
            assertEquals(Color.RED, bitmap.getPixel(50, 5));     // top strip
            assertEquals(Color.RED, bitmap.getPixel(50, 190));   // bottom strip
            assertEquals(Color.RED, bitmap.getPixel(2, 100));    // left strip
            assertEquals(0, bitmap.getPixel(50, 100));           // content left alone
            assertEquals(0, bitmap.getPixel(98, 100));           // no right inset
        }

        // Without the insetForeground attribute, even the top strip stays transparent.
        ScrimInsetsFrameLayout bare = new ScrimInsetsFrameLayout(context, plain);
        bare.fitSystemWindows(insets);
        assertEquals(0, drawn(bare).getPixel(50, 5));
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterLosingFocus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        TextView other = new TextView(activity);
        title.setFocusable(true);
        other.setFocusable(true);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);
        // Focus moves to the other view and then the window loses focus, yet the title must still
        // report itself as focused.
        title.requestFocus();
        other.requestFocus();
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter of three empty text rows; only its identity is checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        // While the list is attached, it keeps the adapter it was given; removing it from the
        // parent must clear the adapter.
        assertSame(adapter, list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        try {
            // getDecodeFormat isn't called directly here and is reached through ReflectionHelpers;
            // the configured format must be PREFER_ARGB_8888.
            assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        } finally {
            // Tearing down the Glide singleton keeps this configured instance from carrying over
            // into other tests.
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }
}
