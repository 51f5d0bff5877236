// Stand-in for the rilixtech country picker's Country, which no registry here serves.
package com.rilixtech;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Country {
    private final String name;
    private final String phoneCode;

    Country(String region) {
        name = new Locale("", region).getDisplayCountry();
        phoneCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
    }

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }
}
