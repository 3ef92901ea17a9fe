/*
 * Connects MyAppGlideModule to Glide. Each configuration hook forwards to that module, no library
 * modules are excluded, and the request manager factory makes every RequestManager an
 * AppRequestManager. Glide looks this class up by its fixed name and package, so renaming or
 * moving it stops it from being used.
 */
package com.bumptech.glide;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import app.tutorial.AppRequestManager;
import com.bumptech.glide.manager.RequestManagerRetriever;
import hub.mtel.kissmatch.utils.MyAppGlideModule;

/**
 * What Glide's annotation processor would generate for MyAppGlideModule (the processor is not
 * run): Glide finds this class by name, and its factory makes Glide.with(...) hand out
 * AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * Glide passes a Context when it creates this class; nothing here needs it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
