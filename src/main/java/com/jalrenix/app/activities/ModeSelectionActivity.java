/*
 * Lets the user pick the parent or child role on two cards and continue to the matching sign-up
 * screen. A card click sets one flag and clears the other, then applySelectionStyles highlights
 * the chosen card, dims the other and enables the continue button. Continue opens SignUpActivity
 * or ChildSignUpActivity and finishes this screen, so pressing back from sign-up does not return
 * here.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.jalrenix.app.kids.R;

import androidx.core.content.ContextCompat;

public class ModeSelectionActivity extends AppCompatActivity {
  /**
   * The card listeners keep the two flags mutually exclusive; both false means no choice has been
   * made yet.
   */
  public boolean childSelected = false;
  public boolean parentSelected = false;
  public MaterialCardView childCard;
  public Button continueButton;
  public MaterialCardView parentCard;

  /**
   * Static, and given the activity so it can read the flags and cards from that instance.
   * parentSelected is tested first, and with neither flag set no view changes. Colors come from
   * ServiceStarter using color resource ids.
   */
  public static void applySelectionStyles(ModeSelectionActivity activity) {
    TextView parentSignUpText = activity.findViewById(R.id.txtParentSignUp);
    TextView childSignUpText = activity.findViewById(R.id.txtChildSignUp);
    if (activity.parentSelected) {
      activity.parentCard.setStrokeColor(ContextCompat.getColor(activity, R.color.primary_blue));
      activity.parentCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.bg_light));
      parentSignUpText.setTextColor(ContextCompat.getColor(activity, R.color.primary_blue));
      activity.childCard.setStrokeColor(ContextCompat.getColor(activity, R.color.border_color));
      activity.childCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
      childSignUpText.setTextColor(ContextCompat.getColor(activity, R.color.text_slate_dark));
      // Both branches enable and style continue in the same way; only the card and label colors
      // differ.
      activity.continueButton.setEnabled(true);
      activity.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.primary_blue));
      activity.continueButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
    } else if (activity.childSelected) {
      activity.childCard.setStrokeColor(ContextCompat.getColor(activity, R.color.primary_blue));
      activity.childCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.bg_light));
      childSignUpText.setTextColor(ContextCompat.getColor(activity, R.color.primary_blue));
      activity.parentCard.setStrokeColor(ContextCompat.getColor(activity, R.color.border_color));
      activity.parentCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.card_bg));
      parentSignUpText.setTextColor(ContextCompat.getColor(activity, R.color.text_slate_dark));
      activity.continueButton.setEnabled(true);
      activity.continueButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.primary_blue));
      activity.continueButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mode_selection);

    parentCard = findViewById(R.id.layoutParentCard);
    childCard = findViewById(R.id.layoutChildCard);
    continueButton = findViewById(R.id.btnContinue);
    ImageButton btnBack = findViewById(R.id.btnBack);

    btnBack.setOnClickListener(v -> finish());

    parentCard.setOnClickListener(v -> {
      parentSelected = true;
      childSelected = false;
      applySelectionStyles(this);
    });

    childCard.setOnClickListener(v -> {
      childSelected = true;
      parentSelected = false;
      applySelectionStyles(this);
    });

    // With neither card chosen, a tap does nothing and the screen stays open.
    continueButton.setOnClickListener(v -> {
      if (parentSelected) {
        startActivity(new Intent(this, SignUpActivity.class));
        finish();
      } else if (childSelected) {
        startActivity(new Intent(this, ChildSignUpActivity.class));
        finish();
      }
    });

  }
}
