// Stand-in for the country code picker's com.rilixtech.widget.countrycodepicker.CountryCodePicker (no
// registry here serves the library): shows the country of the device's locale (the United States
// when the locale names none) and checks the registered phone number against that country's
// numbering plan with the platform's PhoneNumberUtils, as the real picker does with libphonenumber.
// This stand-in offers no other country to choose.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {

    private final String countryNameCode;
    private TextView registeredPhoneNumberTextView;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String country = Locale.getDefault().getCountry();
        countryNameCode = country.isEmpty() ? "US" : country;
        // Only the country's name is shown, with no flag or dialling code as the real picker
        // shows.
        TextView name = new TextView(context);
        name.setText(new Locale("", countryNameCode).getDisplayCountry());
        addView(name);
    }

    public void registerPhoneNumberTextView(TextView textView) {
        registeredPhoneNumberTextView = textView;
    }

    public boolean isValid() {
        return getFullNumberWithPlus() != null;
    }

    /** The typed number in E.164 form, e.g. "+12015550123" for "(201) 555-0123"; null when it is not a valid number. */
    public String getFullNumberWithPlus() {
        return PhoneNumberUtils.formatNumberToE164(registeredPhoneNumberTextView.getText().toString(), countryNameCode);
    }
}
