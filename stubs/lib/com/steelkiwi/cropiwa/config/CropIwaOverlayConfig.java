// Stand-in for CropIwa's com.steelkiwi.cropiwa.config.CropIwaOverlayConfig: the crop area settings of
// the CropIwaView stand-in. Its crop area is fixed (a centred square), so it is never dynamic; the
// default shape is the oval one (the only shape the stand-in has; the real default is a rectangle).
package com.steelkiwi.cropiwa.config;

import android.view.View;

import com.steelkiwi.cropiwa.shape.CropIwaOvalShape;
import com.steelkiwi.cropiwa.shape.CropIwaShape;

public class CropIwaOverlayConfig {

    private final View view;
    private boolean shouldDrawGrid = true;
    private CropIwaShape cropShape = new CropIwaOvalShape(this);

    public CropIwaOverlayConfig(View view) {
        this.view = view;
    }

    public CropIwaOverlayConfig setDynamicCrop(boolean enabled) {
        return this;
    }

    public CropIwaOverlayConfig setShouldDrawGrid(boolean shouldDrawGrid) {
        this.shouldDrawGrid = shouldDrawGrid;
        return this;
    }

    public CropIwaOverlayConfig setCropShape(CropIwaShape cropShape) {
        this.cropShape = cropShape;
        return this;
    }

    public boolean shouldDrawGrid() {
        return shouldDrawGrid;
    }

    public CropIwaShape getCropShape() {
        return cropShape;
    }

    /** Redraws the view with these settings. */
    public void apply() {
        view.invalidate();
    }
}
