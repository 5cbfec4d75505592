/*
 * Lays out its children in a line and, once setHiderButton is called, hides or shows all of them
 * but the button whenever the button's checked state changes.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A panel whose content the hider button folds away and brings back.
 */
public class CoordinatorShowHideLayout extends LinearLayout {

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHiderButton(final CompoundButton hider) {
        hider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean hidden) {
                for (int i = 0; i < getChildCount(); i++) {
                    // The button itself is skipped so it stays visible and can bring the content
                    // back.
                    if (getChildAt(i) != hider) {
                        getChildAt(i).setVisibility(hidden ? GONE : VISIBLE);
                    }
                }
            }
        });
    }
}
