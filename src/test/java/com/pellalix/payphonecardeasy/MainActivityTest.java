/*
 * Robolectric tests drive MainActivity through its country and network spinners, PIN field, card
 * scan, tutorial and back button, checking the prefix left in DetectManager and the intents
 * started. The helpers play the device's part: start sets the SIM country before the activity is
 * built, select idles the main looper so selection listeners run, and capture replays
 * OcrCaptureActivity's permission and surface callbacks. Scans rely on the stubbed TextRecognizer,
 * which takes a preview frame's bytes as the text in view.
 */
package com.pellalix.payphonecardeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the app as the phone would, with the given SIM country.
    private MainActivity start(String simCountry) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work the launch posted to the main looper, such as spinner selection
        // callbacks, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears activities started during launch so getNextStartedActivity later sees only
        // intents from the test's own taps.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPreselectsTheSimCountryAndShowsTheBannerForThOnly() {
        MainActivity activity = start("th");
        // "th" maps to position 1, while a country not in the list, such as "us", leaves position
        // 0.
        assertEquals(1, activity.spinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The launch also asks for CALL_PHONE, which decides below whether a scan result is
        // dialled with ACTION_VIEW or ACTION_CALL.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity = start("us");
        assertEquals(0, activity.spinner.getSelectedItemPosition());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void pickingACountrySetsItsPrefixAndLabels() {
        MainActivity activity = start("vn");
        // Position 2 is the Laos entry, as its label read_text_la shows; the PIN field holds the
        // prefix digits without the stars.
        select(activity, R.id.spinner, 2);
        assertEquals("*121*", DetectManager.CodeSendCall);
        assertEquals("121", activity.EdtTxtPIN.getText().toString());
        assertEquals(activity.getString(R.string.read_text_la), activity.Read_Text.getText().toString());

        select(activity, R.id.spinner, 1);
        assertEquals(View.VISIBLE, activity.spinnerNetwork.getVisibility());
    }

    @Test
    public void pickingAThaiNetworkSetsItsPrefix() {
        MainActivity activity = start("th");
        // Network position 1 sets "*120*", which the PIN field again shows without stars.
        select(activity, R.id.spinnernet, 1);
        assertEquals("*120*", DetectManager.CodeSendCall);
        assertEquals("120", activity.EdtTxtPIN.getText().toString());
    }

    @Test
    public void doneOnThePinFieldStoresTheTypedPrefix() {
        MainActivity activity = start("vn");
        activity.EdtTxtPIN.setText("456");
        // Done wraps the typed digits in stars: "456" becomes "*456*".
        activity.EdtTxtPIN.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("*456*", DetectManager.CodeSendCall);
    }

    // Starts OcrCaptureActivity from the intent that MainActivity sent.
    private OcrCaptureActivity capture(Intent intent, int cameraGrant) {
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup().get();
        // Granting on the application is needed as well, because startCamera checks the permission
        // itself rather than relying on the result callback.
        if (cameraGrant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(ocr.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // 2 is RC_HANDLE_CAMERA_PERM; the surface does not exist yet, so startCamera returns here
        // without opening the camera.
        ocr.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{cameraGrant});
        SurfaceView preview = ocr.findViewById(R.id.preview);
        // The fake surface is never created, so the test calls surfaceCreated on the registered
        // callbacks, the activity among them; with CAMERA granted this opens the camera, and when
        // refused the activity has already finished.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return ocr;
    }

    private Intent readCard(MainActivity activity) {
        activity.Read_Text.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scanningACardDialsTheTopUpCode() {
        MainActivity activity = start("vn");
        activity.useFlash.setChecked(true);
        Intent intent = readCard(activity);
        assertEquals(OcrCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("UseFlash", false));
        assertNull("a second tap while a capture is pending does nothing", readCard(activity));

        OcrCaptureActivity ocr = capture(intent, PackageManager.PERMISSION_GRANTED);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ocr.camera.getParameters().getFlashMode());
        // The stub splits these bytes at the blank line into "VIETTEL" and "1234 5678.\n"; the
        // first has no digit, so the second is returned.
        shadowOf(ocr.camera).invokePreviewCallback("VIETTEL\n\n1234 5678.\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(ocr.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(ocr).getResultCode());
        Intent result = shadowOf(ocr).getResultIntent();
        assertEquals("1234 5678.\n", result.getStringExtra("String"));

        // The dialled number keeps only the digits, 12345678, between the "*100*" prefix set for
        // vn and "#", encoded as %23; without CALL_PHONE granted it is a VIEW intent.
        shadowOf(activity).receiveResult(intent, shadowOf(ocr).getResultCode(), result);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:*100*12345678%23", dial.getDataString());

        // Granting CALL_PHONE through request code 10 makes the same scan result dial directly
        // with ACTION_CALL.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(readCard(activity), CommonStatusCodes.SUCCESS, result);
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedCameraOrACancelledCaptureShowsItsToast() {
        MainActivity activity = start("vn");
        Intent intent = readCard(activity);
        OcrCaptureActivity ocr = capture(intent, PackageManager.PERMISSION_DENIED);
        assertTrue(ocr.isFinishing());
        // A refused camera ends the capture with ERROR, shown as the ocr_error toast; a cancelled
        // capture gives ocr_failure instead.
        shadowOf(activity).receiveResult(intent, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
        assertEquals(activity.getString(R.string.ocr_error), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).receiveResult(readCard(activity), android.app.Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.ocr_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTutorialIsInTheChosenCountrysLanguage() {
        MainActivity activity = start("th");
        activity.Tutorial.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tutorial reads the country from DetectManager, which the "th" launch set.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        TextView text = tutorial.findViewById(R.id.tutorial_text);
        assertEquals(activity.getString(R.string.tutorial_text_th), text.getText().toString());
    }

    @Test
    public void backAsksForAReviewOnceThenEndsTheProcess() {
        MainActivity activity = start("la");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_review_la), shadowOf(dialog).getMessage().toString());
        // The first back press clears the firstrun flag, so the review prompt is shown only once.
        assertFalse(activity.getSharedPreferences("com.mycompany.myAppName", Context.MODE_PRIVATE).getBoolean("firstrun", true));
        // The positive button opens this app's store listing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.pellalix.payphonecardeasy",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // System.exit would end the test JVM, so this security manager turns it into an exception
        // carrying the status; the empty checkPermission lets every other check, including
        // removing the manager later, pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // With firstrun now false, back calls System.exit(1) instead of asking again.
            activity.onBackPressed();
            fail("a later back press ends the process");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
