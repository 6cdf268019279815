/*
 * Maps a side sheet's horizontal geometry and gesture tests onto one parent edge; the left and
 * right subclasses read child width, parent width, inner margin and thresholds from a shared
 * SideSheetBehavior, so their results change whenever its measurements do.
 */
package com.google.android.material.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Per-side geometry and gesture rules for a side sheet; each subclass maps positions, margins and
 * fling checks onto its own edge.
 */
public abstract class SideSheetDelegate {

    // ─── Offset ───────────────────────────────────────────────────────────────

    public abstract float computeOffsetFraction(int currentLeft);

    /**
     * The left side gives a negative value past the parent's left edge; the right side gives the
     * parent width.
     */
    public abstract int getMinPosition();

    public abstract int getMaxPosition();

    public abstract int getExpandedMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams);

    public abstract int getHiddenMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams);

    public abstract void setSheetMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int margin);

    /**
     * The right side derives its margin from sheetLeft and does not use margin.
     */
    public abstract void updateMargin(@NonNull ViewGroup.MarginLayoutParams marginLayoutParams, int sheetLeft, int margin);

    // ─── Posición del panel ───────────────────────────────────────────────────

    public abstract int getExpandedPosition();
    public abstract int getHiddenPosition();

    public abstract int getSheetEdgeOffset(@NonNull View sheet);

    public abstract int getParentEdge(@NonNull CoordinatorLayout parent);

    public abstract int getSideOrdinal();

    // ─── Lógica de gestos ────────────────────────────────────────────────────

    public abstract boolean isOutwardVelocity(float xVelocity);

    /**
     * Each side compares a sheet edge with half of its scroll range.
     */
    public abstract boolean isHiddenAfterSettle(@NonNull View child);

    public abstract boolean isFlingDetected(float xV, float yV);

    /**
     * Both sides add dx times the hide friction to an edge.
     */
    public abstract boolean isOverDragThreshold(@NonNull View child, float dx);
}
