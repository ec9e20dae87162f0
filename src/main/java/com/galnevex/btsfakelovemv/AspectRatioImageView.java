/*
 * ImageView that sizes itself to its drawable's proportions. The constructor reads XML attributes:
 * which side to derive, an optional ancestor to measure against, and width and height ratios.
 * onMeasure first caps the available content size by that ancestor, scaled by the ratios. It then
 * turns the drawable's intrinsic proportions into an EXACTLY spec for the derived side. When no
 * flag, drawable or intrinsic size applies, measurement falls back to plain ImageView behaviour.
 */
package com.galnevex.btsfakelovemv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: 0x1 sets adjustWidth, 0x2 adjustHeight, 3 both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // NO_ID means no reference view. Both ratios default to 1.0.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    // If height is flexible (Android chooses), any change to content
    // can cause invocation of onMeasure chain, for example:
    // Frame -> Table -> Row -> This View
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get modes and sizes
        int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Sizes are held as doubles so the ratio arithmetic below keeps fractions until the final
        // rounding.
        double widthSize  = MeasureSpec.getSize(widthMeasureSpec);
        double heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Get padding
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        
        // Exclude padding from measurement
        widthSize -= paddingX;
        heightSize -= paddingY;
        
        // Measure size/dimensions of reference view (if specified)
        double widthRef = -1, heightRef = -1;
        // Only ancestors are searched, walking up getParent() until the parent is not a View;
        // siblings with the id are never found. The first matching ancestor ends the search even
        // if it has no layout params.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View couldBeRef = (View) parent;
                if (couldBeRef.getId() == referenceViewId) {
                    // references can be defined with specific dimensions
                    // and if specified, measured size should reflect
                    // that, even though it may be overridden later to
                    // match aspect ratio
                    ViewGroup.LayoutParams params = couldBeRef.getLayoutParams();
                    if (params != null) {
                        widthRef = (params.width > 0) ? params.width : couldBeRef.getMeasuredWidth();
                        heightRef = (params.height > 0) ? params.height : couldBeRef.getMeasuredHeight();
                        // Example: an ancestor with layout width 400, widthRatio 0.5 and 20 px of
                        // horizontal padding gives widthRef 400 * 0.5 - 20 = 180. A positive
                        // layout size is preferred over the ancestor's last measured size, which
                        // can still be 0 on a first pass.
                        widthRef = (widthRef * widthRatio) - paddingX;
						heightRef = (heightRef * heightRatio) - paddingY;
                        // The reference can only lower the available size, e.g. an offered 300
                        // becomes 180. A non-positive reference, such as padding larger than the
                        // scaled size, is ignored.
                        if (widthRef > 0 && widthSize > widthRef) widthSize = widthRef;
                        if (heightRef > 0 && heightSize > heightRef) heightSize = heightRef;
                    }
                    break;
                }
            }
        }
        
        // Get drawable
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Both sides adjust, so the drawable is scaled uniformly by the smaller fit
                    // factor. Example: a 200x100 drawable in 300x300 content gives factors 1.5 and
                    // 3; 1.5 wins, and the view becomes 300x150 plus padding.
                    double scale = Math.min(Math.abs(widthSize / width), Math.abs(heightSize / height));
                    width *= scale;
                    height *= scale;
                    // Adding 0.5 before the int cast rounds the positive size to the nearest
                    // pixel, e.g. 149.6 becomes 150.
                    int w = (int) (width + 0.5) + paddingX;
                    int h = (int) (height + 0.5) + paddingY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    // With only adjustWidth set, the width spec is kept and the height is derived
                    // from it: a width of 300 and a 200x100 drawable give 300 * 100 / 200 = 150.
                    double height = widthSize * drawable.getIntrinsicHeight() / width;
                    int h = (int) (0.5 + height) + paddingY;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    // With only adjustHeight set, the height spec is kept and the width is
                    // derived, mirroring the branch above.
                    double width = heightSize * drawable.getIntrinsicWidth() / height;
                    int w = (int) (0.5 + width) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
