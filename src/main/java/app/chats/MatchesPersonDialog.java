/*
 * Collects a person's name, birth date, birth time and birth place in a dialog, asks the API for
 * that person's astro sign and hands the result to the MatchesFragment set as target. Text typed
 * into the place field flows through searchSubject and is debounced and then searched. The places
 * that come back fill the suggestion list and supply the id picked on click. submitForm checks
 * every field, then loadAstroSign sends the birth date; on success it passes the sign, the person
 * and the first flag from newInstance to the target before dismissing. onDestroyView disposes all
 * three subscriptions.
 */
package app.chats;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.subjects.PublishSubject;

import app.kiss.adapters.PlaceSuggestAdapter;
import app.tutorial.DateUtils2;
import app.tutorial.UiUtils;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.AstroComparePerson;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.GeoPlace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MatchesPersonDialog extends DialogFragment {
    /**
     * Argument key of the flag passed on to the target's setPerson; it counts as true when absent.
     */
    private static final String KEY_FIRST = "first";

    private DisposableSingleObserver placesDisposable;
    private Disposable queryDisposable;
    private DisposableSingleObserver astroSignDisposable;

    private PlaceSuggestAdapter placesAdapter;
    /**
     * Carries every change of the location text to the debounced search set up in onViewCreated.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();
    private String locationQuery;
    /**
     * Last successful search result, in the same order as the adapter's suggestions, so a clicked
     * position maps to its place.
     */
    private List<GeoPlace> places;

    private TextView nameView;
    private TextView nameErrorView;

    private TextView dateView;
    private TextView dateErrorView;

    private TextView timeView;
    private TextView timeErrorView;

    private AutoCompleteTextView locationView;
    private TextView locationErrorView;

    /**
     * Id of the picked place; null means no suggestion is currently chosen, which submitForm
     * reports as a location error.
     */
    private Long selectedPlaceId = null;

    private View confirmButton;
    private View progressView;

    /**
     * Use instead of the constructor so the first flag is in the arguments that loadAstroSign
     * reads.
     */
    static MatchesPersonDialog newInstance(boolean first) {
        MatchesPersonDialog fragment = new MatchesPersonDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FIRST, first);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_matches_person_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Window window = requireDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        nameView = view.findViewById(R.id.matches_person_name);
        nameErrorView = view.findViewById(R.id.matches_person_name_error);

        dateView = view.findViewById(R.id.matches_person_date);
        dateErrorView = view.findViewById(R.id.matches_person_date_error);

        timeView = view.findViewById(R.id.matches_person_time);
        timeErrorView = view.findViewById(R.id.matches_person_time_error);

        locationView = view.findViewById(R.id.matches_person_location);
        locationErrorView = view.findViewById(R.id.matches_person_location_error);

        // The picker opens on the date already in the field, parsed with the same pattern it is
        // written in; when parsing gives null it opens on the current date.
        dateView.setOnClickListener(v -> {
            Calendar date = Calendar.getInstance();
            Date existingDate = DateUtils2.parseDate(dateView.getText().toString(), "dd.MM.yyyy.");
            if (existingDate != null) {
                date.setTime(existingDate);
            }

            showDatePicker(date);
        });

        // Same as the date field, using the HH:mm pattern.
        timeView.setOnClickListener(v -> {
            Calendar time = Calendar.getInstance();
            Date existingTime = DateUtils2.parseDate(timeView.getText().toString(), "HH:mm");
            if (existingTime != null) {
                time.setTime(existingTime);
            }

            showTimePicker(time);
        });

        placesAdapter = new PlaceSuggestAdapter(requireContext());

        // The dropdown opens from two characters, while the search below runs only from three, so
        // at two characters the adapter still holds the suggestions from the last search.
        locationView.setThreshold(2);
        locationView.setAdapter(placesAdapter);
        locationView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The id is taken from places at the clicked position, so places and the adapter's
            // suggestions must stay in the same order. Any later edit of the text clears it.
            selectedPlaceId = places.get(position).getId();
        });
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
                // A picked suggestion sets its text before its id, so only a later edit drops it.
                selectedPlaceId = null;
            }
        });

        // Search only for an empty query or one longer than two characters
        queryDisposable = searchSubject
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(query -> {
                    // Example: typing B, e, l within 500 ms gives one search for "Bel"; "Be" on
                    // its own never searches, and clearing the field searches with an empty query.
                    if (query.length() == 0 || query.length() > 2) {
                        locationQuery = query;
                        searchLocations();
                    }
                });

        confirmButton = view.findViewById(R.id.matches_person_confirm);
        confirmButton.setOnClickListener(v -> {
            submitForm();
        });
        progressView = view.findViewById(R.id.matches_person_confirm_progress);
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops pending callbacks from touching views that no longer exist.
        if (placesDisposable != null) {
            placesDisposable.dispose();
        }
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
        if (astroSignDisposable != null) {
            astroSignDisposable.dispose();
        }
        super.onDestroyView();
    }

    private void searchLocations() {
        // Disposing the previous search first keeps an older, slower response from overwriting
        // places with results for an outdated query.
        if (placesDisposable != null) {
            placesDisposable.dispose();
        }
        placesDisposable = App.getApi()
                .searchPlaces(locationQuery)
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
                        // On failure only the suggestions are cleared, and places keeps the last
                        // successful result.
                        placesAdapter.clear();
                    }
                });
    }

    private void showDatePicker(Calendar date) {
        // The month is read from and written to Calendar.MONTH, so both sides use the same
        // numbering. The chosen date is written back as dd.MM.yyyy., e.g. 5 March 1990 becomes
        // 05.03.1990..
        DatePickerDialog datePicker = DatePickerDialog.newInstance((view, year, month, day) -> {
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);
            dateView.setText(DateUtils2.formatCalendar(date, "dd.MM.yyyy."));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        // The newest selectable date is today minus 18 years, e.g. on 10 June of year Y the latest
        // birth date allowed is 10 June of Y-18.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -18);
        datePicker.setVersion(DatePickerDialog.Version.VERSION_2);
        datePicker.setMaxDate(maxDate);
        datePicker.setThemeDark(false);
        datePicker.vibrate(false);
        // Without an activity the picker is not shown; the delayed task below then finds no dialog
        // and does nothing.
        if (getActivity() != null) {
            datePicker.show(getParentFragmentManager(), "DatePicker");
        }
        // Enlarge the year text once the picker dialog is shown
        dateView.postDelayed(() -> {
            // The 200 ms delay gives the picker time to build its views, and isAdded skips the
            // change if this dialog was closed meanwhile.
            if (isAdded() && datePicker.getDialog() != null) {
                TextView year = datePicker.getDialog().findViewById(R.id.mdtp_date_picker_year);
                if (year != null) {
                    year.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_bigger));
                }
            }
        }, 200L);
    }

    private void showTimePicker(Calendar time) {
        // Runs in 24-hour mode and ignores the picker's seconds; the field holds HH:mm, e.g.
        // 07:45.
        TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hour, minute, second) -> {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            timeView.setText(DateUtils2.formatCalendar(time, "HH:mm"));
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        timePicker.setVersion(TimePickerDialog.Version.VERSION_2);
        timePicker.setThemeDark(false);
        timePicker.vibrate(false);
        if (getActivity() != null) {
            timePicker.show(getParentFragmentManager(), "TimePicker");
        }
    }

    /**
     * Shows the shared required-field message or hides the error view.
     */
    private void showFieldError(TextView errorView, boolean show) {
        if (show) {
            errorView.setText(R.string.error_field_required);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private void loadAstroSign(AstroComparePerson person) {
        // Hiding the confirm button while the request runs keeps the form from being submitted
        // twice.
        confirmButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        astroSignDisposable = App.getApi()
                .getAstroSign(person.getBirthDate())
                .subscribeWith(new DisposableSingleObserver<AstroSign>() {
                    @Override
                    public void onSuccess(AstroSign astroSign) {
                        // Without a MatchesFragment target the result cannot be delivered, so it
                        // is handled like a server error and the form stays open.
                        if (getTargetFragment() instanceof MatchesFragment) {
                            progressView.setVisibility(View.GONE);
                            // Missing arguments count as first.
                            boolean first = getArguments() == null || getArguments().getBoolean(KEY_FIRST, true);
                            ((MatchesFragment) getTargetFragment()).setPerson(first, astroSign, person);
                            dismiss();
                        } else {
                            confirmButton.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(getContext(), R.string.error_server_title, Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        confirmButton.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        Toast.makeText(getContext(), R.string.error_server_title, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void submitForm() {
        // Every field is checked and its error shown or hidden before the combined test, so all
        // missing fields are flagged in one pass. The location counts only if a suggestion was
        // picked and its text has not been edited since.
        String name = nameView.getText().toString();
        boolean nameError = TextUtils.isEmpty(name);
        showFieldError(nameErrorView, nameError);

        String date = dateView.getText().toString();
        boolean dateError = TextUtils.isEmpty(date);
        showFieldError(dateErrorView, dateError);

        String time = timeView.getText().toString();
        boolean timeError = TextUtils.isEmpty(time);
        showFieldError(timeErrorView, timeError);

        boolean locationError = selectedPlaceId == null;
        showFieldError(locationErrorView, locationError);

        if (!nameError && !dateError && !timeError && !locationError) {
            UiUtils.hideKeyboard(locationView);

            // The API gets the date as yyyy-MM-dd, e.g. 05.03.1990. becomes 1990-03-05, while the
            // time is passed on unchanged as HH:mm.
            date = DateUtils2.reformatDate(date, "dd.MM.yyyy.", "yyyy-MM-dd");

            AstroComparePerson person = new AstroComparePerson(name, date, time, selectedPlaceId);

            loadAstroSign(person);
        }
    }
}
