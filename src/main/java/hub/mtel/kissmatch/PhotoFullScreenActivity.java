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
import androidx.appcompat.widget.Toolbar;

import app.tutorial.GlideHelper;

import m3.q_2;

public class PhotoFullScreenActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_full_screen);
        k0();

        w0((Toolbar) findViewById(R.id.photo_toolbar));
        ActionBar actionBar = n0();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.t(false);
        }

        ImageView photoView = findViewById(R.id.photo_view);
        View progressView = findViewById(R.id.photo_progress);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        GlideHelper.requestManagerFor(this).H(url).B0(new c4.g_2() {
            public boolean onResourceReady(Drawable resource, Object model, d4.i_2 target, k3.a_2 dataSource, boolean firstResource) {
                // l0() runs on load success and on failure alike.
                l0();
                progressView.setVisibility(View.GONE);

                return false;
            }
            @Override public boolean b(Object resource, Object model, d4.i_2 target, k3.a_2 dataSource, boolean firstResource) {
                return onResourceReady((Drawable) resource, model, target, dataSource, firstResource);
            }
            // On failure the progress view is not hidden here.
            @Override public boolean g(q_2 e, Object model, d4.i_2 target, boolean isFirstResource) {
                l0();
                return false;
            }
        }).z0(photoView);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Consumes the home press so the superclass does not handle it too.
            j0();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
