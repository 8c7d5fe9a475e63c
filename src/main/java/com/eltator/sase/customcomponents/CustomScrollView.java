/*
 * A ScrollView whose measured height is capped by a size read from its layout attributes.
 */
package com.eltator.sase.customcomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import ui.styles.StyleableIds;

public class CustomScrollView extends ScrollView
{
    private int maxHeight;
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }
    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.attrIds54);
            // Reads index 0 of the styleable set as pixels, with 200 as the default; recycle
            // returns the array for reuse. Without attrs, maxHeight stays 0.
            maxHeight = attributes.getDimensionPixelSize(0,200);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by AT_MOST maxHeight, so the view may be shorter
        // but never taller.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
