/*
 * Collects birth date, time and place and sends them to the profile endpoint. Date and time come
 * from dialog pickers that write formatted text back into their fields. The place comes from
 * server suggestions fetched through a debounced text stream, and only a tapped suggestion sets
 * selectedPlaceId. save checks all three, posts them, then stores the returned sun sign and clears
 * the missing-birth-data flag before moving on.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.kiss.adapters.PlaceSuggestAdapter;
import app.tutorial.DateUtils2;
import app.tutorial.UiUtils;

import db.SessionStore;

import hub.mtel.kissmatch.domain.GeoPlace;
import hub.mtel.kissmatch.domain.User;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Birth date, time and place, with the same pickers and place search as MatchesPersonDialog. A new
 * user ("oldUser" false) goes on to RegisterAboutActivity, an old user back to MainActivity.
 */
public class BirthDataActivity extends BaseActivity {

    private final PublishSubject<String> searchSubject = PublishSubject.create();
    /**
     * The search in flight. It is disposed before a new one starts, so a slow answer to an older
     * query cannot overwrite the suggestions of a newer one.
     */
    private Disposable placesDisposable;
    private PlaceSuggestAdapter placesAdapter;
    /**
     * Results of the last successful search, kept in the same order as the suggestion strings
     * handed to the adapter, so an item click's position is used to index this list.
     */
    private List<GeoPlace> places;
    /**
     * Set only by tapping a suggestion and not cleared by later typing. save refuses to send while
     * it is null.
     */
    private Long selectedPlaceId = null;

    private TextView dateView;
    private TextView dateErrorView;
    private TextView timeView;
    private TextView timeErrorView;
    private AutoCompleteTextView locationView;
    private TextView locationErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birth_data);
        setupToolbarRes(R.id.toolbar_default, R.string.birth_data_title);

        dateView = findViewById(R.id.birth_data_date);
        dateErrorView = findViewById(R.id.birth_data_date_error);
        timeView = findViewById(R.id.birth_data_time);
        timeErrorView = findViewById(R.id.birth_data_time_error);
        locationView = findViewById(R.id.birth_data_location);
        locationErrorView = findViewById(R.id.birth_data_location_error);

        // pickerStart parses with the same patterns the picker callbacks write, so reopening a
        // picker starts at the value already chosen.
        dateView.setOnClickListener(v -> showDatePicker(pickerStart(dateView, "dd.MM.yyyy.")));
        timeView.setOnClickListener(v -> showTimePicker(pickerStart(timeView, "HH:mm")));

        placesAdapter = new PlaceSuggestAdapter(this);
        locationView.setThreshold(2);
        locationView.setAdapter(placesAdapter);
        locationView.setOnItemClickListener((parent, view, position, id) -> selectedPlaceId = places.get(position).getId());
        locationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchSubject.onNext(s.toString());
            }
        });
        // debounce emits a query only after 500 ms without another edit, and it emits on the
        // computation scheduler, hence the hop back to the main thread. One- and two-character
        // queries are dropped: typing three letters runs one search once typing pauses, while
        // clearing the field sends an empty query.
        addDisposable(searchSubject
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(query -> {
                    if (query.length() == 0 || query.length() > 2) {
                        searchLocations(query);
                    }
                }));

        findViewById(R.id.birth_data_save).setOnClickListener(v -> save());
    }

    /** The picker opens at the date or time already shown, or now. */
    private Calendar pickerStart(TextView view, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Each click builds a fresh Calendar that the picker callback later changes. When
        // parseDate gives null, the Calendar stays at the current time.
        Date shown = DateUtils2.parseDate(view.getText().toString(), pattern);
        if (shown != null) {
            calendar.setTime(shown);
        }
        return calendar;
    }

    private void searchLocations(String query) {
        if (placesDisposable != null) {
            placesDisposable.dispose();
        }
        // Api Singles report on the main thread, so the adapter is updated directly in the
        // callbacks.
        placesDisposable = App.getApi().searchPlaces(query)
                .subscribeWith(new DisposableSingleObserver<List<GeoPlace>>() {
                    @Override
                    public void onSuccess(List<GeoPlace> placeEntities) {
                        places = placeEntities;
                        List<String> suggests = new ArrayList<>(placeEntities.size());
                        for (GeoPlace placeEntity : placeEntities) {
                            suggests.add(placeEntity.getLocationString());
                        }
                        placesAdapter.setSuggestions(suggests);
                        placesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed search empties the suggestions but leaves places and
                        // selectedPlaceId as they were.
                        placesAdapter.clear();
                    }
                });
        addDisposable(placesDisposable);
    }

    private void showDatePicker(Calendar date) {
        DatePickerDialog datePicker = DatePickerDialog.newInstance((view, year, month, day) -> {
            // The picker reports the fields in the same convention as the Calendar.get values it
            // was opened with, so they are set back unchanged.
            date.set(year, month, day);
            dateView.setText(DateUtils2.formatCalendar(date, "dd.MM.yyyy."));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The latest birth date allowed is that of someone who turns 18 today.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -18);
        datePicker.setVersion(DatePickerDialog.Version.VERSION_2);
        datePicker.setMaxDate(maxDate);
        datePicker.show(getSupportFragmentManager(), "DatePicker");
    }

    private void showTimePicker(Calendar time) {
        TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hour, minute, second) -> {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            timeView.setText(DateUtils2.formatCalendar(time, "HH:mm"));
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        timePicker.setVersion(TimePickerDialog.Version.VERSION_2);
        timePicker.show(getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Returns its flag so save can call it for every field before deciding. This shows all missing
     * fields at once instead of stopping at the first.
     */
    private boolean showFieldError(TextView errorView, boolean show) {
        errorView.setText(R.string.error_field_required);
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }

    private void save() {
        String date = dateView.getText().toString();
        String time = timeView.getText().toString();
        boolean dateError = showFieldError(dateErrorView, TextUtils.isEmpty(date));
        boolean timeError = showFieldError(timeErrorView, TextUtils.isEmpty(time));
        boolean locationError = showFieldError(locationErrorView, selectedPlaceId == null);
        if (dateError || timeError || locationError) {
            return;
        }
        UiUtils.hideKeyboard(locationView);

        Map<String, String> birthData = new HashMap<>();
        // The date is shown as day.month.year with a trailing dot but sent as year-month-day. The
        // time is sent as shown, in HH:mm.
        birthData.put("birthDate", DateUtils2.reformatDate(date, "dd.MM.yyyy.", "yyyy-MM-dd"));
        birthData.put("birthTime", time);
        // The Long id is sent as a decimal string.
        birthData.put("birthPlace", String.valueOf(selectedPlaceId));
        showProgressDialog();
        addDisposable(App.getApi().updateProfile(birthData)
                .subscribeWith(new DisposableSingleObserver<Response<User>>() {
                    @Override
                    public void onSuccess(Response<User> response) {
                        dismissProgressDialog();
                        // Non-2xx replies still arrive in onSuccess because the call yields
                        // Response<User>; only transport or parsing failures reach onError.
                        if (response.isSuccessful()) {
                            SessionStore.setAstrologicalSunSign(response.body().getAstrologicalSunSign());
                            SessionStore.setBirthDataMissing(false);
                            openNextScreen();
                        } else {
                            showServerError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showError(e);
                    }
                }));
    }

    private void openNextScreen() {
        // Without the extra, the user counts as new and continues to the next onboarding screen.
        boolean oldUser = getIntent().getBooleanExtra("oldUser", false);
        Intent intent = new Intent(this, oldUser ? MainActivity.class : RegisterAboutActivity.class);
        // Clearing the task drops this screen and everything under it, so Back cannot return to
        // the birth data form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
