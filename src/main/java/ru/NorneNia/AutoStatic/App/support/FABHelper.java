/*
 * Slides a floating action button out of view while a vertical nested scroll consumes positive
 * distance, and back when it consumes negative distance. Horizontal scrolls are declined at
 * onStartNestedScroll. The (Context, AttributeSet) constructor lets CoordinatorLayout create this
 * behavior from layout XML.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FABHelper extends FloatingActionButton.Behavior {
    public FABHelper(Context context, AttributeSet attrs) {}

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton child, @NonNull View directTargetChild,
                                       @NonNull View target, int nestedScrollAxes, int type) {
        // Only vertical nested scrolls are accepted, so horizontal ones never reach
        // onNestedScroll.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        if (dyConsumed > 0) {
            // The button moves by its height plus bottom margin so it ends fully below its resting
            // place. Example: height 56 and margin 16 give a 72 px shift. The cast requires the
            // button's parent to be a CoordinatorLayout.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fab_bottomMargin = lp.bottomMargin;
            child.animate().translationY(child.getHeight() + fab_bottomMargin).setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) {
            // A zero dyConsumed matches neither branch and leaves the button where it is.
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }
}
