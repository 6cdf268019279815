/*
 * Supplies the left-edge geometry for a side sheet. It turns the shared SideSheetBehavior's child
 * width, inner margin and parent inner edge into left-coordinate positions, margins and drag or
 * fling decisions. Positions run from a hidden minimum, where the sheet sits fully past the left
 * edge, up to a maximum clamped at zero. The offset fraction and the settle test are both derived
 * from that span.
 */
package com.google.android.material.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;


public final class LeftSideSheetDelegate extends SideSheetDelegate {

    public final SideSheetBehavior behavior;

    public LeftSideSheetDelegate(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public int getExpandedMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.leftMargin;
    }

    @Override
    public float computeOffsetFraction(int currentLeft) {
        // Maps the left edge onto 0..1 across the span. Example: child width 300, inner margin 0
        // and parent inner edge 0 give min -300 and max 0, so a left of -150 yields 0.5. If min
        // and max are equal, the float division gives NaN or infinity.
        float minPosition = getMinPosition();
        float roomToScroll = getMaxPosition() - minPosition;
        return (currentLeft - minPosition) / roomToScroll;
    }

    @Override
    public int getHiddenMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.leftMargin;
    }

    @Override
    public int getMaxPosition() {
        return Math.max(0, behavior.getParentInnerEdge() + behavior.getInnerMargin());
    }

    @Override
    public int getMinPosition() {
        return -behavior.getChildWidth() - behavior.getInnerMargin();
    }

    @Override
    public int getExpandedPosition() {
        return behavior.getInnerMargin();
    }

    @Override
    public int getHiddenPosition() {
        return -behavior.getChildWidth();
    }

    @Override
    public int getSheetEdgeOffset(@NonNull View sheet) {
        return sheet.getRight() + behavior.getInnerMargin();
    }

    @Override
    public int getParentEdge(@NonNull CoordinatorLayout parent) {
        return parent.getLeft();
    }

    @Override
    public int getSideOrdinal() {
        return Sheet.EDGE_LEFT;
    }

    @Override
    public boolean isOutwardVelocity(float xVelocity) {
        // Rightward (positive) velocity is what counts as outward for a left sheet.
        return xVelocity > 0;
    }

    @Override
    public boolean isHiddenAfterSettle(@NonNull View child) {
        // Compares the right edge with half the span rather than with a midpoint coordinate.
        // Example: min -300 and max 0 give 150, so a right edge at 100 counts as hidden.
        return child.getRight() < (getMaxPosition() - getMinPosition()) / 2;
    }

    @Override
    public boolean isFlingDetected(float xV, float yV) {
        return SheetUtils.isSwipeMostlyHorizontal(xV, yV) && Math.abs(xV) > behavior.getSignificantVelocityThreshold();
    }

    @Override
    public boolean isOverDragThreshold(@NonNull View child, float dx) {
        // Projects the left edge by dx scaled by the hide friction and compares its absolute value
        // with the hide threshold.
        return Math.abs(child.getLeft() + dx * behavior.getHideFriction()) > behavior.getHideThreshold();
    }

    @Override
    public void setSheetMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        marginLayoutParams.leftMargin = margin;
    }

    @Override
    public void updateMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int sheetLeft, int margin) {
        // The left margin is only written while sheetLeft is at or below the parent width;
        // otherwise it keeps its previous value.
        if (sheetLeft <= behavior.getParentWidth()) {
            marginLayoutParams.leftMargin = margin;
        }
    }
}
