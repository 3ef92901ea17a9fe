// Stand-in for CropIwa's com.steelkiwi.cropiwa.shape.CropIwaShapeMask: cuts a cropped image to the
// crop shape before the CropIwaView stand-in saves it.
package com.steelkiwi.cropiwa.shape;

import android.graphics.Bitmap;

public interface CropIwaShapeMask {
    Bitmap applyMaskTo(Bitmap croppedRegion);
}
