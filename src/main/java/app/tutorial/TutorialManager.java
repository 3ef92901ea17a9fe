/*
 * Counts how many times each named tutorial has been shown, in a private preferences file, and
 * decides whether to show it again. getInstance lazily creates one shared instance; the
 * constructor reads the application context from App, so App must exist first.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.R;

public class TutorialManager {

    private static TutorialManager instance;

    public static TutorialManager getInstance() {
        if (instance == null) {
            instance = new TutorialManager();
        }
        return instance;
    }

    private final SharedPreferences prefs;

    public TutorialManager() {
        this.prefs = App.getInstance().getApplicationContext()
            .getSharedPreferences("hub.mtel.kissmatch.Tutorial", Context.MODE_PRIVATE);
    }

    public int getShownCount(String tutorialName) {
        // Counts are stored under "tutorial_" plus the name and read as 0 when absent.
        return prefs.getInt("tutorial_" + tutorialName, 0);
    }

    public void incrementShownCount(String tutorialName) {
        final int prevCount = getShownCount(tutorialName);
        // apply writes to disk in the background, but the in-memory value changes at once, so an
        // immediate getShownCount sees the new count.
        prefs.edit().putInt("tutorial_" + tutorialName, prevCount + 1).apply();
    }

    public boolean hasTutorialOverlay(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        final View tutorialContainer = decorView.findViewById(R.id.tutorial_container);
        return (tutorialContainer != null);
    }

    public boolean shouldShowOnce(Activity activity, String tutorialName) {
        return shouldShow(activity, tutorialName, 1);
    }

    public boolean shouldShow(Activity activity, String tutorialName, int maxCount) {
        final int shownCount = getShownCount(tutorialName);
        // A tutorial is shown only while its count is below maxCount and no tutorial_container is
        // already in the window, so a second overlay is not opened over one already showing.
        return (shownCount < maxCount)
            && !hasTutorialOverlay(activity);
    }

}
