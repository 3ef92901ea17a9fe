/*
 * Lets the user change the notification switches and the recommendation radius, open legal pages,
 * log out or delete the account. On start it fetches the server settings and the list of allowed
 * radii together. Each request has a fallback on failure: settings rebuilt from SessionStore, or
 * an empty list that hides the radius section. Every switch change and radius apply is sent to the
 * API on its own with a progress dialog around it, and successful values are mirrored into
 * SessionStore or the activity result. The three switch fields are filled by applySettings and
 * must be set before any switch save reads them.
 */
package hub.mtel.kissmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.tutorial.StoreLauncher;
import db.SessionStore;
import hub.mtel.kissmatch.domain.UserSettings;
import hub.mtel.kissmatch.domain.UserSettingsWrapper;
import hub.mtel.kissmatch.widget.CustomSwitchCompat;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    private CustomSwitchCompat notificationChatSwitch;
    private CustomSwitchCompat relationshipSwitch;
    private CustomSwitchCompat otherSwitch;
    /**
     * Last radius known to be saved, first taken from the "radius" intent extra (0 when absent)
     * and compared against the slider choice on apply.
     */
    private int radius = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbarRes(R.id.toolbar_default, R.string.settings_title);
        findViewById(R.id.settings_logout).setOnClickListener(v -> logoutAndRemovePushToken());
        radius = getIntent().getIntExtra("radius", 0);

        final String languageTag = App.getInstance().getLanguageTag();
        findViewById(R.id.settings_terms).setOnClickListener(
                v -> StoreLauncher.openUrl(this, App.getInstance().getTermsUrl(languageTag)));
        findViewById(R.id.settings_privacy).setOnClickListener(
                v -> StoreLauncher.openUrl(this, App.getInstance().getPrivacyUrl(languageTag)));
        findViewById(R.id.settings_csp).setOnClickListener(
                v -> StoreLauncher.openUrl(this, App.getInstance().getCspUrl(languageTag)));
        findViewById(R.id.settings_delete_account).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setMessage(R.string.settings_delete_account_text);
            builder.setPositiveButton(R.string.settings_delete_account_action, (dialog, which) -> deleteAccount());
            // A null listener on the negative button just closes the dialog without deleting
            // anything.
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
        });

        ((TextView) findViewById(R.id.toolbar_default_text)).setTextColor(Color.WHITE);
        loadUserSettings();
    }

    private void loadUserSettings() {
        // The fallbacks let zip emit even when one request fails: a failed settings call yields
        // the locally stored values and a failed radius call yields an empty list.
        Disposable disposable = Single.zip(
                App.getApi().getSettings()
                        .onErrorReturn(throwable -> buildLocalSettings()),
                App.getApi().getRadiusList()
                        .onErrorReturnItem(new ArrayList<>()),
                (settings, radiusList) -> new UserSettingsWrapper(settings, radiusList))
                .subscribeWith(new DisposableSingleObserver() {

                    public void handleWrapper(UserSettingsWrapper wrapper) {
                        final UserSettings userSettings = wrapper.getUserSettings();
                        if (userSettings != null) {
                            applySettings(userSettings);
                            // Server values are cached so buildLocalSettings can use them if a
                            // later settings request fails.
                            SessionStore.setNotificationSettings(
                                    userSettings.isNotificationChat(),
                                    userSettings.isNotificationRelationshipRequest(),
                                    userSettings.isNotificationOther());
                        } else {
                            applyLocalSettingsOnUi();
                        }

                        final List<Integer> radiusList = wrapper.getRadiusList();
                        // An empty list, including the fallback for a failed radius request, hides
                        // the whole radius section rather than showing a slider with no values.
                        if (radiusList == null || radiusList.isEmpty()) {
                            hideRadiusSection();
                        } else {
                            showRadiusOptions(radiusList);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        applyLocalSettingsOnUi();
                        hideRadiusSection();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleWrapper((UserSettingsWrapper) o);
                    }
                });
        addDisposable(disposable);
    }

    private void showRadiusOptions(List<Integer> radiusList) {
        // -1 when the saved radius is not one of the offered values, for example the default 0.
        final int currentRadiusIndex = radiusList.indexOf(radius);
        final TextView radiusValue = findViewById(R.id.settings_recommendations_radius_value);
        final SeekBar seekBar = findViewById(R.id.settings_recommendations_radius_seek_bar);

        // Slider positions are list indexes: for [10, 25, 50] the max is 2, and with radius 25 the
        // slider starts at 1 and the label reads "25km".
        seekBar.setMax(radiusList.size() - 1);
        // With no match the slider keeps its current progress, and the label set below still
        // reflects that position.
        if (currentRadiusIndex != -1) {
            seekBar.setProgress(currentRadiusIndex);
        }
        radiusValue.setText(String.valueOf(radiusList.get(seekBar.getProgress())) + "km");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                radiusValue.setText(String.valueOf(radiusList.get(progress)) + "km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Apply sends a request only when the chosen value differs from the last saved radius.
        // radius changes only after a save where isSuccessful() is true, so a failed save can be
        // applied again.
        findViewById(R.id.settings_recommendations_radius_apply).setOnClickListener(v -> {
            final int selectedRadius = radiusList.get(seekBar.getProgress());
            if (selectedRadius != radius) {
                saveRadius(selectedRadius);
            }
        });
    }

    /**
     * Rebuilds settings only from SessionStore's cached flags; used both as the request fallback
     * and for the UI when the server returns no settings.
     */
    private UserSettings buildLocalSettings() {
        final UserSettings userSettings = new UserSettings();
        userSettings.setNotificationChat(SessionStore.isNotificationChat());
        userSettings.setNotificationRelationshipRequest(SessionStore.isNotificationRelationshipRequest());
        userSettings.setNotificationOther(SessionStore.isNotificationOther());
        return userSettings;
    }

    private void applySettings(UserSettings userSettings) {
        // Looking the switches up here fills the fields that saveNotificationSetting later reads
        // for all three values.
        notificationChatSwitch = findViewById(R.id.settings_notification_chat);
        relationshipSwitch = findViewById(R.id.settings_notification_relationship);
        otherSwitch = findViewById(R.id.settings_notification_other);
        bindSwitch(notificationChatSwitch, userSettings.isNotificationChat(), "notificationChat");
        bindSwitch(relationshipSwitch, userSettings.isNotificationRelationshipRequest(), "notificationRelationshipRequest");
        bindSwitch(otherSwitch, userSettings.isNotificationOther(), "notificationOther");
    }

    private void applyLocalSettingsOnUi() {
        applySettings(buildLocalSettings());
    }

    private void bindSwitch(CustomSwitchCompat switchCompat, boolean checked, String settingKey) {
        // Switches are made visible here, so they appear only once settings are known.
        switchCompat.setVisibility(View.VISIBLE);
        // The state is set before the listener is attached, so the initial value is not sent back
        // to the server through this listener.
        switchCompat.setCheckedState(checked);
        switchCompat.setOnCheckedChangeListener((button, isChecked) ->
                saveNotificationSetting((CustomSwitchCompat) button, settingKey, isChecked));
    }

    private void hideRadiusSection() {
        findViewById(R.id.settings_recommendations_radius_title).setVisibility(View.GONE);
        findViewById(R.id.settings_recommendations_radius_divider).setVisibility(View.GONE);
        findViewById(R.id.settings_recommendations_radius_description).setVisibility(View.GONE);
        findViewById(R.id.settings_recommendations_radius_container).setVisibility(View.GONE);
        findViewById(R.id.settings_recommendations_radius_apply).setVisibility(View.GONE);
    }

    private void saveNotificationSetting(CustomSwitchCompat switchCompat, String key, boolean value) {
        showProgressDialog();
        // The body is a single key mapped to "true" or "false"; turning the chat switch on sends
        // notificationChat mapped to "true".
        final Disposable disposable = App.getApi().saveSettings(Collections.singletonMap(key, String.valueOf(value)))
                .subscribeWith(new DisposableSingleObserver() {
                    public void handleResponse(Response response) {
                        dismissProgressDialog();
                        if (!response.isSuccessful()) {
                            showServerError();
                            // Flipping the switch back undoes the user's toggle when isSuccessful()
                            // is false, leaving the switch as it was before.
                            switchCompat.setCheckedState(!switchCompat.isChecked());
                        } else {
                            // On isSuccessful() true, the current state of all three switches is
                            // cached, not only the one that changed.
                            SessionStore.setNotificationSettings(notificationChatSwitch.isChecked(),
                                    relationshipSwitch.isChecked(),
                                    otherSwitch.isChecked());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgressDialog();
                        // A network failure is undone the same way as an unsuccessful response, by
                        // flipping the switch back.
                        showError(t);
                        switchCompat.setCheckedState(!switchCompat.isChecked());
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((Response) o);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * The parameter shadows the radius field, so the field is updated through
     * SettingsActivity.this.
     */
    private void saveRadius(int radius) {
        showProgressDialog();
        final Disposable disposable = App.getApi().updateRadius(radius)
                .subscribeWith(new DisposableSingleObserver() {
                    public void handleResponse(Response response) {
                        dismissProgressDialog();
                        if (!response.isSuccessful()) {
                            showServerError();
                        } else {
                            SettingsActivity.this.radius = radius;
                            // The caller receives the saved radius in a "radius" extra with
                            // RESULT_OK; a failed save leaves the result untouched.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("radius", radius));
                            showSuccessSnackbar(R.string.settings_recommendations_radius_change_success);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgressDialog();
                        showError(t);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((Response) o);
                    }
                });
        addDisposable(disposable);
    }

    private void deleteAccount() {
        showProgressDialog();
        addDisposable(App.getApi().deleteAccount().subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response response) {
                dismissProgressDialog();
                // Logs out only when isSuccessful() is true. Otherwise the user stays signed in and
                // sees a server error.
                if (response.isSuccessful()) {
                    logout();
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissProgressDialog();
                showError(t);
            }

            @Override
            public void onSuccess(Object o) {
                handleResponse((Response) o);
            }
        }));
    }
}
