/*
 * Supplies the right-edge geometry for a side sheet, expressing positions as the sheet's left
 * coordinate. The minimum and the expanded position are both the parent width. The maximum, which
 * is also returned as the hidden position, lies one child width plus inner margin to the left of
 * that and is clamped at zero. The fraction, settle test and margin update are derived from these
 * two values, read through the shared SideSheetBehavior.
 */
package com.google.android.material.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;


public final class RightSideSheetDelegate extends SideSheetDelegate {

    public final SideSheetBehavior behavior;

    public RightSideSheetDelegate(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public int getExpandedMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.rightMargin;
    }

    @Override
    public float computeOffsetFraction(int currentLeft) {
        float minPosition = getMinPosition();
        float roomToScroll = minPosition - getMaxPosition();
        // Example: parent width 1080 and child width plus inner margin 300 give a max of 780, left
        // of the min, and roomToScroll 300, so a left of 930 yields 0.5.
        return (minPosition - currentLeft) / roomToScroll;
    }

    @Override
    public int getHiddenMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.rightMargin;
    }

    @Override
    public int getMaxPosition() {
        // Clamped at zero when the child plus its inner margin is wider than the parent. For
        // example, parent 300 and child 400 give 0 instead of -100.
        return Math.max(0, getMinPosition() - behavior.getChildWidth() - behavior.getInnerMargin());
    }

    @Override
    public int getMinPosition() {
        return behavior.getParentWidth();
    }

    @Override
    public int getExpandedPosition() {
        return behavior.getParentWidth();
    }

    @Override
    public int getHiddenPosition() {
        return getMaxPosition();
    }

    @Override
    public int getSheetEdgeOffset(@NonNull View sheet) {
        // Measured from the sheet's left edge minus the inner margin, mirroring the left
        // delegate's right edge plus margin.
        return sheet.getLeft() - behavior.getInnerMargin();
    }

    @Override
    public int getParentEdge(@NonNull CoordinatorLayout parent) {
        return parent.getRight();
    }

    @Override
    public int getSideOrdinal() {
        return Sheet.EDGE_RIGHT;
    }

    @Override
    public boolean isOutwardVelocity(float xVelocity) {
        // Leftward (negative) velocity is what counts as outward for a right sheet.
        return xVelocity < 0;
    }

    @Override
    public boolean isHiddenAfterSettle(@NonNull View child) {
        // Midpoint test on the left edge. Example: parent width 1080 and max 780 give 930, so a
        // left of 1000 counts as hidden.
        return child.getLeft() > (getMinPosition() + getMaxPosition()) / 2;
    }

    @Override
    public boolean isFlingDetected(float xV, float yV) {
        return SheetUtils.isSwipeMostlyHorizontal(xV, yV) && Math.abs(xV) > behavior.getSignificantVelocityThreshold();
    }

    @Override
    public boolean isOverDragThreshold(@NonNull View child, float dx) {
        return Math.abs(child.getRight() + dx * behavior.getHideFriction()) > behavior.getHideThreshold();
    }

    @Override
    public void setSheetMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        marginLayoutParams.rightMargin = margin;
    }

    @Override
    public void updateMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int sheetLeft, int margin) {
        int minPosition = behavior.getParentWidth();
        // The guard keeps the computed margin non-negative. Example: parent width 1080 and
        // sheetLeft 1000 give a right margin of 80.
        if (sheetLeft <= minPosition) {
            marginLayoutParams.rightMargin = minPosition - sheetLeft;
        }
    }
}
