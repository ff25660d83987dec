/*
 * Runs one of four actions on an UninstallProtectionService, chosen by mode. Mode 0 removes the
 * block cover with a "failsafe" reason. Mode 1 arms the overlay watch. Mode 2 sets up policy
 * loading only while no child UID is known. Mode 3 and any unlisted mode show the
 * VPN-consent-blocked toast.
 */
package com.jalrenix.app.services;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class UninstallProtectionTask implements Runnable {
    public final int mode;
    public final UninstallProtectionService service;

    public UninstallProtectionTask(UninstallProtectionService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.service.removeBlockCover("failsafe");

                break;
            }
            case 1: {
                this.service.armOverlayWatch();

                break;
            }
            case 2: {
                // Once a UID is set, later mode 2 runs skip the setup for as long as it stays set.
                if (service.childUid == null) {
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // The signed-in user's UID goes through reconcileUid before use; with no
                        // signed-in user, the same call with null is used to obtain a cached UID
                        // instead.
                        service.childUid = ParentalControlUtils.reconcileUid(service, firebaseUser.getUid());
                        service.usersReference = FirebaseDatabase.getInstance().getReference("users");
                        // The restriction flag defaults to false and stays false if reading the
                        // cache preferences throws, so a failed read leaves YouTube unrestricted.
                        boolean restricted = false;

                        try {
                            restricted = service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getBoolean("ytRestrictedCache", false);
                        } catch (Exception e) {
                        }

                        service.youtubeRestricted = restricted;
                        // The listeners are attached only after the UID, the users reference and
                        // the cached flag are all in place.
                        service.listenContentPolicy();
                        service.listenCustomRules();
                    } else {
                        String cachedUid = ParentalControlUtils.reconcileUid(service, null);
                        if (cachedUid != null) {
                            service.childUid = cachedUid;
                            service.usersReference = FirebaseDatabase.getInstance().getReference("users");
                            boolean restricted = false;

                            try {
                                restricted = service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getBoolean("ytRestrictedCache", false);
                            } catch (Exception e) {
                            }

                            service.youtubeRestricted = restricted;
                            service.listenContentPolicy();
                            service.listenCustomRules();
                            Log.w("UninstallProtection", "Using cached UID for policies — uid: " + AppHealthUtils.describeUid(cachedUid));
                        } else {
                            // With neither a signed-in user nor a cached UID, nothing is attached
                            // and the UID stays null, so a later mode 2 run tries again.
                            Log.e("UninstallProtection", "No Firebase auth and no cached UID — policies will NOT load");
                        }
                    }
                }

                break;
            }
            // Mode 3 and any unrecognised mode value both land here.
            case 3:
            default: {
                Toast.makeText(this.service, R.string.vpn_consent_blocked_toast, Toast.LENGTH_SHORT).show();

                break;
            }
        }

    }
}
