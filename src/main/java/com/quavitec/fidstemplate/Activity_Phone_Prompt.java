/*
 * Collects a phone number and country code and starts VerifyPhoneActivity with the combined
 * number. If a Firebase user is already signed in, it starts FlightDetails and finishes instead.
 * The Continue button's listener checks the typed number's length, then prefixes "+" and the
 * picker's selected code before passing the number on. Picking a country only shows a toast.
 */
package com.quavitec.fidstemplate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

public class Activity_Phone_Prompt extends AppCompatActivity {

    private EditText editTextMobile;
    private CountryCodePicker ccp;
    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //if the user is already logged in we will directly start the flight details activity
        auth = FirebaseAuth.getInstance();

        if(auth.getCurrentUser()!= null){
            startActivity(new Intent(this, FlightDetails.class));
            finish();
        }
        setContentView(R.layout.activity_phone_prompt);


        editTextMobile = findViewById(R.id.editTextMobile);

        ccp = findViewById(R.id.countryCodeView);


        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = editTextMobile.getText().toString().trim();

                // Anything under 10 characters after trimming is rejected in place: "98765" shows
                // the field error, takes focus and starts nothing.
                if(mobile.isEmpty() || mobile.length() < 10){
                    editTextMobile.setError("Enter a valid mobile");
                    editTextMobile.requestFocus();
                    return;
                }else{
                    // The digits follow the code with no separator: code "44" and input
                    // "7700900123" give "+447700900123".
                    String mobile_number = "+"+ccp.getSelectedCountryCode().trim()+editTextMobile.getText().toString().trim();

                    Log.e("Country code = ", "+"+ccp.getSelectedCountryCode());
                    Intent intent = new Intent(Activity_Phone_Prompt.this, VerifyPhoneActivity.class);

                    // The number is passed only under the "mobile" extra key, so the started
                    // activity must read that same key.
                    intent.putExtra("mobile",mobile_number);
                    startActivity(intent);
                }
            }
        });



        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                // The toast shows the country name on one line and "(+code)" on the next.
                Toast.makeText(Activity_Phone_Prompt.this, "" + selectedCountry.getName() + "\n" + " (+" + selectedCountry.getPhoneCode() + ")", Toast.LENGTH_SHORT).show();
            }
        });

    }

}
