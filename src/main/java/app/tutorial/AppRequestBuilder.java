package app.tutorial;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

// Request builder whose chained calls keep the app's own type
public class AppRequestBuilder extends RequestBuilder implements Cloneable {

    /**
     * Package-private; AppRequestManager.b creates these, so every builder it hands out has this
     * type.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    /**
     * Every override here only casts the superclass result, which holds while the superclass
     * returns this builder or one of the same runtime class.
     */
    @Override
    public AppRequestBuilder o0(c4.g_2 requestListener) {
        return (AppRequestBuilder) super.o0(requestListener);
    }

    @Override
    public AppRequestBuilder c(c4.a_2 other) {
        return (AppRequestBuilder) super.c(other);
    }

    /**
     * Delegates to the superclass e() and narrows its result; useGifMode does the same with k().
     */
    public AppRequestBuilder useBitmapMode() {
        return (AppRequestBuilder) super.e();
    }

    /**
     * The copy keeps this type only if the superclass clone preserves the runtime class.
     */
    @Override
    public AppRequestBuilder clone() {
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder h(Class resourceClass) {
        return (AppRequestBuilder) super.h(resourceClass);
    }

    @Override
    public AppRequestBuilder i(m3.j_2 strategy) {
        return (AppRequestBuilder) super.i(strategy);
    }

    @Override
    public AppRequestBuilder j(t3.o downsampleStrategy) {
        return (AppRequestBuilder) super.j(downsampleStrategy);
    }

    public AppRequestBuilder useGifMode() {
        return (AppRequestBuilder) super.k();
    }

    @Override
    public AppRequestBuilder B0(c4.g_2 requestListener) {
        return (AppRequestBuilder) super.B0(requestListener);
    }

    /**
     * C0, D0 and E0 take a Uri, any object or a string, and keep the builder type for further
     * chaining.
     */
    @Override
    public AppRequestBuilder C0(Uri uri) {
        return (AppRequestBuilder) super.C0(uri);
    }

    @Override
    public AppRequestBuilder D0(Object model) {
        return (AppRequestBuilder) super.D0(model);
    }

    @Override
    public AppRequestBuilder E0(String string) {
        return (AppRequestBuilder) super.E0(string);
    }

    @Override
    public AppRequestBuilder S() {
        return (AppRequestBuilder) super.S();
    }

    @Override
    public AppRequestBuilder T() {
        return (AppRequestBuilder) super.T();
    }

    @Override
    public AppRequestBuilder U() {
        return (AppRequestBuilder) super.U();
    }

    @Override
    public AppRequestBuilder V() {
        return (AppRequestBuilder) super.V();
    }

    @Override
    public AppRequestBuilder Y(int w, int h) {
        return (AppRequestBuilder) super.Y(w, h);
    }

    @Override
    public AppRequestBuilder Z(int resourceId) {
        return (AppRequestBuilder) super.Z(resourceId);
    }

    @Override
    public AppRequestBuilder a0(Priority priority) {
        return (AppRequestBuilder) super.a0(priority);
    }

    @Override
    public AppRequestBuilder f0(k3.g_2 option, Object value) {
        return (AppRequestBuilder) super.f0(option, value);
    }

    @Override
    public AppRequestBuilder g0(k3.f_2 transformation) {
        return (AppRequestBuilder) super.g0(transformation);
    }

    @Override
    public AppRequestBuilder h0(float sizeMultiplier) {
        return (AppRequestBuilder) super.h0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder i0(boolean useAnimationPool) {
        return (AppRequestBuilder) super.i0(useAnimationPool);
    }

    @Override
    public AppRequestBuilder k0(k3.l_2 transformation) {
        return (AppRequestBuilder) super.k0(transformation);
    }

    @Override
    public AppRequestBuilder n0(boolean skipMemoryCache) {
        return (AppRequestBuilder) super.n0(skipMemoryCache);
    }

}
