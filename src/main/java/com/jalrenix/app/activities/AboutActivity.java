/*
 * Shows the About screen and lets the user switch the app language. The toolbar's back and
 * settings buttons get click handlers. When the chosen language differs from the stored one, the
 * locale is set and the app's launch activity is started again. The screen finishes itself,
 * returning result code 1, once it is stopped for any reason other than a configuration change or
 * an ordinary finish.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;

import listeners.LanguageSelectionListener;

public class AboutActivity extends AppCompatActivity implements LanguageSelectionListener {
    public static final int initialValue = 0;

    public ImageButton backButton;

    @Override
    public final void onLanguageSelected(String language) {
        // The stored language code defaults to "en" when none is saved, so choosing English on a
        // fresh install changes no locale.
        String currentLanguage = ParentalControlUtils.getKidSafeString(this, "com.jalrenix.app.utils.APP_LANGUAGE", "en");
        if (language.equals("English") && !currentLanguage.equals("en")) {
            AutostartHelper.setAppLanguage(this, "en");
        } else if (language.equals("Arabic") && !currentLanguage.equals("ar")) {
            AutostartHelper.setAppLanguage(this, "ar");
        }

        // Relaunch the app so the new language takes effect
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The relaunch happens even when the language was unchanged or was neither English nor
        // Arabic. The launch intent is null when the package has no launcher entry, and then
        // nothing is started.
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Toolbar
        FrameLayout toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.btnBack);
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back));
        // The same listener class serves both toolbar buttons, told apart by the second argument:
        // 0 here and 1 for settings.
        backButton.setOnClickListener(new ProfileMenuClickListener(this, 0));

        ImageButton settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(new ProfileMenuClickListener(this, 1));

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.about));
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Rotation and other configuration changes also stop the activity, so they are excluded,
        // as is an activity that is already finishing. In every other case, leaving the screen
        // ends it with result 1.
        if (!isChangingConfigurations() && !isFinishing()) {
            setResult(1);
            finish();
        }
    }
}
