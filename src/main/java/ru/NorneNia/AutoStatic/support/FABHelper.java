/*
 * Hides a floating action button by sliding it down off its layout when a nested vertical scroll
 * consumes downward motion, and slides it back when the scroll moves up. CoordinatorLayout first
 * asks onStartNestedScroll, and only a vertical scroll gets the later onNestedScroll calls.
 */
package ru.NorneNia.AutoStatic.support;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;

public final class FABHelper extends FloatingActionButton.Behavior {
    /**
     * This two-argument signature lets the behavior be created from a layout attribute.
     */
    public FABHelper(Context context, AttributeSet attrs) {}

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {
        // This is an equality test, not a bitmask check, so a scroll reporting both axes is
        // refused.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Slide the button off screen while scrolling down, bring it back while scrolling up
        ViewPropertyAnimator animator;
        LinearInterpolator interpolator;
        if (dyConsumed > 0) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = params.bottomMargin;
            // The offset is the height plus the bottom margin, e.g. a 56 px button with a 16 px
            // margin moves 72 px down.
            animator = child.animate().translationY(child.getHeight() + fabBottomMargin);
            interpolator = new LinearInterpolator();
        } else if (dyConsumed < 0) {
            animator = child.animate().translationY(0.0F);
            interpolator = new LinearInterpolator();
        } else {
            // With no consumed vertical motion, the button keeps its current position.
            return;
        }
        animator.setInterpolator(interpolator).start();
    }
}
