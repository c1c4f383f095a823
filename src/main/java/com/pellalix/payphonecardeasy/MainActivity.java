/*
 * Lets the user pick a country and, for Thailand, a mobile network, which sets the dialing prefix
 * kept in DetectManager.CodeSendCall; it then opens OcrCaptureActivity to read a card code and
 * dials the prefix plus that code. onCreate detects the country and preselects the language
 * spinner, and that selection drives onItemSelected, which sets the prefix, the localized labels
 * and whether the network row shows. The PIN field can override the prefix through onEditorAction.
 * The CanDetectText flag keeps capture launches to one at a time, and AllowAutoCall, set from the
 * CALL_PHONE grant, decides whether the code is dialed at once or shown in the dialer.
 */
package com.pellalix.payphonecardeasy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Main activity demonstrating how to pass extra parameters to an activity that
 * reads text.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, Spinner.OnItemSelectedListener, TextView.OnEditorActionListener {
    private static final String TAG = "MainActivity";

    // Intent request code for the OCR capture activity.
    private static final int RC_OCR_CAPTURE = 9003;

    // Use flash during the detection
    CompoundButton useFlash;

    /**
     * Matched in onRequestPermissionsResult to recognize the CALL_PHONE answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 10;

    /**
     * Stays false until CALL_PHONE is found granted, either in onCreate or in
     * onRequestPermissionsResult; onActivityResult reads it to choose between ACTION_CALL and
     * ACTION_VIEW.
     */
    boolean AllowAutoCall;

    // Guards against launching the capture activity twice before a result arrives.
    private boolean CanDetectText;


    @Override
    public void onClick(View v) {
        // The flag is cleared before the launch so a second tap is ignored. It is set back to true
        // in onActivityResult after any result, whatever its request or result code.
        if (v.getId() == R.id.read_text && CanDetectText) {
            // launch Ocr capture activity.
            CanDetectText = false;
            Intent intent = new Intent(this, OcrCaptureActivity.class);
            // Extras are passed under the keys "AutoFocus" and "UseFlash"; the flash value is read
            // from the checkbox at the moment of the tap.
            intent.putExtra("AutoFocus", true);

            intent.putExtra("UseFlash", useFlash.isChecked());
            // The result comes back to onActivityResult under RC_OCR_CAPTURE.
            startActivityForResult(intent, RC_OCR_CAPTURE);
        } else if (v.getId() == R.id.tutorial) {
            Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
            startActivity(intent);
        }
    }

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the button listener is attached, so the first tap can launch capture.
        CanDetectText = true;
        setContentView(R.layout.activity_main);
        //Banner Ad
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //Setup Title
        Title = findViewById(R.id.txtv_Tutorial);
        Title.setTypeface(Typeface.createFromAsset(getAssets(), "ufonts.com_compact-bold.ttf"));
        //Setup action button
        useFlash = findViewById(R.id.use_flash);
        // The country found here is stored as the detected country and drives the switch below
        // that preselects the language and shows the ad.
        String Country = DetectManager.getUserCountry(this);
        DetectManager.SetDetectedContry(Country);//always update dectected country everytime at load screen

        //Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            // Permission has already been granted
            AllowAutoCall = true;
        }
        // The buttons and both spinners all report to this activity, which tells the sources apart
        // by view id.
        Read_Text = findViewById(R.id.read_text);
        Read_Text.setOnClickListener(this);
        Tutorial = findViewById(R.id.tutorial);
        Tutorial.setOnClickListener(this);
        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        spinnerNetwork = findViewById(R.id.spinnernet);
        spinnerNetwork.setOnItemSelectedListener(this);
        TxtvNetwork = findViewById(R.id.textViewNet);
        // Setup EdtTxtPIN
        EdtTxtPIN = findViewById(R.id.edt_PIN);
        EdtTxtPIN.setOnEditorActionListener(this);
        // The network label and spinner start hidden; only the Thai language choice makes them
        // visible.
        TxtvNetwork.setVisibility(View.INVISIBLE);
        spinnerNetwork.setVisibility(View.INVISIBLE);

        // Entry order in R.array.language has to match onItemSelected, where id 0 means vn, 1
        // means th and 2 means la.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                (this, R.array.language, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The banner starts hidden and is shown again only for th and la.
        mAdView.setVisibility(View.INVISIBLE);
        Log.e("PPE", DetectManager.GetDetectedContry());
        // Any other country falls to default and leaves the spinner at its first entry. Whatever
        // position is selected reaches onItemSelected, which then overwrites the detected country
        // with the chosen language's code.
        switch (DetectManager.GetDetectedContry()) {
            case "vn":
                spinner.setSelection(0);
                break;
            case "th":
                spinner.setSelection(1);
                mAdView.setVisibility(View.VISIBLE);
                break;
            case "la":
                spinner.setSelection(2);
                mAdView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Read in onBackPressed, so it has to be assigned before the user can press back.
        prefs = getSharedPreferences("com.mycompany.myAppName", MODE_PRIVATE);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes go to the superclass, but CanDetectText is still reset
        // afterwards.
        if (requestCode == RC_OCR_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    //remove dots, spaces and line breaks from string
                    String TextCaptured = data.getStringExtra("String").replace(".", "").replace(" ", "").replace("\n", "");
                    // With prefix "*100*" and text "12345678" the URI is "tel:*100*12345678%23";
                    // %23 is the URI-encoded '#' that ends the code.
                    String Code = "tel:" + DetectManager.CodeSendCall + TextCaptured + "%23";
                    Log.d(TAG, "Text read");

                    //Call the code directly, or open the dialer if calling is not allowed
                    final Intent mIntent;
                    // ACTION_CALL dials at once and needs CALL_PHONE; ACTION_VIEW opens the dialer
                    // with the number filled in for the user to confirm.
                    if (AllowAutoCall) {
                        mIntent = new Intent(Intent.ACTION_CALL);
                    } else {
                        mIntent = new Intent(Intent.ACTION_VIEW);
                    }
                    mIntent.setData(Uri.parse(Code));
                    // If the permission is gone when the call starts, the SecurityException is
                    // only logged and nothing is dialed.
                    try {
                        startActivity(mIntent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.ocr_failure, Toast.LENGTH_SHORT);
                    toast.show();
                    Log.d(TAG, "No Text captured, intent data is null");
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.ocr_error, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Reset on every path so the read button works again after success, failure or cancel.
        CanDetectText = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AllowAutoCall = true;
                } else {
                    AllowAutoCall = false;
                }
            }
        }
    }

    Spinner spinner, spinnerNetwork;
    TextView Title, TxtvNetwork;

    Button Read_Text, Tutorial;
    EditText EdtTxtPIN;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For an ArrayAdapter the id passed here equals the position, so the checks below compare
        // list positions.
        if (parent.getId() == R.id.spinner) {
            if (id == 0) {
                DetectManager.CodeSendCall = "*100*";
                DetectManager.SetDetectedContry("vn");
                Read_Text.setText(R.string.read_text_vn);
                Tutorial.setText(R.string.tutorial_vn);
                useFlash.setText(R.string.use_flash_vn);
                TxtvNetwork.setVisibility(View.INVISIBLE);
                spinnerNetwork.setVisibility(View.INVISIBLE);

                //set EditText
                EdtTxtPIN.setText(DetectManager.CodeSendCall.replace("*", ""));

            } else if (id == 1) {
                // This branch does not assign CodeSendCall; the Thai prefix is set when a network
                // is chosen in the network spinner.
                DetectManager.SetDetectedContry("th");
                Read_Text.setText(R.string.read_text_th);
                Tutorial.setText(R.string.tutorial_th);
                useFlash.setText(R.string.use_flash_th);
                TxtvNetwork.setVisibility(View.VISIBLE);
                spinnerNetwork.setVisibility(View.VISIBLE);
                TxtvNetwork.setText(R.string.network_text_th);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                        (this, R.array.network_th, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The positions in R.array.network_th have to follow the order in the comment
                // below, which is the order the spinnernet branch maps to prefixes.
                spinnerNetwork.setAdapter(adapter);
                //AIS *123* dtac *120* true H *100*

            } else if (id == 2) {
                DetectManager.CodeSendCall = "*121*";
                DetectManager.SetDetectedContry("la");
                Read_Text.setText(R.string.read_text_la);
                Tutorial.setText(R.string.tutorial_la);
                useFlash.setText(R.string.use_flash_la);
                TxtvNetwork.setVisibility(View.INVISIBLE);
                spinnerNetwork.setVisibility(View.INVISIBLE);

                //set EditText
                EdtTxtPIN.setText(DetectManager.CodeSendCall.replace("*", ""));
            }
        } else if (parent.getId() == R.id.spinnernet) {
            // Network choices are used only while the country is "th"; for any other country they
            // change nothing.
            switch (DetectManager.GetDetectedContry()) {
                case "th":
                    if (id == 0) {
                        DetectManager.CodeSendCall = "*123*";
                        EdtTxtPIN.setText(DetectManager.CodeSendCall.replace("*", ""));
                    } else if (id == 1) {
                        DetectManager.CodeSendCall = "*120*";
                        EdtTxtPIN.setText(DetectManager.CodeSendCall.replace("*", ""));
                    } else if (id == 2) {
                        DetectManager.CodeSendCall = "*100*";
                        EdtTxtPIN.setText(DetectManager.CodeSendCall.replace("*", ""));
                    }
                    break;

            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.edt_PIN) {
            // The prefix changes only when an editor action such as Done fires, not on each
            // keystroke; typing "123" gives "*123*".
            DetectManager.CodeSendCall = "*" + EdtTxtPIN.getText().toString() + "*";
            Log.e("EditText", DetectManager.CodeSendCall);
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private SharedPreferences prefs = null;


    @Override
    public void onBackPressed() {
        // "firstrun" defaults to true, so the dialog can appear only on the first back press ever.
        // The flag is written with commit() before the dialog is built, so it is already saved if
        // the process ends from the dialog.
        if (prefs.getBoolean("firstrun", true)) {
            prefs.edit().putBoolean("firstrun", false).commit();
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            // For a country other than vn, th or la no dialog is shown on that first press, but
            // the flag is already false, so the next back press ends the process.
            switch (DetectManager.GetDetectedContry()) {
                case "vn":
                    builder.setMessage(R.string.ask_review_vn);
                    builder.setPositiveButton(R.string.review_vn, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens the app's store listing in whatever app
                            // handles the link.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pellalix.payphonecardeasy"));
                            startActivity(myIntent);
                        }
                    }).setNegativeButton(R.string.exit_vn, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button ends the whole process rather than only this
                            // activity.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                            MainActivity.this.finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                case "th":
                    builder.setMessage(R.string.ask_review_th);
                    builder.setPositiveButton(R.string.review_th, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pellalix.payphonecardeasy"));
                            startActivity(myIntent);
                        }
                    }).setNegativeButton(R.string.exit_th, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                            MainActivity.this.finish();
                        }
                    });
                    AlertDialog dialog1 = builder.create();
                    dialog1.show();
                    break;
                case "la":
                    builder.setMessage(R.string.ask_review_la);
                    builder.setPositiveButton(R.string.review_la, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pellalix.payphonecardeasy"));
                            startActivity(myIntent);
                        }
                    }).setNegativeButton(R.string.exit_la, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                            MainActivity.this.finish();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
                    break;
            }
        } else {
            // Every back press after the first ends the process instead of returning to an earlier
            // screen.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            MainActivity.this.finish();
        }
    }
}
