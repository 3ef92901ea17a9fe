/*
 * Shows a paged list of audio rooms and lets the user search, join, create, delete and reschedule
 * them. loadRooms is the single fetch path: it asks for 20 rooms at the current page, search text
 * and since-time, and advances page only when a page comes back non-empty. A swipe, a new search
 * or an OK return from a room resets to page 1 with a fresh since-time. Create, delete and time
 * edits reload page 1 but keep the old since-time. Room languages are fetched on the first create
 * tap and cached for the create dialog.
 */
package app.chats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.kiss.adapters.RoomAdapter;

import app.tutorial.DateUtils2;
import app.tutorial.ErrorViews;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import db.SessionStore;

import io.reactivex.rxjava3.subjects.PublishSubject;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.RoomActivity;
import hub.mtel.kissmatch.domain.AudioRoom;
import hub.mtel.kissmatch.domain.AudioRoomLanguage;
import hub.mtel.kissmatch.domain.User;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import retrofit2.Response;

/**
 * The adapter reports load-more, join, delete and edit-time events through RoomListener, and the
 * error view calls onRetry.
 */
public class RoomsFragment extends BaseStateFragment implements RoomAdapter.RoomListener, ErrorViews.RetryListener {
    /**
     * null means no search filter; empty input is turned into null before it is stored.
     */
    private String searchQuery;
    /**
     * Lower time bound sent with each rooms request, set by resetSinceTime.
     */
    private String sinceTime;
    /**
     * In-flight rooms request. It is disposed before a new one starts, so a late older response
     * cannot overwrite newer results.
     */
    private DisposableSingleObserver roomsRequest;
    private RoomAdapter adapter;
    private ViewGroup rootView;
    private View progressView;
    private Button createButton;
    /**
     * Next page to request, starting at 1. After an empty page it stays on that page.
     */
    private int page = 1;

    /**
     * Raw search text from the input. It is debounced in onViewCreated, so rapid typing triggers
     * one refresh.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    /**
     * AudioRoomLanguage objects, null until loadLanguages succeeds. The create dialog indexes it
     * by spinner position.
     */
    private List languages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rooms, container, false);
    }

    // rooms are requested starting from two hours before now
    private void resetSinceTime() {
        // Calendar.HOUR shifts by whole hours. At 15:30 the since-time becomes 13:30, and at 01:00
        // it becomes 23:00 of the previous day.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -2);
        sinceTime = DateUtils2.formatCalendarTime(calendar);
    }

    /**
     * Fetches the languages and opens the dialog on success, so the first create tap waits for the
     * network. On failure languages stays null and the next tap tries again.
     */
    private void loadLanguages() {
        addSubscription(App.getApi()
                .getLanguages()
                .subscribeWith(new DisposableSingleObserver<List>() {
                    @Override
                    public void onSuccess(List languages) {
                        RoomsFragment.this.languages = languages;
                        showCreateRoomDialog();
                    }

                    @Override
                    public void onError(Throwable t) {
                        showServerErrorInActivity();
                    }
                }));
    }

    private void loadRooms() {
        // Only the first page shows the full-screen progress view; later pages rely on the
        // adapter's loading-more state.
        if (page == 1)
            progressView.setVisibility(View.VISIBLE);

        ErrorViews.removeErrorView(rootView);
        if (roomsRequest != null)
            roomsRequest.dispose();

        // Example: on page 3 with query "jazz", this requests page 3 with 20 items, filtered by
        // that query and the since-time.
        roomsRequest = App.getApi()
                .getRooms(page, 20, searchQuery, sinceTime)
                .subscribeWith(new DisposableSingleObserver<List<AudioRoom>>() {
                    @Override
                    public void onSuccess(final List<AudioRoom> rooms) {
                        progressView.setVisibility(View.GONE);

                        final boolean isRoomsEmpty = rooms.isEmpty();
                        // A page-1 result replaces the list and decides the create button again;
                        // later non-empty pages are appended.
                        if (page == 1) {
                            boolean createButtonEnabled = true;

                            // Only the first room is checked for ownership. If the current user
                            // owns it, it is marked as theirs, so onJoinRoom passes owner true,
                            // and the create button is disabled.
                            if (!isRoomsEmpty) {
                                final AudioRoom firstRoom = rooms.get(0);
                                final User firstRoomOwner = firstRoom.getOwner();
                                if (firstRoomOwner != null && firstRoomOwner.getId() == SessionStore.getUserId()) {
                                    firstRoom.setMyRoom(true);
                                    createButtonEnabled = false;
                                }
                            }

                            createButton.setEnabled(createButtonEnabled);
                            adapter.setRooms(rooms);
                        } else if (!isRoomsEmpty)
                            adapter.addRooms(rooms);

                        // Example: page 1 returns 20 rooms and page becomes 2, so the next
                        // onLoadMore fetches page 2. If that page is empty, page stays 2 and
                        // adapter.showEmptyState is called.
                        if (!isRoomsEmpty) {
                            page++;
                            adapter.setLoadingMore(false);
                        } else
                            adapter.showEmptyState();
                    }

                    @Override
                    public void onError(final Throwable exception) {
                        progressView.setVisibility(View.GONE);
                        adapter.setLoadingMore(false);

                        // A failed later page only stops the loading-more state. The error view
                        // appears only on page 1, and onRetry then repeats the same page.
                        if (page == 1)
                            showErrorState(exception, rootView);
                    }
                });
        // Also added to the base class's subscriptions, so it is disposed along with the others.
        addSubscription(roomsRequest);
    }

    /**
     * Restarts the list: a new since-time, then page 1.
     */
    private void refreshRooms() {
        resetSinceTime();
        page = 1;
        loadRooms();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = (ViewGroup) view;
        progressView = view.findViewById(R.id.rooms_progress);

        createButton = view.findViewById(R.id.rooms_create);
        // languages is cached after the first successful load, so later taps open the dialog at
        // once.
        createButton.setOnClickListener(v -> {
            if (languages == null)
                loadLanguages();
            else
                showCreateRoomDialog();
        });

        adapter = new RoomAdapter(this);
        final RecyclerView roomsList = view.findViewById(R.id.rooms_list);
        roomsList.setHasFixedSize(true);
        roomsList.setLayoutManager(new LinearLayoutManager(getContext()));
        roomsList.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.rooms_swipe_refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.indigo));
        refreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is hidden immediately; loadRooms shows its own progress view for
            // page 1.
            refreshLayout.setRefreshing(false);
            refreshRooms();
        });

        // debounce emits on a computation scheduler, so results are moved to the main thread
        // before views and fields are touched.
        addSubscription(searchSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(query -> {
                    // Example: clearing the box emits "", which becomes null, and refreshRooms
                    // then restarts from page 1 without a filter.
                    searchQuery = query.length() == 0 ? null : query;
                    refreshRooms();
                }));

        final EditText searchInput = view.findViewById(R.id.rooms_search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchSubject.onNext(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignored
            }
        });

        // The first load uses a since-time two hours back and page 1.
        resetSinceTime();
        loadRooms();
    }

    @Override
    public void onLoadMore() {
        // page already points past the last non-empty page, so this fetches the next one.
        loadRooms();
    }

    @Override
    public void onRetry() {
        // Repeats the request for the current page after an error.
        loadRooms();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle audio rooms updates from the RoomActivity
        if (requestCode == 1334 && resultCode == Activity.RESULT_OK) {
            // The list is emptied before the refresh, so old rooms are not shown while page 1
            // reloads.
            adapter.setRooms(null);
            refreshRooms();
        }
    }

    @Override
    public void onJoinRoom(AudioRoom room) {
        final Intent intent = new Intent(requireContext(), RoomActivity.class);
        intent.putExtra("id", room.getId());
        intent.putExtra("token", room.getToken());
        intent.putExtra("name", room.getName());
        intent.putExtra("owner", room.isMyRoom());
        // 1334 is the code onActivityResult checks to refresh after the room screen returns OK.
        startActivityForResult(intent, 1334);
    }

    private void showCreateRoomDialog() {
        final View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_room_create, null, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(contentView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setOnShowListener(dialog -> {
            if (alertDialog.getWindow() != null)
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            final EditText nameEditText = alertDialog.findViewById(R.id.room_create_name);
            final TextView nameErrorView = alertDialog.findViewById(R.id.room_create_name_error);
            final Spinner languagesSpinner = alertDialog.findViewById(R.id.room_create_language_spinner);
            // Entries are built in list order, so a spinner position is also an index into
            // languages. This dialog is opened only once languages has loaded.
            final String[] languageEntries = new String[languages.size()];
            for (int i = 0; i < languages.size(); ++i) {
                languageEntries[i] = ((AudioRoomLanguage)languages.get(i)).getName();
            }
            languagesSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.item_spinner, languageEntries));

            // Starts at the current time. The picker changes only hour and minute, so the date and
            // seconds stay those of when the dialog opened.
            final Calendar liveTimeCalendar = Calendar.getInstance();
            final TextView timeView = alertDialog.findViewById(R.id.room_create_time);
            final TextView timeErrorView = alertDialog.findViewById(R.id.room_create_time_error);
            timeView.setOnClickListener(v -> {
                // The boolean argument selects 24-hour mode, matching the HH:mm text written to
                // timeView.
                final TimePickerDialog timePicker = TimePickerDialog.newInstance((picker, hourOfDay, minute, second) -> {
                    liveTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    liveTimeCalendar.set(Calendar.MINUTE, minute);
                    timeView.setText(DateUtils2.formatCalendar(liveTimeCalendar, "HH:mm"));
                    timeErrorView.setVisibility(View.GONE);
                }, true);
                timePicker.setVersion(TimePickerDialog.Version.VERSION_2);
                timePicker.setThemeDark(false);
                timePicker.vibrate(false);
                timePicker.show(getParentFragmentManager(), "TimePicker");
            });

            alertDialog.findViewById(R.id.room_create_cancel).setOnClickListener(v -> alertDialog.dismiss());
            alertDialog.findViewById(R.id.room_create_action).setOnClickListener(v -> {
                final String name = nameEditText.getText().toString();
                // Validation stops at the first missing field, checking the name and then the
                // time. The time counts as chosen once the picker has written text into timeView.
                if (TextUtils.isEmpty(name)) {
                    nameErrorView.setVisibility(View.VISIBLE);
                    return;
                } else
                    nameErrorView.setVisibility(View.GONE);

                if (TextUtils.isEmpty(timeView.getText())) {
                    timeErrorView.setVisibility(View.VISIBLE);
                    return;
                } else
                    timeErrorView.setVisibility(View.GONE);

                nameErrorView.setVisibility(View.GONE);

                // The selected spinner position indexes languages to get the id sent to the
                // server.
                final long languageId = ((AudioRoomLanguage) languages.get(languagesSpinner.getSelectedItemPosition())).getId();
                alertDialog.dismiss();
                // The time is sent in the DateUtils2.formatCalendarTime format, the same one used
                // for the since-time.
                createRoom(name, languageId, DateUtils2.formatCalendarTime(liveTimeCalendar));
            });
        });
        alertDialog.show();
    }

    /**
     * On a successful response the list restarts at page 1 but keeps the current since-time. An
     * unsuccessful HTTP status shows a server error, and a thrown error is shown as is.
     */
    public void createRoom(final String name, final long languageId, final String liveTime) {
        showProgressDialog();
        addSubscription(App.getApi()
                .createRoom(name, languageId, liveTime)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(final Response result) {
                        dismissProgress();
                        if (result.isSuccessful()) {
                            page = 1;
                            loadRooms();
                        } else {
                            showServerErrorInActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgress();
                        showThrowableInActivity(t);
                    }
                }));
    }

    @Override
    public void onDeleteRoom(final AudioRoom room) {
        // The room is deleted only after the user confirms.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.room_delete_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (dialog, which) -> deleteRoom(room.getId()))
                .show();
    }

    /**
     * Same result handling as createRoom: page 1 is reloaded on success.
     */
    public void deleteRoom(final long roomId) {
        showProgressDialog();
        addSubscription(App.getApi()
                .deleteRoom(roomId)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(final Response result) {
                        dismissProgress();
                        if (result.isSuccessful()) {
                            page = 1;
                            loadRooms();
                        } else {
                            showServerErrorInActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgress();
                        showThrowableInActivity(t);
                    }
                }));
    }

    @Override
    public void onEditRoomTime(final AudioRoom room) {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens at the room's stored hour and minute; if parsing fails, it opens at the
        // current time.
        final Date date = DateUtils2.parseTimeOfDay(room.getLiveTime());
        if (date != null)
            calendar.setTime(date);

        final TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
            // Built from today's date with only hour and minute replaced, so the seconds are those
            // of the moment the time is set.
            final Calendar newCalendar = Calendar.getInstance();
            newCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            newCalendar.set(Calendar.MINUTE, minute);
            updateRoomTime(room.getId(), DateUtils2.formatCalendarTime(newCalendar));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePicker.setVersion(TimePickerDialog.Version.VERSION_2);
        timePicker.setThemeDark(false);
        timePicker.vibrate(false);
        timePicker.show(getParentFragmentManager(), "TimePicker");
    }

    /**
     * Same flow as createRoom and deleteRoom; on failure the list is left as it was.
     */
    public void updateRoomTime(final long roomId, final String liveTime) {
        showProgressDialog();
        addSubscription(App.getApi()
                .updateRoomTime(roomId, liveTime)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(final Response result) {
                        dismissProgress();
                        if (result.isSuccessful()) {
                            page = 1;
                            loadRooms();
                        } else {
                            showServerErrorInActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgress();
                        showThrowableInActivity(t);
                    }
                }));
    }
}
