package hub.mtel.kissmatch.utils;

import a4.a_2;

/**
 * App-level Glide module. Its only override returns false unconditionally.
 */
public final class MyAppGlideModule extends a_2 {

    @Override
    public boolean c() {
        return false;
    }
}
