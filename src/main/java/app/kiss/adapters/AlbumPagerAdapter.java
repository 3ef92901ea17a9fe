/*
 * Pages through album images in a ViewPager, one center-cropped ImageView per page, loaded through
 * GlideHelper. Each page gets the transition name "photo-" plus its position and stays in
 * pageViews while attached, so mapSharedElements can hand live views to a shared-element callback.
 * Edits call notifyDataSetChanged, and because getItemPosition always answers POSITION_NONE, every
 * page is rebuilt after each edit.
 */
package app.kiss.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.PhotoGalleryFullScreenActivity;
import hub.mtel.kissmatch.domain.AlbumImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Album pages. Page N is named "photo-N" for the shared-element transition; a tap opens the
 * full-screen gallery at that page.
 */
public class AlbumPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<AlbumImage> images;
    private final FragmentActivity activity;
    /**
     * Maps each transition name to its attached page view; filled in instantiateItem and emptied
     * in destroyItem.
     */
    private final Map<String, View> pageViews = new HashMap<>();

    public AlbumPagerAdapter(Context context, List<AlbumImage> images, FragmentActivity activity) {
        this.context = context;
        // The given list is kept and edited in place, not copied; null becomes an empty list.
        this.images = images != null ? images : new ArrayList<>();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public AlbumImage getImage(int position) {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    public void addImage(AlbumImage image) {
        images.add(image);
        notifyDataSetChanged();
    }

    /**
     * The new profile photo takes the place of the old one.
     */
    public void updateImage(AlbumImage image) {
        // Every image flagged as private avatar is replaced, not just the first.
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).isPrivateAvatar()) {
                images.set(i, image);
            }
        }
        notifyDataSetChanged();
    }

    public void markAsProfileImage(AlbumImage image) {
        for (AlbumImage albumImage : images) {
            // Compares by identity: only the very instance passed in ends up flagged, even if
            // another object equals it.
            albumImage.setPrivateAvatar(albumImage == image);
        }
        notifyDataSetChanged();
    }

    public void removeImage(AlbumImage image) {
        images.remove(image);
        notifyDataSetChanged();
    }

    /**
     * Maps each transition name to the page view that carries it.
     */
    public void mapSharedElements(List<String> names, Map<String, View> views) {
        // The map is cleared first, so names without an attached page are left out instead of
        // keeping stale views.
        views.clear();
        for (String name : names) {
            View view = pageViews.get(name);
            if (view != null) {
                views.put(name, view);
            }
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the ViewPager that no page keeps its position, so notifyDataSetChanged destroys
        // and recreates every page; without it, list edits would leave old pages on screen.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String name = "photo-" + position;
        ViewCompat.setTransitionName(view, name);
        GlideHelper.requestManagerFor(context).load(images.get(position).getUrl()).into(view);
        view.setOnClickListener(v -> openGallery(v, position));
        pageViews.put(name, view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        // The two-argument remove drops the entry only while it still maps to this view, so a
        // newer page registered under the same name is kept.
        pageViews.remove(ViewCompat.getTransitionName(view), view);
        container.removeView(view);
    }

    private void openGallery(View view, int position) {
        ArrayList<String> urls = new ArrayList<>();
        for (AlbumImage image : images) {
            urls.add(image.getUrl());
        }
        Intent intent = new Intent(activity, PhotoGalleryFullScreenActivity.class);
        // Every URL is sent, not just the tapped one, so the gallery can page through the whole
        // album starting at position.
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("position", position);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, view, ViewCompat.getTransitionName(view));
        activity.startActivity(intent, options.toBundle());
    }
}
