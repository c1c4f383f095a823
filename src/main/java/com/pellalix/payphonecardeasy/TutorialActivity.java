/*
 * Shows the tutorial in the language of the country stored in DetectManager: "vn", "th" and "la"
 * each pick their own string, and any other code keeps the layout's text.
 */
package com.pellalix.payphonecardeasy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows how to use the app, in the language of the country chosen on the main screen.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        TextView Text = findViewById(R.id.tutorial_text);
        // The country must be set before this screen opens, since switching on a null string
        // throws.
        switch (DetectManager.GetDetectedContry()) {
            case "vn":
                Text.setText(R.string.tutorial_text_vn);
                break;
            case "th":
                Text.setText(R.string.tutorial_text_th);
                break;
            case "la":
                Text.setText(R.string.tutorial_text_la);
                break;
        }
    }
}
