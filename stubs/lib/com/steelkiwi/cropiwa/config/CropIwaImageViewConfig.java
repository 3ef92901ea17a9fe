// Stand-in for CropIwa's com.steelkiwi.cropiwa.config.CropIwaImageViewConfig: the image settings of
// the CropIwaView stand-in, which has no zoom gestures, so the maximum scale has nothing to limit.
package com.steelkiwi.cropiwa.config;

public class CropIwaImageViewConfig {

    public CropIwaImageViewConfig setMaxScale(float maxScale) {
        return this;
    }
}
