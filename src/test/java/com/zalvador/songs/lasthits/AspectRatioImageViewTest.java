/*
 * Checks how AspectRatioImageView sizes itself from its aspectFlags and ratio attributes. Each
 * case builds the view with a 100x50 drawable inside a 300x400 frame that its referenceView
 * attribute names. It then measures the view against an exact width of 300 and a height of at most
 * 400, and compares the result with the drawable's 2:1 shape.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * One set-up activity is the context for every view built in this class.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view with the given attributes and a 100x50 drawable, measured in a 300x400 space. */
	private AspectRatioImageView measure(String flags, String widthRatio, String heightRatio) {
		FrameLayout frame = new FrameLayout(activity);
		// This id gives the "@id/recycler" reference below a frame to resolve to.
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags)
				.addAttribute(R.attr.referenceView, "@id/recycler");
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		frame.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void keepAspectTakesHeightFromWidth() {
		// Flag 1 keeps the width of 300 and halves it for the 2:1 drawable, giving 150.
		AspectRatioImageView view = measure("1", null, null);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void fitInsideTakesWidthFromHeight() {
		AspectRatioImageView view = measure("2", null, null);
		// Flag 2 works the other way: the height of 400, doubled, gives 800.
		assertEquals(800, view.getMeasuredWidth());
	}

	@Test
	public void bothFlagsScaleTheDrawableIntoTheSpace() {
		AspectRatioImageView view = measure("3", null, null);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void referencedAncestorWithHalfRatioHalvesTheSpace() {
		AspectRatioImageView view = measure("1", "0.5", "0.5");
		// With both ratios at 0.5 the space is halved, so the height is half of 150.
		assertEquals(75, view.getMeasuredHeight());
	}

	@Test
	public void missingReferencedAncestorLeavesTheSpaceWhole() {
		AspectRatioImageView view = measure("1", "0.5", "0.5");
		FrameLayout frame = (FrameLayout) view.getParent();
		// Without the id the reference no longer resolves, and the view is expected to keep the
		// whole space.
		frame.setId(View.NO_ID);
		// Shown on the screen, the walk up the parents reaches the window's root.
		activity.setContentView(frame);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredHeight());
	}
}
