package com.zalvador.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the aspect ratio of its drawable, optionally limited
 * to a fraction of the size of a referenced ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x1 of aspectFlags sets keepAspect and bit 0x2 sets fitInside. Both bits together scale
     * the drawable to fit inside the available space.
     */
    private final boolean keepAspect;
    private final boolean fitInside;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * View.NO_ID means no reference ancestor, so only this view's own measure spec limits the
     * size.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        keepAspect = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 0x1;
        fitInside = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 0x2;
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);    // default = full width
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);   // default = full height
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // space available inside this view's padding
        double newWidthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double newHeightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // limit the available space to a fraction of the size of the referenced ancestor view
        View referenceView = null;
        if (referenceViewId != View.NO_ID) {
            // With both ratios at 1 the ancestor limit is skipped, so no walk up the parents is
            // made.
            if (widthRatio != 1 || heightRatio != 1) {
                ViewParent parent = getParent();
                // Walks up the parents until one has referenceViewId. If none matches, the loop
                // ends with null at the root, whose parent is not a View, and no limit applies.
                referenceView = (parent instanceof View) ? (View) parent : null;
                while (referenceView != null) {
                    if (referenceView.getId() == referenceViewId) {
                        break;
                    } else {
                        parent = referenceView.getParent();
                        referenceView = (parent instanceof View) ? (View) parent : null;
                    }
                }
                if (referenceView != null) {
                    double referenceMaxWidth = -1;
                    double referenceMaxHeight = -1;
                    ViewGroup.LayoutParams referenceParams = referenceView.getLayoutParams();
                    if (referenceParams != null) {
                        // A fixed layout size is used when set. Otherwise the ancestor's last
                        // measured size is used, which may still be 0 before it has been measured.
                        if (referenceParams.width > 0) {
                            referenceMaxWidth = referenceParams.width;
                        } else {
                            referenceMaxWidth = referenceView.getMeasuredWidth();
                        }
                        // Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives a limit of
                        // 400 * 0.5 - 20 = 180.
                        referenceMaxWidth *= widthRatio;
                        referenceMaxWidth -= widthPadding;
                        if (referenceParams.height > 0) {
                            referenceMaxHeight = referenceParams.height;
                        } else {
                            referenceMaxHeight = referenceView.getMeasuredHeight();
                        }
                        referenceMaxHeight *= heightRatio;
                        referenceMaxHeight -= heightPadding;
                        // The limit only shrinks the available space, and only when it is
                        // positive. A zero or negative result leaves the spec size in place.
                        if (referenceMaxWidth > 0 && newWidthMeasureSpecSize > referenceMaxWidth) {
                            newWidthMeasureSpecSize = referenceMaxWidth;
                        }
                        if (referenceMaxHeight > 0 && newHeightMeasureSpecSize > referenceMaxHeight) {
                            newHeightMeasureSpecSize = referenceMaxHeight;
                        }
                    }
                }
            }
        }

        // The ancestor limit is worked out before this check, but without a drawable it has no
        // effect.
        Drawable dr = getDrawable();
        // without a drawable there is no aspect ratio to keep
        if (dr == null) {
            super.onMeasure(widthMeasureSpec,
                    heightMeasureSpec);
            return;
        }

        if (keepAspect && fitInside) {
            // scale the drawable so that it fits inside the available space
            double drawableWidth = dr.getIntrinsicWidth();
            double drawableHeight = dr.getIntrinsicHeight();
            // A drawable with no intrinsic size, such as a plain colour, gives no ratio, so normal
            // measuring is used.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Example: 300x200 available and a 100x50 drawable give scale = min(3, 4) = 3, so
                // the content is 300x150 before padding is added back.
                double scale = Math.min(Math.abs(newWidthMeasureSpecSize / drawableWidth),
                        Math.abs(newHeightMeasureSpecSize / drawableHeight));
                // Adding .5 before the int cast rounds to the nearest pixel instead of truncating.
                int calculatedWidth = (int) (drawableWidth * scale + .5);
                calculatedWidth += widthPadding;
                int calculatedHeight = (int) (drawableHeight * scale + .5);
                calculatedHeight += heightPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
            }
        } else if (keepAspect) {
            // the height follows from the available width
            double drawableWidth = dr.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Example: 300 wide available and a 100x50 drawable give a height of 300 * 50 /
                // 100 = 150.
                double heightValue = ((newWidthMeasureSpecSize * dr.getIntrinsicHeight()) / drawableWidth);
                int actualHeightValue = (int) (heightValue + .5);
                // The width spec passes through unchanged; only the height is forced to EXACTLY.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(actualHeightValue + heightPadding, MeasureSpec.EXACTLY));
            }
        } else if (fitInside) {
            // the width follows from the available height
            double drawableHeight = dr.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double widthValue = ((newHeightMeasureSpecSize * dr.getIntrinsicWidth()) / drawableHeight);
                int actualWidthValue = (int) (widthValue + .5);
                // The height spec passes through unchanged; only the width is forced to EXACTLY.
                super.onMeasure(MeasureSpec.makeMeasureSpec(actualWidthValue + widthPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
