/*
 * Single-value listener for a user lookup. When the snapshot holds a match, the first entry's
 * profile image is deleted through ParentalControlUtils and the signed-in user's node under
 * "parents" is removed. Otherwise the user's email is queried under "childs" with a
 * FirebaseValueHandler that carries this listener. The constructor values are kept so the
 * follow-up query can reuse them.
 */
package com.jalrenix.app.utils;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.models.User;

public final class UserLookupListener implements ValueEventListener {
  public final String profileKey;

  public final String childKey;

  public final Context context;

  public final DatabaseReference reference;

  public final FirebaseUser user;

  public UserLookupListener(final String profileKey, final String childKey, final Context context, final DatabaseReference reference, final FirebaseUser user) {
    this.profileKey = profileKey;
    this.childKey = childKey;
    this.context = context;
    this.reference = reference;
    this.user = user;
  }

  @Override
  public final void onDataChange(final DataSnapshot dataSnapshot) {
    if (dataSnapshot.exists()) {
      // exists() is checked first, so iterator().next() has an entry to return; only the first
      // match is read.
      String profileImage = dataSnapshot.getChildren().iterator().next().getValue(User.class).getProfileImage();
      ParentalControlUtils.deleteUploadedFile(this.context, profileImage, this.profileKey, this.childKey);
      this.reference.child("parents").child(this.user.getUid()).removeValue();
      return;
    }
    String email = this.user.getEmail();
    // The second stage runs once, and this listener plus the code 11 are passed unchanged to
    // FirebaseValueHandler.
    this.reference.child("childs").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new FirebaseValueHandler(this, 11));
  }

  @Override
  public final void onCancelled(final DatabaseError databaseError) {
  }
}
