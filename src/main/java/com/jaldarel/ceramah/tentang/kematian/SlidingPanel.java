/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is inflated. A nested saved-state class writes one int to a Parcel after the
 * superclass state and reads it back in the same order. An animation listener hides the panel when
 * an animation it is registered on finishes.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute in the SlidingPanel styleable. When the layout omits it,
        // the default of 300 set on the field is kept.
        duration = a.getInt(0, duration);
        // Recycling returns the TypedArray to a shared pool, so it has to happen after the read
        // and the array must not be touched afterwards.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Fields are read in the order writeToParcel writes them: superclass state first, then the
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, not INVISIBLE, so the panel stops taking layout space once the animation ends.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    };
}
