/*
 * Shows the single photo from the "url" extra full screen and holds back the shared-element enter
 * transition until Glide has loaded the image or failed. The progress view is hidden when the
 * transition starts, and the up button leaves through the return transition.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import app.tutorial.GlideHelper;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PhotoFullScreenActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call and the
        // translucent status flag come before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_full_screen);
        // Postponed so the shared element does not animate before the photo is there; the Glide
        // listener below starts it again.
        supportPostponeEnterTransition();

        setSupportActionBar(findViewById(R.id.photo_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ImageView photoView = findViewById(R.id.photo_view);
        View progressView = findViewById(R.id.photo_progress);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // The raw RequestListener's Object-typed onResourceReady casts and forwards to the
        // Drawable overload. Both callbacks return false, so Glide still puts the result or the
        // error into photoView.
        GlideHelper.requestManagerFor(this).load(url).listener(new RequestListener() {
            public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                // supportStartPostponedEnterTransition() runs on load success and on failure alike.
                supportStartPostponedEnterTransition();
                progressView.setVisibility(View.GONE);

                return false;
            }
            @Override public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean firstResource) {
                return onResourceReady((Drawable) resource, model, target, dataSource, firstResource);
            }
            @Override public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                supportStartPostponedEnterTransition();
                progressView.setVisibility(View.GONE);
                return false;
            }
        }).into(photoView);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing through the transition plays the shared-element return animation instead
            // of closing at once.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
