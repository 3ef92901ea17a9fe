/*
 * Shows a list of photo URLs in a swipeable pager, opened at the "position" extra, with a
 * shared-element transition tied to the page on screen. Each page is a PhotoView named "photo-"
 * plus its index and is tracked in pageViews. The enter transition is held until the image at the
 * starting index loads or fails. The shared-element callback remaps the transition to whichever
 * page is shown, and finishing returns that page's index so the caller can match it.
 */
package hub.mtel.kissmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tutorial.GlideHelper;

import com.github.chrisbanes.photoview.PhotoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PhotoGalleryFullScreenActivity extends BaseActivity {

    /**
     * Grows by one entry for each instantiateItem call, including pages that are recreated after
     * being destroyed; no entry is ever removed.
     */
    private final List<WeakReference<View>> pageViews = new ArrayList<>();
    private ViewPager pager;

    /**
     * Clears the lists the transition passes in and refills them with the view of the page shown,
     * the one still in the pager. Views already collected or removed are skipped.
     */
    public void captureSharedElements(List names, Map elements) {
        if (names == null) names = new ArrayList<>();
        else names.clear();

        if (elements == null) elements = new HashMap<>();
        else elements.clear();

        // With page 2 shown, only the attached view named "photo-2" is added, under that name.
        String current = "photo-" + pager.getCurrentItem();
        for (WeakReference<View> reference : pageViews) {
            View v = reference.get();
            if (v == null || v.getParent() == null || !current.equals(ViewCompat.getTransitionName(v))) continue;

            String transitionName = ViewCompat.getTransitionName(v);
            names.add(transitionName);
            elements.put(transitionName, v);
        }
    }

    @Override public void finishAfterTransition() {
        int position = pager.getCurrentItem();
        Intent data = new Intent();
        // The shown index is returned under "position" with RESULT_OK so the opening screen can
        // aim the return transition at that item.
        data.putExtra("position", position);
        setResult(Activity.RESULT_OK, data);
        super.finishAfterTransition();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this and the translucent
        // status flag come before super.onCreate.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery_full_screen);
        supportPostponeEnterTransition();

        setSupportActionBar(findViewById(R.id.photo_gallery_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        List urls = intent.getStringArrayListExtra("urls");
        // Without a "urls" list the activity closes before the pager is set up.
        if (urls == null) {
            finish();
            return;
        }
        final int initialPosition = intent.getIntExtra("position", 0);
        pager = findViewById(R.id.photo_gallery_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() {
                return urls.size();
            }

            // instantiateItem returns the page view itself as the key, so comparing identity is
            // enough.
            @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return o == view;
            }

            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(PhotoGalleryFullScreenActivity.this);
                ViewCompat.setTransitionName(photoView, "photo-" + position);
                pageViews.add(new WeakReference(photoView));

                String url = (String) urls.get(position);
                // Only the page at the starting index restarts the held transition; other pages
                // load with no listener. The isFinishing check skips the restart once the activity
                // is closing.
                if (position == initialPosition) {
                    GlideHelper.requestManagerFor(PhotoGalleryFullScreenActivity.this).load(url).listener(new RequestListener() {
                        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                            if (!isFinishing()) supportStartPostponedEnterTransition();
                            return false;
                        }
                        @Override public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                            return onResourceReady((Drawable) resource, model, target, dataSource, firstResource);
                        }
                        @Override public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            if (!isFinishing()) supportStartPostponedEnterTransition();
                            return false;
                        }
                    }).into(photoView);
                }
                else GlideHelper.requestManagerFor(PhotoGalleryFullScreenActivity.this).load(url).into(photoView);
                container.addView(photoView);
                return photoView;
            }

            @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The view is detached from the pager, so captureSharedElements skips it even
                // though its weak reference stays in the list.
                container.removeView((View) object);
            }
        });
        setEnterSharedElementCallback(new SharedElementCallback() {
            // Each time shared elements are mapped, the mapping is rebuilt from the page now
            // shown, so after a swipe the transition uses the new page.
            @Override public void onMapSharedElements(List names, Map sharedElements) {
                captureSharedElements(names, sharedElements);
            }
        });

        // Index 0 is the pager's default, so only an index from 1 to size minus one moves the
        // pager. With five URLs, 3 selects the fourth page, while 7 leaves page 0 on screen.
        if (initialPosition > 0 && initialPosition < urls.size()) pager.setCurrentItem(initialPosition);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through finishAfterTransition, which sets the result before the return
            // transition runs.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
