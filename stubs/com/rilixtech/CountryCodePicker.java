// Stand-in for the rilixtech CountryCodePicker view, which no registry here serves. It starts on
// the device locale's country and shows its calling code; a tap lists the countries (names from
// java.util.Locale, calling codes from libphonenumber) and a pick selects one.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    private Country selectedCountry;
    private OnCountryChangeListener listener;

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    /**
     * Custom XML attributes in attrs, such as the library's default-country setting, are not read
     * here; the starting country comes only from the device locale.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        select(new Country(Locale.getDefault().getCountry()));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountries();
            }
        });
    }

    public String getSelectedCountryCode() {
        return selectedCountry.getPhoneCode();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    private void select(Country country) {
        selectedCountry = country;
        // Only the calling code is shown, with no country flag as the library's view can display.
        setText("+" + country.getPhoneCode());
    }

    private void showCountries() {
        final List<Country> countries = new ArrayList<>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(new Country(region));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName() + " (+" + countries.get(i).getPhoneCode() + ")";
        }
        new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select(countries.get(which));
                if (listener != null) {
                    listener.onCountrySelected(countries.get(which));
                }
            }
        }).show();
    }
}
