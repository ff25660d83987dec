/*
 * Binds one of three row kinds into a RecyclerView, fixed at construction by which constructor was
 * called. onCreateViewHolder inflates the layout for that mode and onBindViewHolder casts both the
 * holder and items.get(position) to the matching types, so the list must only hold elements of the
 * mode's type or binding throws ClassCastException. Child cards start a one-shot database read for
 * today's screen time and attach SwitchChangeListener instances. Those listeners later reach back
 * into this adapter's items and callbacks by adapter position, so both fields are shared state
 * between binding and click handling.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Contact;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // 0: app install requests, 1: children, 2: contacts
    public final int mode;
    /**
     * Raw list shared with the view holders and SwitchChangeListener, which index it by adapter
     * position; element type must match the mode (AppInstallRequest, Child or Contact).
     */
    public ArrayList items;
    public final Context context;
    /**
     * Only the install-request constructor sets this; for the other modes it stays null unless a
     * caller assigns it, since it is public. SwitchChangeListener casts it to ParentCallbacks and
     * then ParentSignedInActivity, and ContactActionListener casts it to ContactsCallback, so it
     * must be set to a matching object before those rows are clicked.
     */
    public Object callbacks;

    /**
     * Contact mode; it differs from the child-mode constructor only in argument order, (items,
     * context) versus (context, items), so swapping them silently changes the row type.
     */
    public RecyclerListAdapter(ArrayList items, Context context) {
        this.mode = 2;
        this.items = items;
        this.context = context;
    }

    /**
     * Child-card mode; callbacks is left null here.
     */
    public RecyclerListAdapter(Context context, ArrayList items) {
        this.mode = 1;
        this.context = context;
        this.items = items;
    }

    /**
     * Install-request mode, the only constructor that stores a callbacks object.
     */
    public RecyclerListAdapter(Context context, ArrayList items, AppRequestActionListener callbacks) {
        this.mode = 0;
        this.context = context;
        this.items = items;
        this.callbacks = callbacks;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Any mode other than 0 or 1 falls to the contact layout, matching the default branches in
        // binding and counting.
        switch (this.mode) {
            case 0:
                View requestView = LayoutInflater.from(context).inflate(R.layout.item_app_install_request, parent, false);
                return new InstallRequestViewHolder(requestView);
            case 1:
                View view = LayoutInflater.from(context).inflate(R.layout.card_child, parent, false);
                // The adapter is passed in so the card's own listeners can reach items and
                // callbacks later.
                return new ChildViewHolder(this, view);
            default:
                view = LayoutInflater.from(context).inflate(R.layout.card_contact, parent, false);
                return new ContactViewHolder(this, view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int tabIndex) {
        switch (this.mode) {
            case 0:
                InstallRequestViewHolder requestHolder = (InstallRequestViewHolder) holder;
                AppInstallRequest request = (AppInstallRequest) items.get(tabIndex);

                // A null app name shows a fixed fallback; the package name is shown as is.
                String displayName = request.getAppName() != null ? request.getAppName() : "Unknown App";
                requestHolder.nameText.setText(displayName);
                requestHolder.packageText.setText(request.getPackageName());

                // A new formatter is created per bind; hh with a gives a 12-hour clock with an
                // AM/PM marker in the device locale.
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault());
                // The installed-at value is handed to Date(long), so it is treated as milliseconds
                // since the epoch.
                String dateString = format.format(new Date(request.getInstalledAt()));
                requestHolder.timeText.setText("Installed: " + dateString);

                String status = request.getStatus();
                // Upper-cases only the first character, e.g. "approved" becomes "Approved"; a null
                // status is shown as "Pending".
                String capitalizedStatus = status != null ? status.substring(0, 1).toUpperCase() + status.substring(1) : "Pending";
                requestHolder.statusText.setText(capitalizedStatus);

                // Matching ignores case. A null status is treated as pending. One that matches
                // none of the three leaves the tint, text colour and action-row visibility as this
                // reused view last had them.
                if (status == null || "pending".equalsIgnoreCase(status)) {
                    requestHolder.statusText.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FEF0C7")));
                    requestHolder.statusText.setTextColor(Color.parseColor("#DC6803"));
                    // Only pending requests show the approve/deny row; the two decided states hide
                    // it.
                    requestHolder.actionLayout.setVisibility(View.VISIBLE);
                } else if ("approved".equalsIgnoreCase(status)) {
                    requestHolder.statusText.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#ECFDF3")));
                    requestHolder.statusText.setTextColor(Color.parseColor("#027A48"));
                    requestHolder.actionLayout.setVisibility(View.GONE);
                } else if ("denied".equalsIgnoreCase(status)) {
                    requestHolder.statusText.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FEF3F2")));
                    requestHolder.statusText.setTextColor(Color.parseColor("#B42318"));
                    requestHolder.actionLayout.setVisibility(View.GONE);
                }

                // Both buttons get a listener on every bind, even when the action row is hidden;
                // the last argument, 0 here and 1 below, tells the approve and deny handlers
                // apart.
                InstallRequestClickListener approveClick = new InstallRequestClickListener(this, request, 0);
                requestHolder.approveButton.setOnClickListener(approveClick);

                InstallRequestClickListener denyClick = new InstallRequestClickListener(this, request, 1);
                requestHolder.denyButton.setOnClickListener(denyClick);
                break;
            case 1:
                ChildViewHolder childHolder = (ChildViewHolder) holder;

                Child child = (Child) items.get(tabIndex);
                String childName = child.getName();
                childHolder.nameText.setText(childName);

                String onlineStatus = child.isOnline() ? "Online" : "Offline";
                long lastSync = child.getLastSync();
                // A last-sync value of zero marks a device that has never synced; the same flag
                // later disables the switches and picks the safety-status text.
                boolean notLoggedInYet = lastSync == 0;
                
                if (notLoggedInYet) {
                    // The status view is null-checked because the card layout may lack it.
                    if (childHolder.statusText != null) {
                        childHolder.statusText.setText("Not yet logged in");
                    }
                } else {
                    long now = System.currentTimeMillis();
                    // Elapsed time picks the label: 150000 ms gives 150000/60000 = 2, "2m ago";
                    // 7200000 ms gives "2h ago"; a day or more switches to an absolute "MMM dd,
                    // HH:mm" date. A last-sync in the future makes diff negative and shows "Just
                    // now".
                    long diff = now - lastSync;
                    String timeAgo;
                    if (diff < 60000) {
                        timeAgo = "Just now";
                    } else if (diff < 3600000) {
                        timeAgo = (diff / 60000) + "m ago";
                    } else if (diff < 86400000) {
                        timeAgo = (diff / 3600000) + "h ago";
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
                        timeAgo = sdf.format(new Date(lastSync));
                    }
                    if (childHolder.statusText != null) {
                        childHolder.statusText.setText("Status: " + onlineStatus + " • Last sync: " + timeAgo);
                    }
                }

                // Load today's Screen Time for card
                if (childHolder.screenTimeText != null && child.getUid() != null) {
                    // Today's key uses the device time zone; Locale.US keeps the digits ASCII so
                    // the key matches the stored path.
                    String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    // Reads the single total under
                    // users/childs/<uid>/wellbeingReports/daily/<today>/totalScreenTimeSeconds
                    // once; the result arrives asynchronously through SnapshotDispatchListener
                    // with code 3 and this holder, possibly after the holder has been rebound to
                    // another child.
                    FirebaseDatabase.getInstance().getReference("users/childs")
                            .child(child.getUid())
                            .child("wellbeingReports")
                            .child("daily")
                            .child(todayDate)
                            .child("totalScreenTimeSeconds")
                            .addListenerForSingleValueEvent(new SnapshotDispatchListener(3, this, childHolder));
                }

                String imageUrl = child.getProfileImage();
                // A missing, empty or "default" image falls back to a generated 150-size avatar
                // drawable built from the email, or from the name when the email is null.
                if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("default")) {
                    String initials = child.getEmail() != null ? child.getEmail() : child.getName();
                    childHolder.avatar.setImageDrawable(AppHealthUtils.buildAvatarDrawable(context, 150, initials));
                } else {
                    // Picasso loads the remote image asynchronously into the avatar; the profile
                    // placeholder drawable is set as both the placeholder and the error image before
                    // into() is called.
                    RequestCreator imageRequest = Picasso.get().load(child.getProfileImage());
                    imageRequest.placeholder(R.drawable.ic_profile_image);
                    imageRequest.error(R.drawable.ic_profile_image);
                    imageRequest.into(childHolder.avatar, null);
                }

                Integer powerLevel = child.getBatteryLevel();
                // A null battery level hides the whole battery block instead of showing a stale
                // value.
                if (powerLevel != null) {
                    childHolder.batteryLayout.setVisibility(View.VISIBLE);
                    int level = powerLevel.intValue();
                    childHolder.batteryText.setText(level + "%");
                    int iconRes = R.drawable.ic_battery_full;
                    // Icon buckets are inclusive upper bounds: at most 10 alert, 11 to 30 the 20
                    // icon, 31 to 50, 51 to 70, 71 to 90, and above 90 full.
                    if (level <= 10) iconRes = R.drawable.ic_battery_alert;
                    else if (level <= 30) iconRes = R.drawable.ic_battery_20;
                    else if (level <= 50) iconRes = R.drawable.ic_battery_50;
                    else if (level <= 70) iconRes = R.drawable.ic_battery_60;
                    else if (level <= 90) iconRes = R.drawable.ic_battery_80;
                    else iconRes = R.drawable.ic_battery_full;
                    
                    childHolder.batteryIcon.setImageResource(iconRes);
                    
                    int tintColor;
                    // The tint uses different cut-offs than the icon: 25% shows the 20 icon but
                    // tinted amber, while 15% shows it red.
                    if (level <= 20) {
                        tintColor = Color.parseColor("#D92D20");
                    } else if (level <= 40) {
                        tintColor = Color.parseColor("#F59E0B");
                    } else {
                        tintColor = Color.parseColor("#10B981");
                    }
                    childHolder.batteryText.setTextColor(tintColor);
                    childHolder.batteryIcon.setColorFilter(tintColor);
                } else {
                    childHolder.batteryLayout.setVisibility(View.GONE);
                }

                ScreenLock locks = child.getScreenLock();
                if (locks != null) {
                    boolean isManuallyLocked = child.getScreenLock().isLocked();
                    // A schedule counts only when both ends are positive; one zero end means no
                    // schedule.
                    boolean hasSchedule = child.getScreenLock().getStartTimeMillis() > 0 &&
                            child.getScreenLock().getEndTimeMillis() > 0;
                    boolean shouldBeChecked = false;

                    // The manual flag decides only when there is no schedule. With a schedule the
                    // switch is on only inside the inclusive window: start 1000, end 2000, now
                    // 1500 gives on; now 2500 gives off even if isLocked is true.
                    if (isManuallyLocked && !hasSchedule) {
                        shouldBeChecked = true;
                    } else if (hasSchedule) {
                        long currentTime = System.currentTimeMillis();
                        long pastTime = child.getScreenLock().getStartTimeMillis();
                        long futureTime = child.getScreenLock().getEndTimeMillis();
                        if (currentTime >= pastTime && currentTime <= futureTime) {
                            shouldBeChecked = true;
                        }
                    }

                    // Cards with a lock record use action type 0 and cards without one use 1;
                    // SwitchChangeListener forwards both to applyLockState.
                    int switchLockType = 0;
                    SwitchChangeListener listener = new SwitchChangeListener(this, childHolder, switchLockType);
                    // The old listener is removed before setChecked so setting the bound value
                    // does not fire a listener left from an earlier bind and send a lock change to
                    // the server.
                    childHolder.lockPhoneSwitch.setOnCheckedChangeListener(null);
                    childHolder.lockPhoneSwitch.setChecked(shouldBeChecked);
                    childHolder.lockPhoneSwitch.setOnCheckedChangeListener(listener);
                    // The schedule icon appears only when a start/end window exists and then gets
                    // a click listener built from code 3 and this child.
                    if (hasSchedule) {
                        childHolder.lockScheduleIcon.setVisibility(View.VISIBLE);
                        childHolder.lockScheduleIcon.setOnClickListener(new androidx.appcompat.widget.ChildCardClickListener(3, this, child));
                    } else {
                        childHolder.lockScheduleIcon.setVisibility(View.GONE);
                    }
                } else {
                    childHolder.lockPhoneSwitch.setOnCheckedChangeListener(null);
                    childHolder.lockPhoneSwitch.setChecked(false);
                    childHolder.lockPhoneSwitch.setOnCheckedChangeListener(new SwitchChangeListener(this, childHolder, 1));
                    childHolder.lockScheduleIcon.setVisibility(View.GONE);
                }

                // Same detach, set, reattach order as the lock switch; type 2 selects the
                // uninstall-block path in SwitchChangeListener.
                childHolder.blockUninstallSwitch.setOnCheckedChangeListener(null);
                childHolder.blockUninstallSwitch.setChecked(child.isBlockUninstall());
                childHolder.blockUninstallSwitch.setOnCheckedChangeListener(new SwitchChangeListener(this, childHolder, 2));

                // Type 3 selects the factory-reset-block path.
                childHolder.blockFactoryResetSwitch.setOnCheckedChangeListener(null);
                childHolder.blockFactoryResetSwitch.setChecked(child.isBlockFactoryReset());
                childHolder.blockFactoryResetSwitch.setOnCheckedChangeListener(new SwitchChangeListener(this, childHolder, 3));

                // Never-synced devices keep the details button usable but disable the three
                // switches and dim them to 40% opacity.
                if (notLoggedInYet) {
                    childHolder.detailsButton.setEnabled(true);
                    childHolder.detailsButton.setAlpha(1.0f);
                    childHolder.lockPhoneSwitch.setEnabled(false);
                    childHolder.lockPhoneSwitch.setAlpha(0.4f);
                    childHolder.blockUninstallSwitch.setEnabled(false);
                    childHolder.blockUninstallSwitch.setAlpha(0.4f);
                    childHolder.blockFactoryResetSwitch.setEnabled(false);
                    childHolder.blockFactoryResetSwitch.setAlpha(0.4f);
                } else {
                    // Every view is reset explicitly in both branches, because a recycled card may
                    // still carry the disabled state from another child.
                    childHolder.detailsButton.setEnabled(true);
                    childHolder.detailsButton.setAlpha(1.0f);
                    childHolder.lockPhoneSwitch.setEnabled(true);
                    childHolder.lockPhoneSwitch.setAlpha(1.0f);
                    childHolder.blockUninstallSwitch.setEnabled(true);
                    childHolder.blockUninstallSwitch.setAlpha(1.0f);
                    childHolder.blockFactoryResetSwitch.setEnabled(true);
                    childHolder.blockFactoryResetSwitch.setAlpha(1.0f);
                }

                if (child.isAppDeleted()) {
                    childHolder.deletedAppLayout.setVisibility(View.VISIBLE);
                    // The message joins the child's name with a localized string resource.
                    String deletedMessage = child.getName() + " " + context.getResources().getString(R.string.deleted_the_app);
                    childHolder.deletedAppText.setText(deletedMessage);
                } else {
                    childHolder.deletedAppLayout.setVisibility(View.GONE);
                }

                // Bind Safety Status
                if (childHolder.safetyStatusText != null) {
                    // Three outcomes in order: never synced, then uninstall blocking on, then
                    // everything else. The factory-reset flag plays no part in this status.
                    if (notLoggedInYet) {
                        childHolder.safetyStatusText.setText("Child phone not yet set up");
                        childHolder.safetyStatusText.setTextColor(Color.parseColor("#64748B")); // Neutral gray
                        childHolder.safetyStatusBox.setOnClickListener(null);
                        childHolder.safetyActionText.setVisibility(View.GONE);
                    } else if (child.isBlockUninstall()) {
                        childHolder.safetyStatusText.setText("Safe & Secure");
                        childHolder.safetyStatusText.setTextColor(Color.parseColor("#039855")); // Green
                        childHolder.safetyStatusBox.setOnClickListener(null);
                        childHolder.safetyActionText.setVisibility(View.GONE);
                    } else {
                        childHolder.safetyStatusText.setText("Action Required");
                        childHolder.safetyStatusText.setTextColor(Color.parseColor("#D92D20")); // Red
                        childHolder.safetyActionText.setVisibility(View.VISIBLE);
                        // Only the Action Required state gives the box a click listener.
                        childHolder.safetyStatusBox.setOnClickListener(new androidx.appcompat.app.ProtectionSetupClickListener(this, 4));
                    }
                }
                break;
            default:
                ContactViewHolder contactHolder = (ContactViewHolder) holder;

                Contact contact = (Contact) items.get(tabIndex);
                String contactName = contact.getContactName();
                contactHolder.nameText.setText(contactName);

                String contactNumber = contact.getContactNumber();
                contactHolder.numberText.setText(contactNumber);

                // Initials drawn from the contact name become the text of the round background
                // view, whose background is rebuilt on every bind.
                String contactInitials = ThemeUtils.initials(contact.getContactName());
                contactHolder.backgroundText.setText(contactInitials);
                contactHolder.backgroundText.setBackground(ThemeUtils.createBackground(this.context));
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // All three modes report the size of the same items list.
        switch (this.mode) {
            case 0:
                return items.size();
            case 1:
                return items.size();
            default:
                return items.size();
        }
    }
}
