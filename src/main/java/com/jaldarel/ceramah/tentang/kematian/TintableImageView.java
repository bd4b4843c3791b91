/*
 * An ImageView that tints its drawable with a ColorStateList through a color filter. The tint is
 * read from the first attribute of its styleable at construction, or set later through setTint.
 * drawableStateChanged reapplies the color for the current drawable state whenever the list varies
 * by state.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tint;

    private void applyTint() {
        if (this.tint != null) {
            // If no state in the list matches, the color falls back to 0, which is fully
            // transparent.
            int color = tint.getColorForState(this.getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing color resource is swallowed, which leaves the view untinted.
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is tried first so AppCompatResources can resolve color-list
                // resources. A literal color attribute goes through getColorStateList instead.
                int tintResId = array.getResourceId(0, 0);
                if (tintResId != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tint = array.getColorStateList(0);
                }
                array.recycle();
                applyTint();
            }
        } catch(Resources.NotFoundException e) {

        }
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTintAttributes(context, attrs, defStyle);
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        this.tint = color;
        this.tintMode = mode;

        if(color != null) {
            super.setColorFilter(color.getColorForState(this.getDrawableState(), 0), mode);
            this.invalidate();
        } else {
            // A null color removes the filter, but the mode passed in is still stored.
            super.clearColorFilter();
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need reapplying, because a fixed color stays correct across state
        // changes.
        if((this.tint != null) && (this.tint.isStateful()))
            this.applyTint();
    }
}
