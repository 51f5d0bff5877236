/*
 * Robolectric tests of the phone prompt and the verification screen, run in name order so that a_
 * runs before b_ signs a user in. After that sign-in the prompt goes straight to FlightDetails.
 * The prompt test checks the length rule, picking a country code from the list and the full number
 * passed on. The verification test reads the sent code from the log, refuses a short and a wrong
 * code, accepts the right one and then sees the prompt skipped.
 */
package com.quavitec.fidstemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the phone prompt and the verification; signing in lasts for the process. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    @Test
    public void a_promptRefusesShortNumberAndSendsPickedCodeWithNumber() {
        Activity_Phone_Prompt prompt = Robolectric.setupActivity(Activity_Phone_Prompt.class);
        EditText mobile = prompt.findViewById(R.id.editTextMobile);
        // Nine digits are refused, so no activity starts.
        mobile.setText("987654321");
        prompt.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Enter a valid mobile", mobile.getError().toString());
        assertNull(shadowOf(prompt).getNextStartedActivity());

        prompt.findViewById(R.id.countryCodeView).performClick();
        AlertDialog countries = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = countries.getListView().getAdapter();
        int india = 0;
        // Scans the adapter for the India entry, so the test does not depend on its position in
        // the list.
        while (!items.getItem(india).toString().equals("India (+91)")) {
            india++;
        }
        shadowOf(countries).clickOnItem(india);
        // The toast shows the country name and its code on separate lines.
        assertEquals("India\n (+91)", ShadowToast.getTextOfLatestToast());

        mobile.setText("9876543210");
        prompt.findViewById(R.id.buttonContinue).performClick();
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), next.getComponent().getClassName());
        // The picked code is put in front of the typed number.
        assertEquals("+919876543210", next.getStringExtra("mobile"));
    }

    @Test
    public void b_verificationRefusesWrongCodeThenSignsInAndThePromptIsSkipped() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneActivity.class)
                .putExtra("mobile", "+919876543210");
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
        // The sent code is the last six characters of the latest log entry under the
        // PhoneAuthProvider tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String sent = logs.get(logs.size() - 1).msg;
        String code = sent.substring(sent.length() - 6);
        EditText codeField = verify.findViewById(R.id.editTextCode);

        // Too short, so it is refused before any sign-in attempt.
        codeField.setText("123");
        verify.findViewById(R.id.buttonSignIn).performClick();
        assertEquals("Enter valid code", codeField.getError().toString());

        // Picks a six-digit code that always differs from the sent one, so sign-in must fail.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.buttonSignIn).performClick();
        // Runs the completion listener that shows the failure toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The verification code is invalid", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(verify).getNextStartedActivity());

        codeField.setText(code);
        verify.findViewById(R.id.buttonSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent board = shadowOf(verify).getNextStartedActivity();
        assertEquals(FlightDetails.class.getName(), board.getComponent().getClassName());
        // Both flags must be set so the verification screen is not left on the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, board.getFlags());

        // With a user now signed in, the prompt forwards to FlightDetails and finishes itself.
        Activity_Phone_Prompt prompt = Robolectric.setupActivity(Activity_Phone_Prompt.class);
        assertEquals(FlightDetails.class.getName(),
                shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prompt.isFinishing());
    }
}
