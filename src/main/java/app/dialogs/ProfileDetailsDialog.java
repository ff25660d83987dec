/*
 * Builds a dialog that shows a parent's profile from fragment arguments: name, email, picture,
 * country and phone. Missing values get fixed fallback text. The picture is loaded from its URL,
 * or an avatar is generated when there is none. Three buttons share ProfileActionListener with
 * codes 0, 1 and 2, and that listener reads this dialog's listener field. The field is never
 * assigned here; when it is null, the buttons only close the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileDetailsDialog extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Read by ProfileActionListener to pick the host activity; null means the action buttons only
     * dismiss.
     */
    public ChildRecordListener listener;

    public String name;
    public String email;
    public String profileImage;
    public String country;
    public String phone;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_profile_details, null);
        builder.setView(view);

        // Read the profile details passed to the dialog
        if (getArguments() != null) {
            // Without arguments every field stays null and each fallback below applies.
            name = getArguments().getString("NAME");
            email = getArguments().getString("EMAIL");
            profileImage = getArguments().getString("PROFILE_IMAGE");
            country = getArguments().getString("COUNTRY");
            phone = getArguments().getString("PHONE");
        }

        CircleImageView profileImageView = view.findViewById(R.id.imgParentProfileDetails);
        TextView nameText = view.findViewById(R.id.txtParentNameDetails);
        TextView emailText = view.findViewById(R.id.txtParentEmailDetails);
        TextView countryText = view.findViewById(R.id.txtParentCountryDetails);
        TextView phoneText = view.findViewById(R.id.txtParentPhoneDetails);
        Button changePasswordButton = view.findViewById(R.id.btnChangePasswordDetails);
        Button deleteAccountButton = view.findViewById(R.id.btnDeleteAccountDetails);
        TextView dismissButton = view.findViewById(R.id.btnDismissDetails);

        nameText.setText(name == null ? "Parent" : name);
        emailText.setText(email == null ? "" : email);
        // Country and phone also fall back when blank: a country of only spaces shows "Country not
        // specified". An empty email just shows as empty text.
        countryText.setText(country != null && !country.trim().isEmpty() ? country : "Country not specified");
        phoneText.setText(phone != null && !phone.trim().isEmpty() ? phone : "Phone not specified");

        // Load the profile image, or generate one when none is set
        if (profileImage != null && !profileImage.isEmpty() && !profileImage.equals("default")) {
            // The value "default", like null or empty, means there is no uploaded picture.
            RequestCreator request = Picasso.get().load(profileImage);
            // The same drawable shows while loading and when loading fails.
            request.placeholder(R.drawable.ic_profile_image);
            request.error(R.drawable.ic_profile_image);
            request.into(profileImageView, null);
        } else {
            Context context = requireContext();
            // The avatar is built at size 200 from the email, or from the name when the email is
            // null.
            profileImageView.setImageDrawable(AppHealthUtils.buildAvatarDrawable(context, 200, email == null ? name : email));
        }

        changePasswordButton.setOnClickListener(new ProfileActionListener(this, 0));
        deleteAccountButton.setOnClickListener(new ProfileActionListener(this, 1));
        dismissButton.setOnClickListener(new ProfileActionListener(this, 2));

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
