/*
 * Lets the user pick two people, request an astrological comparison from the server, show the
 * percentage and pay to save the result. The first slot can be filled from the current user, the
 * second from a celebrity screen, and either one from an entry dialog that targets this fragment.
 * Once firstPerson and secondPerson are both set, updateCompareButton shows the price from
 * Configuration and enables the button. submitComparison posts both people, and loadComparison
 * polls if no percentage is ready yet. showComparisonResult then cross-fades to the result and
 * wires the unlock button to saveComparison.
 */
package app.chats;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import app.tutorial.GlideHelper;
import app.tutorial.UiUtils;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import db.SessionStore;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.CelebritiesActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.SavedMatchesActivity;
import hub.mtel.kissmatch.domain.AstroComparePerson;
import hub.mtel.kissmatch.domain.AstroComparison;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.widget.PieChart;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import retrofit2.Response;

public class MatchesFragment extends BaseStateFragment {
    /**
     * PICK_MATCH_REQUEST is given to the entry dialog as its target request code.
     * CELEBRITY_REQUEST matches the celebrity screen's result in onActivityResult.
     */
    private static final int PICK_MATCH_REQUEST = 1;
    private static final int CELEBRITY_REQUEST = 2;

    private ViewGroup rootView;
    private User currentUser;
    /**
     * Comes from SessionStore in onCreateView, or from loadConfiguration when nothing is cached.
     * updateCompareButton and showComparisonResult read prices from it, so it must be set before
     * either runs.
     */
    private Configuration configuration;
    private View compareButton;
    /**
     * Both must be non-null before the compare button is enabled. They are set by setPerson,
     * setFirstPerson or the celebrity result.
     */
    private AstroComparePerson firstPerson;
    private AstroComparePerson secondPerson;

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires. It is handed to UiUtils.bindTokenView, and a RESULT_OK result
     * refreshes the token view.
     */
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new StartActivityForResult(),
            result -> handlePaymentResult(this, result));

    /**
     * Replaces the slot's placeholder with the sign image on a transparent sign background, then
     * reveals the name label.
     */
    private void showSlot(@IdRes int slotId, AstroSign sign, @IdRes int nameId, String name) {
        ImageView slotImage = rootView.findViewById(slotId);
        slotImage.setBackgroundResource(R.drawable.bg_astro_sign_transparent);
        slotImage.setImageResource(sign.getDrawableRes());

        TextView nameView = rootView.findViewById(nameId);
        nameView.setVisibility(View.VISIBLE);
        nameView.setText(name);
    }

    /**
     * Images, names, percent text and save price are bound at once, while the swap itself is
     * animated. The picker fades out over 400 ms, then the result fades in over 400 ms and the pie
     * chart animates.
     */
    private void showComparisonResult(AstroComparison comparison) {
        View container = rootView.findViewById(R.id.matches_compare_container);
        View result = rootView.findViewById(R.id.matches_result_container);
        container.animate().alpha(0).setDuration(400).withEndAction(() -> {
            container.setVisibility(View.GONE);
            result.setAlpha(0);
            result.setVisibility(View.VISIBLE);
            result.animate().alpha(1).setDuration(400);

            PieChart chartView = result.findViewById(R.id.matches_result_chart);
            chartView.setProgress(comparison.getPercentage(), true);
        });

        ImageView resultImageFirst = result.findViewById(R.id.matches_result_astro_image_first);
        resultImageFirst.setImageResource(comparison.getFirstPersonSign().getDrawableRes());

        ImageView resultImageSecond = result.findViewById(R.id.matches_result_astro_image_second);
        resultImageSecond.setImageResource(comparison.getSecondPersonSign().getDrawableRes());

        TextView resultNameFirst = result.findViewById(R.id.matches_result_name_first);
        resultNameFirst.setText(comparison.getFirstPersonName());

        TextView resultNameSecond = result.findViewById(R.id.matches_result_name_second);
        resultNameSecond.setText(comparison.getSecondPersonName());

        TextView percentView = result.findViewById(R.id.matches_result_percent);
        percentView.setText(comparison.getPercentage() + "%");

        TextView priceView = rootView.findViewById(R.id.matches_compare_save_price);
        priceView.setText(String.valueOf(configuration.getAstrologicalComparisonUnlockPrice()));

        // Each call replaces the save button's listener, so the button always unlocks the most
        // recently shown comparison id.
        rootView.findViewById(R.id.matches_compare_save).setOnClickListener(v ->
                saveComparison(comparison.getId()));
    }

    /**
     * Each slot inflates its own layout. Buttons are looked up in the show listener, once the
     * dialog has installed that content, and each button dismisses the picker after acting.
     */
    private void showPersonPicker(boolean firstPerson) {
        @LayoutRes int res = firstPerson ? R.layout.dialog_matches_pick_first : R.layout.dialog_matches_pick_second;
        View content = LayoutInflater.from(requireContext()).inflate(res, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(content);
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener((DialogInterface dialogInterface) -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (firstPerson) {
                ImageView image = dialog.findViewById(R.id.matches_my_info_image);
                if (currentUser != null) {
                    GlideHelper.requestManagerFor(this)
                            .load(currentUser.getPublicAvatarUrl())
                            .dontAnimate()
                            .circleCrop()
                            .into(image);
                }
                dialog.findViewById(R.id.matches_pick_my_info).setOnClickListener(view -> {
                    // If the user has not loaded yet, a fresh fetch fills the first slot when it
                    // arrives.
                    if (currentUser != null) {
                        setFirstPerson(currentUser);
                    } else {
                        loadCurrentUser(true);
                    }

                    dialog.dismiss();
                });
            } else {
                dialog.findViewById(R.id.matches_pick_celebrity).setOnClickListener(view -> {
                    pickCelebrity();
                    dialog.dismiss();
                });
            }

            dialog.findViewById(R.id.matches_enter_info).setOnClickListener(view -> {
                showEnterInfoDialog(firstPerson);
                dialog.dismiss();
            });
        });

        dialog.show();
    }

    // Polls the comparison until it has a percentage, giving up after 10 retries.
    private void loadComparison(AstroComparison comparison, int attempt) {
        // Only success results wait the one-second delay on the main thread; errors retry without
        // it. Attempts run 0 through 10, so at most 11 requests are made. After that the progress
        // dialog is dismissed with nothing shown.
        Disposable disposable = App.getApi().fetchComparison(comparison.getId())
                .delay(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<AstroComparison>() {
                    @Override
                    public void onSuccess(AstroComparison result) {
                        if (result.getPercentage() > 0) {
                            dismissProgress();
                            showComparisonResult(result);
                        } else if (attempt < 10) {
                            loadComparison(comparison, attempt + 1);
                        } else {
                            dismissProgress();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (attempt < 10) {
                            loadComparison(comparison, attempt + 1);
                        } else {
                            dismissProgress();
                        }
                    }
                });

        addSubscription(disposable);
    }

    /**
     * Hides the main content until the configuration arrives. On success the configuration is
     * cached in SessionStore so later instances skip this fetch. On failure the error state takes
     * over the view.
     */
    private void loadConfiguration() {
        rootView.findViewById(R.id.matches_content).setVisibility(View.GONE);
        Disposable disposable = App.getApi().fetchConfiguration()
                .subscribeWith(new DisposableSingleObserver<Configuration>() {
                    @Override
                    public void onSuccess(Configuration result) {
                        rootView.findViewById(R.id.matches_content).setVisibility(View.VISIBLE);
                        SessionStore.saveConfiguration(result);
                        configuration = result;
                    }

                    @Override
                    public void onError(Throwable t) {
                        showErrorState(t, rootView);
                    }
                });

        addSubscription(disposable);
    }

    /**
     * Used only after a payment: it refreshes the token view and leaves currentUser unchanged.
     * Errors are ignored.
     */
    private void bindCurrentUser() {
        Disposable disposable = App.getApi().fetchCurrentUser()
                .subscribeWith(new DisposableSingleObserver<User>() {
                    @Override
                    public void onSuccess(User result) {
                        UiUtils.bindTokenView(rootView, result, paymentLauncher);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });

        addSubscription(disposable);
    }

    /**
     * Refreshes the token view and caches currentUser, and with updateSelection true also fills
     * the first slot. It runs at view creation and after each successful compare or unlock. Errors
     * are ignored, leaving currentUser as it was, possibly null.
     */
    private void loadCurrentUser(final boolean updateSelection) {
        Disposable disposable = App.getApi().fetchCurrentUser()
                .subscribeWith(new DisposableSingleObserver<User>() {
                    @Override
                    public void onSuccess(User result) {
                        UiUtils.bindTokenView(rootView, result, paymentLauncher);

                        currentUser = result;

                        if (updateSelection) {
                            setFirstPerson(result);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });

        addSubscription(disposable);
    }

    /**
     * The pick comes back in onActivityResult under CELEBRITY_REQUEST.
     */
    private void pickCelebrity() {
        Intent intent = new Intent(requireContext(), CelebritiesActivity.class);
        startActivityForResult(intent, CELEBRITY_REQUEST);
    }

    /**
     * Does nothing when the fragment is not attached. The dialog gets this fragment as its target
     * with PICK_MATCH_REQUEST.
     */
    private void showEnterInfoDialog(boolean firstPerson) {
        if (isAdded()) {
            MatchesPersonDialog dialog = MatchesPersonDialog.newInstance(firstPerson);
            dialog.setTargetFragment(this, PICK_MATCH_REQUEST);
            dialog.show(getParentFragmentManager(), "MatchPerson");
        }
    }

    /**
     * Shows the user's sun sign and name in the first slot and marks the slot filled, which may
     * enable the compare button.
     */
    private void setFirstPerson(User user) {
        firstPerson = new AstroComparePerson();
        showSlot(R.id.matches_slot_image_first, user.getAstrologicalSunSign(),
                R.id.matches_name_first, user.getName());

        updateCompareButton();
    }

    /**
     * Returns early until both slots are filled. A second person with a celebrity id costs the
     * celebrity price; otherwise the standard price applies.
     */
    private void updateCompareButton() {
        if (firstPerson == null || secondPerson == null) return;

        long price = secondPerson.getCelebrityId() != null ?
                configuration.getAstrologicalComparisonCelebrityPrice() :
                configuration.getAstrologicalComparisonStandardPrice();
        TextView title = rootView.findViewById(R.id.matches_compare_title);
        title.setText(R.string.matches_compare_picked_title);

        TextView priceView = rootView.findViewById(R.id.matches_compare_price);
        priceView.setText(String.valueOf(price));

        compareButton.setAlpha(1.0f);
        compareButton.setEnabled(true);
    }

    /**
     * celebrityId is null unless the second slot came from the celebrity screen. Both people must
     * already be set, which the compare button's enabled state ensures.
     */
    private void submitComparison() {
        Single<Response<AstroComparison>> request = App.getApi().compare(
                firstPerson.getName(),
                firstPerson.getBirthDate(),
                firstPerson.getBirthTime(),
                firstPerson.getBirthPlace(),
                secondPerson.getName(),
                secondPerson.getBirthDate(),
                secondPerson.getBirthTime(),
                secondPerson.getBirthPlace(),
                secondPerson.getCelebrityId());

        showProgressDialog();
        Disposable disposable = request.subscribeWith(new DisposableSingleObserver<Response<AstroComparison>>() {
            @Override
            public void onSuccess(Response<AstroComparison> result) {
                if (result.isSuccessful() && result.body() != null) {
                    AstroComparison item = result.body();
                    // A percentage of 0 or less means the server has not finished. Polling then
                    // starts at attempt 0 and the progress dialog stays up.
                    if (item.getPercentage() > 0) {
                        dismissProgress();
                        showComparisonResult(item);
                    } else {
                        loadComparison(item, 0);
                    }

                    // Runs in both the immediate and the polling case, without waiting for polling
                    // to end.
                    loadCurrentUser(false);
                } else if (result.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    // 406: not enough tokens
                    dismissProgress();
                    showMessage(R.string.global_no_tokens);
                } else {
                    dismissProgress();
                    showServerErrorInActivity();
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissProgress();
                showThrowableInActivity(t);
            }
        });

        addSubscription(disposable);
    }

    /**
     * On success it refreshes the user and opens the saved list. It then replaces this fragment in
     * main_fragment with a new MatchesFragment, which starts with both slots empty. A 406 response
     * shows the no-tokens message.
     */
    private void saveComparison(long id) {
        showProgressDialog();
        Disposable disposable = App.getApi().unlockComparison(id).subscribeWith(new DisposableSingleObserver<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> result) {
                dismissProgress();
                if (result.isSuccessful()) {
                    loadCurrentUser(false);

                    startActivity(new Intent(requireContext(), SavedMatchesActivity.class));

                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.main_fragment, new MatchesFragment())
                            .commit();
                } else if (result.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    showMessage(R.string.global_no_tokens);
                } else {
                    showServerErrorInActivity();
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissProgress();
                showThrowableInActivity(t);
            }
        });

        addSubscription(disposable);
    }

    /**
     * Overwrites the chosen slot with an already built person and sign, then re-checks the compare
     * button.
     */
    void setPerson(boolean firstPerson, AstroSign sign, AstroComparePerson person) {
        if (firstPerson) {
            this.firstPerson = person;
            showSlot(R.id.matches_slot_image_first, sign, R.id.matches_name_first, person.getName());
        } else {
            this.secondPerson = person;
            showSlot(R.id.matches_slot_image_second, sign, R.id.matches_name_second, person.getName());
        }

        updateCompareButton();
    }

    /**
     * Static, with the fragment passed in explicitly. Only RESULT_OK triggers a token refresh.
     */
    public static void handlePaymentResult(MatchesFragment fragment, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            fragment.bindCurrentUser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The id extra defaults to -1, so a result without an id is ignored. The sign extra must
        // name an AstroSign constant; otherwise valueOf throws, including when the extra is null.
        if (requestCode == CELEBRITY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            long id = data.getLongExtra("id", -1);
            if (id != -1) {
                AstroSign sign = AstroSign.valueOf(data.getStringExtra("sign"));
                String name = data.getStringExtra("name");
                showSlot(R.id.matches_slot_image_second, sign, R.id.matches_name_second, name);

                // A celebrity person holds only its id. The displayed name and sign come from the
                // result extras.
                secondPerson = new AstroComparePerson(id);
                updateCompareButton();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_matches, container, false);
        bindTopMargin(rootView.findViewById(R.id.matches_title));
        // A cached configuration skips the fetch. Otherwise loadConfiguration hides the content
        // until one arrives.
        configuration = SessionStore.getConfiguration();

        if (configuration == null) {
            loadConfiguration();
        }

        // Fetched on every view creation so the picker's own-info option can show the avatar
        // without waiting.
        loadCurrentUser(false);

        compareButton = rootView.findViewById(R.id.matches_compare_action);
        // Starts disabled; only updateCompareButton enables it, once both slots are filled.
        compareButton.setEnabled(false);
        compareButton.setOnClickListener(v -> submitComparison());

        rootView.findViewById(R.id.matches_saved).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SavedMatchesActivity.class)));

        rootView.findViewById(R.id.matches_slot_image_first).setOnClickListener(v ->
                showPersonPicker(true));

        rootView.findViewById(R.id.matches_slot_image_second).setOnClickListener(v ->
                showPersonPicker(false));

        return rootView;
    }
}
