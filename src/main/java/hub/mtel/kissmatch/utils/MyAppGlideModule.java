/*
 * Supplies app-level Glide settings and turns off loading Glide modules declared in the manifest.
 */
package hub.mtel.kissmatch.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
