package app.tutorial;

import com.bumptech.glide.Priority;

// Request options whose chained calls keep the app's own type
public final class AppRequestOptions extends c4.h_2 implements Cloneable {

    /**
     * Each override only narrows the return type. The cast succeeds only while the superclass
     * returns this object or one of the same runtime class.
     */
    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @Override
    public AppRequestOptions Y(int w, int h) {
        return (AppRequestOptions) super.Y(w, h);
    }

    @Override
    public AppRequestOptions Z(int resourceId) {
        return (AppRequestOptions) super.Z(resourceId);
    }

    @Override
    public AppRequestOptions a0(Priority priority) {
        return (AppRequestOptions) super.a0(priority);
    }

    @Override
    public AppRequestOptions f0(k3.g_2 option, Object value) {
        return (AppRequestOptions) super.f0(option, value);
    }

    @Override
    public AppRequestOptions g0(k3.f_2 transformation) {
        return (AppRequestOptions) super.g0(transformation);
    }

    @Override
    public AppRequestOptions h0(float sizeMultiplier) {
        return (AppRequestOptions) super.h0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions i0(boolean useAnimationPool) {
        return (AppRequestOptions) super.i0(useAnimationPool);
    }

    @Override
    public AppRequestOptions k0(k3.l_2 transformation) {
        return (AppRequestOptions) super.k0(transformation);
    }

    @Override
    public AppRequestOptions n0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.n0(skipMemoryCache);
    }

    /**
     * Merging keeps this type, which AppRequestManager relies on when wrapping options of another
     * type.
     */
    @Override
    public AppRequestOptions c(c4.a_2 other) {
        return (AppRequestOptions) super.c(other);
    }

    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    /**
     * The copy keeps this type only if the superclass clone preserves the runtime class; otherwise
     * the cast fails.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions h(Class resourceClass) {
        return (AppRequestOptions) super.h(resourceClass);
    }

    @Override
    public AppRequestOptions i(m3.j_2 strategy) {
        return (AppRequestOptions) super.i(strategy);
    }

    @Override
    public AppRequestOptions j(t3.o downsampleStrategy) {
        return (AppRequestOptions) super.j(downsampleStrategy);
    }

    @Override
    public AppRequestOptions S() {
        return (AppRequestOptions) super.S();
    }

    @Override
    public AppRequestOptions T() {
        return (AppRequestOptions) super.T();
    }

    @Override
    public AppRequestOptions U() {
        return (AppRequestOptions) super.U();
    }

}
