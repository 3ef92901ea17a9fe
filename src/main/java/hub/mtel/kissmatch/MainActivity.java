/*
 * Hosts the signed-in home screen. It first sends the user to an onboarding activity when the
 * session lacks a login, gender, birth data or profile image, then wires five navigation buttons
 * that swap fragments into one container. On creation it starts independent API requests for the
 * user and sun sign, chat messages, notification settings, configuration and push language, each
 * registered through addDisposable, and caches the results in SessionStore or Realm. A live Realm
 * query on unread messages drives the chat badge. A billing client looks up owned one-time
 * purchases on connect and on each resume, reports each purchased one to the server and consumes
 * it only after the server accepts it.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;

import retrofit2.Response;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.QueryPurchasesParams;

import app.chats.ChatAndRoomsFragment;
import app.chats.KissTimeFragment;
import app.chats.KissesFragment;
import app.chats.MatchesFragment;
import app.chats.ProfileFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import db.SessionStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.CallConfiguration;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.ChatMessageJson;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.Conversation;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.domain.UserSettings;
import hub.mtel.kissmatch.push.PushRegistrationWorker;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.observers.DisposableObserver;

import app.tutorial.ChatMessageUtils;
import app.tutorial.ErrorViews;
import app.tutorial.UiUtils;

/**
 * Its RetryListener callback, onRetry, reruns loadUser.
 */
public class MainActivity extends BaseActivity implements ErrorViews.RetryListener {

    private ViewGroup rootView;
    private ViewGroup navigationBar;
    private TextView chatCounter;
    private View progressView;
    private Realm realm;
    /**
     * Kept as a field so onDestroy can remove its change listener before closing realm.
     */
    private RealmResults<ChatMessage> realmResults;
    /**
     * Created at the end of onCreate and set to null in onDestroy after endConnection.
     */
    private BillingClient billingClient;
    /**
     * Set when onCreate runs with saved state. In that case onCreate skips loadChats, and
     * loadChats reads this flag so any later call stores new messages as unread.
     */
    private boolean restored = false;
    /**
     * A child index of navigationBar, not a view id. It is written to the saved state under
     * "selectedTab" and read back on recreation.
     */
    private int selectedTab = 1;
    /**
     * Set by loadUser just before updateAstrologicalSunSign, which sends it to the sign endpoint.
     */
    private String birthDate;

    /**
     * Order matters: the onboarding redirects run before any layout is inflated, so a redirected
     * launch finishes without building views, and realm and billingClient stay null on that path.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies when the window and views are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // The checks run in a fixed order and the first missing step wins. For example, a
        // logged-in user with neither gender nor birth data goes to RegisterGenderActivity. The
        // zero transitions hide the hop, and return stops the rest of onCreate from running on a
        // finishing activity.
        if (!SessionStore.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        } else if (SessionStore.isGenderMissing()) {
            Intent intent = new Intent(this, RegisterGenderActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        } else if (SessionStore.isBirthDataMissing()) {
            Intent intent = new Intent(this, BirthDataActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        } else if (SessionStore.isProfileImageMissing()) {
            Intent intent = new Intent(this, RegisterProfileImageActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // Push registration needs Play services. On API 33 and later the POST_NOTIFICATIONS
        // runtime permission comes first, and registration is deferred to
        // onRequestPermissionsResult under request code 123. Older versions register at once.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
                } else {
                    PushRegistrationWorker.enqueueRegistration(this);
                }
            } else {
                PushRegistrationWorker.enqueueRegistration(this);
            }

        }

        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.main_root);
        navigationBar = findViewById(R.id.navigation);
        chatCounter = findViewById(R.id.nav_chat_counter);
        progressView = findViewById(R.id.main_progress);
        realm = Realm.getDefaultInstance();

        setupNavigation();

        // A cached sun sign lets the bar show at once. Otherwise it stays as laid out until
        // loadUser or updateAstrologicalSunSign makes it visible.
        if (SessionStore.hasAstrologicalSunSign()) {
            navigationBar.setVisibility(View.VISIBLE);
            if (savedInstanceState != null) {
                // Only the button highlight is restored here. The fragment manager restores the
                // previous fragment from the saved state, so no fragment is shown.
                selectTab(selectedTab = savedInstanceState.getInt("selectedTab", 1));
            } else {
                // The tabId extra is a view id. performClick runs the same listener as a tap,
                // which both selects the tab and shows its fragment. An unknown id leaves nothing
                // selected.
                int tabId = getIntent().getIntExtra("tabId", -1);
                if (tabId != -1) {
                    View tabButton = findViewById(tabId);
                    if (tabButton != null) {
                        tabButton.performClick();
                    }
                } else {
                    selectHomeTab();
                }
            }
        } else {
            loadUser();
        }
        // The badge is observed on every path, whether or not a sun sign was cached.
        observeUnreadChats();
        // Chats are fetched only on first creation; a recreation just records that state was
        // restored.
        if (savedInstanceState == null) {
            loadChats();
        } else {
            restored = true;
        }
        if (SessionStore.shouldLoadNotificationSettings()) {
            loadNotificationSettings();
        }
        loadConfigurations();
        // The locale string is compared with the last one the server accepted. updateLanguage
        // stores it only on success, so a failed attempt is retried on the next creation.
        String locale = App.getInstance().getLocale().toString();
        if (!locale.equals(SessionStore.getPushLanguage())) {
            updateLanguage(locale);
        }

        // The bottom system-bar inset becomes the bar's bottom padding; for example, an inset of
        // 48 px gives a 48 px padding. Errors and completion are ignored.
        observeInsets(rootView);
        addDisposable(getSystemBarInsets()
                .subscribeWith(new DisposableObserver<Insets>() {
                    @Override
                    public void onNext(Insets t) {
                        navigationBar.setPadding(0, 0, 0, t.bottom);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                }));
        setupBilling();
    }

    /**
     * The purchase-update listener is empty, so purchases reach onPurchasesUpdated only through
     * queryPurchasesAsync here and in onResume. Pending one-time purchases are allowed; they
     * arrive in a non-PURCHASED state and are skipped until they complete.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup queries purchases. A failed or dropped connection is not
                // retried here, and the client stays not ready, so onResume skips its query too.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams purchasesParams =
                            QueryPurchasesParams.newBuilder()
                                    .setProductType("inapp")
                                    .build();

                    billingClient.queryPurchasesAsync(purchasesParams, (result, list) -> onPurchasesUpdated(result, list));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /**
     * Each button passes its own indexOfChild to selectTab, so the highlight follows the button's
     * position among navigationBar's children. The isSelected guard stops a second tap from
     * recreating the current fragment.
     */
    private void setupNavigation() {
        findViewById(R.id.nav_main).setOnClickListener(view -> {
            if (view.isSelected()) {
                return;
            }
            App.getInstance().logEvent("Klik na Kiss Time sekciju (u navigaciji)");
            selectTab(navigationBar.indexOfChild(view));
            showFragment(new KissTimeFragment());
        });
        // This listener has no isSelected guard, so tapping Matches again replaces it with a fresh
        // MatchesFragment.
        findViewById(R.id.nav_matches).setOnClickListener(view -> {
            App.getInstance().logEvent("Klik na Matches sekciju (u navigaciji)");
            selectTab(navigationBar.indexOfChild(view));
            showFragment(new MatchesFragment());
        });
        findViewById(R.id.nav_kisses).setOnClickListener(view -> {
            if (view.isSelected()) {
                return;
            }
            App.getInstance().logEvent("Klik na Kisses sekciju (u navigaciji)");
            selectTab(navigationBar.indexOfChild(view));
            showFragment(new KissesFragment());
        });
        findViewById(R.id.nav_chat).setOnClickListener(view -> {
            if (view.isSelected()) {
                return;
            }
            App.getInstance().logEvent("Klik na Chat sekciju (u navigaciji)");
            selectTab(navigationBar.indexOfChild(view));
            showFragment(new ChatAndRoomsFragment());
        });
        findViewById(R.id.nav_profile).setOnClickListener(view -> {
            if (view.isSelected()) {
                return;
            }
            App.getInstance().logEvent("Klik na Profile sekciju (u navigaciji)");
            selectTab(navigationBar.indexOfChild(view));
            showFragment(new ProfileFragment());
        });
    }


    /**
     * Index 2 is fixed here while nav_main selects by indexOfChild. The two stay in step only if
     * nav_main is the third child of navigationBar.
     */
    private void selectHomeTab() {
        selectedTab = 2;
        selectTab(2);
        showFragment(new KissTimeFragment());
    }

    /**
     * index is a child index of navigationBar, not a view id. selectHomeTab uses index 2 and the
     * saved-state default is 1.
     */
    private void selectTab(int index) {
        // Stored so onSaveInstanceState saves the last selection, whichever path selected it.
        selectedTab = index;
        // With index 2, child 2 animates up by padding_smaller and children 0, 1, 3 and 4 snap
        // back to 0. An index outside the child range leaves every child unselected.
        for (int i = 0; i < navigationBar.getChildCount(); i++) {
            boolean isSelected = i == index;
            View child = navigationBar.getChildAt(i);
            child.setSelected(isSelected);
            if (isSelected) {
                child.animate().translationY(-getResources().getDimensionPixelSize(R.dimen.padding_smaller));
            } else {
                child.setTranslationY(0);
            }

        }
    }

    /**
     * replace removes whatever fragment is in main_fragment. commit schedules the transaction
     * instead of running it immediately.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
    }

    /**
     * findAllAsync returns at once. The listener fires when the first results load and again after
     * every change, so the badge tracks the count of unread ChatMessage rows across all
     * conversations: 3 shows "3" and 0 hides it.
     */
    private void observeUnreadChats() {
        // Any exception is swallowed, leaving the badge as the layout defines it.
        try {
            realmResults = realm.where(ChatMessage.class).equalTo("read", Boolean.FALSE).findAllAsync();
            realmResults.addChangeListener(changed -> {
                int count = changed.size();
                if (count > 0) {
                    chatCounter.setText(String.valueOf(count));
                    chatCounter.setVisibility(View.VISIBLE);
                } else {
                    chatCounter.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Runs when no sun sign is cached and from onRetry. A user with a birth time but no sign gets
     * the sign fetched. A user without a birth time goes to BirthDataActivity, and any sign
     * returned is cached before that. Otherwise home is shown.
     */
    private void loadUser() {
        progressView.setVisibility(View.VISIBLE);
        addDisposable(App.getApi().getUser()
                .subscribeWith(new DisposableSingleObserver<User>() {
                    @Override
                    public void onSuccess(User t) {
                        progressView.setVisibility(View.GONE);
                        // The return keeps home from showing before the sign arrives;
                        // updateAstrologicalSunSign shows it on success.
                        if (t.getBirthTime() != null && t.getAstrologicalSunSign() == null) {
                            birthDate = t.getBirthDate();
                            updateAstrologicalSunSign(rootView);
                            return;
                        } else if (t.getAstrologicalSunSign() != null) {
                            SessionStore.setAstrologicalSunSign(t.getAstrologicalSunSign());
                        }

                        // The new-task and clear-task flags drop this activity's task, so Back
                        // cannot return here from birth data entry.
                        if (t.getBirthTime() == null) {
                            // go directly to birth data
                            finish();
                            Intent i = new Intent(MainActivity.this, BirthDataActivity.class);
                            i.putExtra("oldUser", false);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            return;
                        }
                        try {
                            // The response can arrive after the activity started finishing; in
                            // that case nothing is shown.
                            if (!isFinishing()) {
                                navigationBar.setVisibility(View.VISIBLE);
                                selectHomeTab();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressView.setVisibility(View.GONE);
                        // The error is shown inside rootView; a retry there comes back through
                        // onRetry to loadUser.
                        showErrorIn(e, rootView);
                    }
                }));
    }

    /**
     * root is used only to host the error view. The request uses the birthDate field, so loadUser
     * must set it first.
     */
    private void updateAstrologicalSunSign(View root) {
        progressView.setVisibility(View.VISIBLE);
        addDisposable(App.getApi().getAstroSign(birthDate)
                .subscribeWith(new DisposableSingleObserver<AstroSign>() {
                    @Override
                    public void onSuccess(AstroSign t) {
                        progressView.setVisibility(View.GONE);
                        SessionStore.setAstrologicalSunSign(t);
                        navigationBar.setVisibility(View.VISIBLE);
                        selectHomeTab();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressView.setVisibility(View.GONE);
                        showErrorIn(e, (ViewGroup) root);
                    }
                }));
    }

    /**
     * Incremental sync: the server is asked only for messages newer than the latest server message
     * id already in Realm. Each JSON message yields a ChatMessage and a Conversation built against
     * the current user id, and both lists are written in one async transaction.
     */
    public void loadChats() {
        // messages fetched right after login count as read, unless the activity was recreated
        boolean readSent = (!restored && getIntent().getBooleanExtra("afterLogin", false));
        String latestServerMessageId = ChatMessageUtils.findLatestServerMessageId(realm);
        addDisposable(App.getApi().getChatMessages(latestServerMessageId, null)
                .subscribeWith(new DisposableSingleObserver<List<ChatMessageJson>>() {
                    @Override
                    public void onSuccess(List<ChatMessageJson> t) {
                        // An empty response writes nothing.
                        if (!t.isEmpty()) {
                            long userId = SessionStore.getUserId();
                            List<ChatMessage> messages = new ArrayList<>(t.size());
                            // Collected in a set, so a Conversation equal to one already added is
                            // kept once even when several messages share it.
                            Set<Conversation> conversations = new ArraySet<>();
                            for (ChatMessageJson message : t) {
                                conversations.add(new Conversation(message, userId));
                                ChatMessage chatMessage = new ChatMessage(message, userId);
                                chatMessage.setRead(readSent);
                                messages.add(chatMessage);
                            }
                            // The lambda's realm parameter is the background instance Realm passes
                            // to the transaction, shadowing the field. Conversations are written
                            // before messages, and the unread listener sees the new rows after the
                            // commit.
                            realm.executeTransactionAsync(realm -> {
                                realm.insertOrUpdate(conversations);
                                realm.insertOrUpdate(messages);
                            });
                        }
                    }

                    // Failures are ignored; the next sync starts again from the same latest id.
                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    /**
     * Copies the three notification flags from the server into SessionStore.
     */
    private void loadNotificationSettings() {
        addDisposable(App.getApi().getUserSettings()
                .subscribeWith(new DisposableSingleObserver<UserSettings>() {
                    @Override
                    public void onSuccess(UserSettings t) {
                        SessionStore.setNotificationSettings(
                                t.isNotificationChat(),
                                t.isNotificationRelationshipRequest(),
                                t.isNotificationOther());
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    /**
     * The two requests are independent, so a failure of one leaves the other's cached value
     * untouched.
     */
    private void loadConfigurations() {
        addDisposable(App.getApi().getConfiguration()
                .subscribeWith(new DisposableSingleObserver<Configuration>() {
                    @Override
                    public void onSuccess(Configuration t) {
                        SessionStore.setConfiguration(t);
                        // The dialog needs both the session flag and a positive award. The flag is
                        // cleared by the close button or a successful submit, so until then each
                        // configuration load can offer the dialog again.
                        if (SessionStore.isReferralAvailable() && t.getReferralAwardUserTokens() > 0) {
                            showReferralDialog(t.getReferralAwardUserTokens());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
        addDisposable(App.getApi().getCallConfiguration()
                .subscribeWith(new DisposableSingleObserver<CallConfiguration>() {
                    @Override
                    public void onSuccess(CallConfiguration t) {
                        SessionStore.setCallConfiguration(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    private void updateLanguage(String locale) {
        addDisposable(App.getApi().updateLanguage(locale)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response t) {
                        // isSuccessful covers HTTP 2xx only, so any other status leaves the stored
                        // push language unchanged.
                        if (t.isSuccessful()) {
                            SessionStore.setPushLanguage(locale);
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    /**
     * On failure the dialog stays open so the user can correct the username. Server errors are
     * shown as snackbars inside the dialog's root view.
     */
    private void submitReferralCode(String username, int amount, Dialog dialog) {
        showProgressDialog();
        addDisposable(App.getApi().submitReferral(username)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response t) {
                        dismissProgressDialog();

                        if (!t.isSuccessful()) {
                            // If the dialog's root view cannot be found, the failure is dropped
                            // without a message.
                            View root = dialog.findViewById(R.id.friend_referral_root);
                            if (root == null) {
                                return;
                            }
                            // 406 maps to the username-not-found text, 423 to the limit text, and
                            // every other non-2xx status to the generic server error.
                            if (t.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                                UiUtils.showErrorSnackbar(root, R.string.friend_referral_username_not_found, Snackbar.LENGTH_LONG);
                                return;
                            }
                            if (t.code() == 423) {
                                UiUtils.showErrorSnackbar(root, R.string.friend_referral_username_limit, Snackbar.LENGTH_LONG);
                                return;
                            }
                            UiUtils.showErrorSnackbar(root, R.string.error_server_title, Snackbar.LENGTH_LONG);

                            return;
                        }
                        // close dialog
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Clearing the flag stops loadConfigurations from offering the dialog
                        // again. The success snackbar goes into the activity content, because the
                        // dialog has just been dismissed.
                        SessionStore.setReferralAvailable(false);
                        UiUtils.makeSnackbar(
                                UiUtils.getContentView(MainActivity.this),
                                getString(R.string.friend_referral_success, amount),
                                ContextCompat.getColor(MainActivity.this, R.color.snack_green),
                                Snackbar.LENGTH_LONG, null);
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Transport or parsing errors keep the dialog open and are reported at
                        // activity level.
                        dismissProgressDialog();
                        showError(e);
                    }
                }));
    }

    /**
     * amount is the configured referral award, used both in the message and in the success
     * snackbar.
     */
    private void showReferralDialog(int amount) {
        View view = getLayoutInflater().inflate(R.layout.dialog_friend_referral, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        // Only outside taps are blocked. Other ways of cancelling the dialog do not clear the
        // referral flag, so it can be offered again.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        // All view lookups happen in the show listener, because the dialog's content views exist
        // only once it is shown.
        alertDialog.setOnShowListener(dialogInterface -> {

            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // set text spans
            String fullText = getString(R.string.friend_referral_message, amount);
            // The award is highlighted from its first occurrence in the formatted text up to one
            // character before the end. For example, with "Get 50 tokens!" and amount 50, indexOf
            // gives 4 and the length is 14, so characters 4 to 12, "50 tokens", are styled.
            int amountIndex = fullText.indexOf(String.valueOf(amount));
            SpannableString spannableString = new SpannableString(fullText);
            // If the digits do not appear in the text, the message stays unstyled.
            if (amountIndex != -1) {
                // color start to one before end
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffcd21")), amountIndex, fullText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), amountIndex, fullText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView messageView = alertDialog.findViewById(R.id.friend_referral_message);
            messageView.setText(spannableString);

            // Closing clears the referral flag for good, not just for this showing.
            alertDialog.findViewById(R.id.friend_referral_close).setOnClickListener(v -> {
                SessionStore.setReferralAvailable(false);
                alertDialog.dismiss();
            });
            alertDialog.findViewById(R.id.friend_referral_ok).setOnClickListener(v -> {
                EditText input = alertDialog.findViewById(R.id.friend_referral_input);
                String text = input.getText().toString();
                // Empty input is ignored and the dialog stays open.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                UiUtils.hideKeyboard(input);
                submitReferralCode(text, amount, alertDialog);
            });
        });
        alertDialog.show();
    }

    @Override
    public void onRetry() {
        loadUser();
    }

    @Override
    protected void onDestroy() {
        // realm is still null when onCreate left early through an onboarding redirect, and the
        // listener is removed only while the instance is open.
        if (realm != null) {
            if (realmResults != null && !realm.isClosed()) {
                realmResults.removeAllChangeListeners();
            }
            realm.close();
        }
        // The connection is ended only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    /**
     * Sends the first product id and the token to the server and consumes the purchase only after
     * a 2xx reply. A purchase the server rejects stays unconsumed, so the next query finds it and
     * sends it again. Errors are swallowed.
     */
    private void verifyPurchase(Purchase purchase) {
        try {
            // Only the first product of a purchase is reported.
            App.getApi().sendPurchase(purchase.getProducts().get(0), purchase.getPurchaseToken())
                    .subscribe(result -> {
                        Response response = (Response) result;

                        if (response.isSuccessful()) {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                                // 0 is BillingResponseCode.OK, so the success snackbar appears
                                // only when consumption succeeds.
                                if (billingResult.getResponseCode() == 0) {
                                    showSuccessSnackbar(R.string.payment_success);
                                }
                            });
                        }
                    }, throwable -> {
                    });
        } catch (Exception e) {
        }
    }

    /**
     * The list arrives untyped and is cast to purchases. Only PURCHASED entries are verified;
     * pending ones wait for a later query.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    verifyPurchase(purchase);

                }
            }
        }
    }

    /**
     * Called when returning from an activity started with a transition. Only a ProfileFragment in
     * the container uses the result, to scroll its album.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).scrollToAlbumPosition(resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeating the query on each resume picks up purchases finished while away. Right after
        // onCreate the connection may still be pending, and the setup callback covers that first
        // query.
        if (billingClient.isReady()) {
            QueryPurchasesParams purchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build();

            billingClient.queryPurchasesAsync(purchasesParams, (billingResult, list) -> onPurchasesUpdated(billingResult, list));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the highlighted tab with selectTab.
        outState.putInt("selectedTab", selectedTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 matches the request made in onCreate. A denial, or an empty result from an
        // interrupted request, leaves push registration undone.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            PushRegistrationWorker.enqueueRegistration(this);
        }
    }

}
