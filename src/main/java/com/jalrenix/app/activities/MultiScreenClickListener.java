/*
 * One click-handler class reused by many screens. Each instance carries a mode number and up to
 * three untyped objects, and onClick casts them back to the types that mode expects before running
 * that screen's action. Modes 0–7 come from the four-argument constructor. The three-argument
 * constructor fixes mode 8, which falls into the default branch: it selects a day chip in
 * WellBeingReportsFragment and rebuilds that day's usage report from a Firebase snapshot. Because
 * the casts depend on the mode, objects passed in the wrong slot fail with ClassCastException only
 * when the view is clicked.
 */
package com.jalrenix.app.activities;

import app.ui.adapters.AppListAdapter;
import app.ui.adapters.AppViewHolder;
import app.ui.adapters.RecyclerListAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.DialogClickListener;

import app.dialogs.SetLimitDialog;
import app.guard.CallbackHub;
import app.handlers.RefreshListener;
import app.monitor.AppsFragment;
import app.monitor.BedtimeFragment;
import app.monitor.PermissionsSettingsFragment;
import app.monitor.WellBeingReportsFragment;
import sorting.UsageSortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MultiScreenClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick. Any value outside 0–7 runs the default well-being report
     * branch.
     */
    public final int mode;
    /**
     * target is the object acted on (activity, adapter, fragment, dialog or map). value and extra
     * are per-mode arguments whose types are fixed only by the casts in onClick.
     */
    public final Object target;
    public final Object value;
    public final Object extra;

    /**
     * Arguments arrive in the order target, value, extra, mode. The caller must pass the types the
     * chosen mode casts to.
     */
    public MultiScreenClickListener(Object target, Object value, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Object extra = this.extra;
        Object value = this.value;
        Object target = this.target;
        switch (mode) {
            // Mode 0 passes value and extra, as two strings in that order, to
            // BedtimeLockActivity.placeCall.
            case 0:
                ((BedtimeLockActivity) target).placeCall((String) value, (String) extra);
                return;
            // Mode 1 starts from the SOS alarm. It opens the child's details on the location tab
            // when an email is present, and it dismisses the alarm in every case, even when the
            // email is null or empty.
            case 1:
                SosAlarmActivity sosAlarmActivity = (SosAlarmActivity) target;
                String childEmail = (String) value;
                String childName = (String) extra;
                if (childEmail != null && !childEmail.isEmpty()) {
                    Intent intent = new Intent(sosAlarmActivity, ChildDetailsActivity.class);
                    // The email and the name are each stored under two keys with different package
                    // prefixes, so a reader of either key gets the value.
                    intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", childEmail);
                    intent.putExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA", childEmail);
                    intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", childName);
                    intent.putExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA", childName);
                    intent.putExtra("STARTING_TAB", "location");
                    sosAlarmActivity.startActivity(intent);
                }
                sosAlarmActivity.dismissAlarm();
                return;
            // Mode 2 starts from an app row. It opens SetLimitDialog for that app only when the
            // adapter's zoneStates holds a RefreshListener; when zoneStates is null the click does
            // nothing.
            case 2:
                AppListAdapter appListAdapter = (AppListAdapter) target;
                App app = (App) value;
                AppViewHolder appViewHolder = (AppViewHolder) extra;
                RefreshListener refreshListener = (RefreshListener) appListAdapter.zoneStates;
                if (refreshListener != null) {
                    appViewHolder.getAdapterPosition();
                    AppsFragment appsFragment = (AppsFragment) refreshListener.fragment;
                    String appName = app.getAppName();
                    String packageName = app.getPackageName();
                    int dailyLimitMinutes = app.getDailyLimitMinutes();
                    // The dialog gets the app name, package name and current daily limit in
                    // minutes through its arguments bundle.
                    SetLimitDialog setLimitDialog = new SetLimitDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("appName", appName);
                    bundle.putString("packageName", packageName);
                    bundle.putInt("currentLimit", dailyLimitMinutes);
                    setLimitDialog.setArguments(bundle);
                    // limitListener is a CallbackHub built with code 5, the AppsFragment and the
                    // tapped App.
                    setLimitDialog.limitListener = new CallbackHub(5, appsFragment, app);
                    // Shown through the fragment's child fragment manager under the tag
                    // SetTimeLimitDialog, so the dialog is bound to AppsFragment's lifecycle
                    // rather than the activity's.
                    setLimitDialog.show(appsFragment.getChildFragmentManager(), "SetTimeLimitDialog");
                    return;
                }
                return;
            // Mode 3 calls applyLockState(false, child) on the ParentSignedInActivity reached
            // through the adapter's callbacks, then dismisses the dialog passed as extra.
            case 3:
                androidx.appcompat.widget.ChildCardClickListener holder = (androidx.appcompat.widget.ChildCardClickListener) target;
                Child child = (Child) value;
                androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) extra;
                ((ParentSignedInActivity) ((RecyclerListAdapter) holder.first).callbacks).onLockChild(false, child);
                dialog.dismiss();
                return;
            // Mode 4 handles a preset chip tapped in SetLimitDialog. The previous chip goes back
            // to the slate colours, the tapped chip turns blue on white and becomes selectedChip,
            // and currentLimit is set from the chip id.
            case 4:
                SetLimitDialog limitDialog = (SetLimitDialog) target;
                EditText hoursInput = (EditText) value;
                EditText minutesInput = (EditText) extra;
                View previousChip = limitDialog.selectedChip;
                // selectedChip is null until the first chip tap, so there is nothing to reset
                // then.
                if (previousChip != null) {
                    previousChip.setBackgroundTintList(ColorStateList.valueOf(limitDialog.getResources().getColor(R.color.bg_slate)));
                    limitDialog.selectedChip.setTextColor(limitDialog.getResources().getColor(R.color.text_slate_dark));
                }
                // The clicked view itself is the chip that is restyled and remembered, so it must
                // be a TextView.
                TextView chip = (TextView) view;
                chip.setBackgroundTintList(ColorStateList.valueOf(limitDialog.getResources().getColor(R.color.primary_blue)));
                chip.setTextColor(limitDialog.getResources().getColor(R.color.white));
                limitDialog.selectedChip = chip;
                // An id matching none of the five chips leaves currentLimit unchanged, but the
                // chip is still restyled and the inputs rewritten.
                if (view.getId() == R.id.chip15min) {
                    limitDialog.currentLimit = 15;
                } else {
                    if (view.getId() == R.id.chip30min) {
                        limitDialog.currentLimit = 30;
                    } else if (view.getId() == R.id.chip1hr) {
                        limitDialog.currentLimit = 60;
                    } else if (view.getId() == R.id.chip2hr) {
                        limitDialog.currentLimit = 120;
                    } else if (view.getId() == R.id.chip3hr) {
                        limitDialog.currentLimit = 180;
                    }
                }
                // The limit in minutes is split across the two inputs. For example, 120 gives
                // hours 2 and minutes 0, and 90 gives 1 and 30.
                hoursInput.setText(String.valueOf(limitDialog.currentLimit / 60));
                minutesInput.setText(String.valueOf(limitDialog.currentLimit % 60));
                return;
            // Mode 5 flips the tapped day in BedtimeFragment.dayStates, restyles that day's chip
            // and saves the policy at once, so every tap is persisted.
            case 5:
                BedtimeFragment bedtimeFragment = (BedtimeFragment) target;
                String day = (String) value;
                TextView dayChip = (TextView) extra;
                Boolean trueValue = Boolean.TRUE;
                HashMap dayStates = bedtimeFragment.dayStates;
                // A day with no entry or a false entry becomes true, and only a stored TRUE
                // becomes false, so a missing key counts as off.
                dayStates.put(day, !trueValue.equals(dayStates.get(day)));
                bedtimeFragment.styleDayChip(dayChip, day);
                bedtimeFragment.savePolicy();
                return;
            // Mode 6 toggles whether a category group is expanded, then runs the Runnable passed
            // as extra after the map has been updated.
            case 6:
                Map<String, Boolean> expandedCategoryMap = (Map) target;
                String groupKey = (String) value;
                Runnable runnable = (Runnable) extra;
                // A missing key counts as collapsed, so the first tap on a group stores true;
                // after that, true and false alternate.
                expandedCategoryMap.put(groupKey, !(expandedCategoryMap.containsKey(groupKey) && expandedCategoryMap.get(groupKey).booleanValue()));
                runnable.run();
                return;
            // Mode 7 asks AutostartHelper to open the background pop-up setting and records
            // oem_bgpopup_done in the given preferences. It marks the button as enabled, and shows
            // manual steps only when the helper returns false.
            case 7:
                PermissionsSettingsFragment permissionsSettingsFragment = (PermissionsSettingsFragment) target;
                SharedPreferences sharedPreferences = (SharedPreferences) value;
                Button button = (Button) extra;
                Context requireContext = permissionsSettingsFragment.context;
                boolean handled = AutostartHelper.openBackgroundPopupSettings(requireContext);
                // The flag and the button state are written whatever the helper returned, so the
                // step counts as done even if the user then taps Later.
                sharedPreferences.edit().putBoolean("oem_bgpopup_done", true).apply();
                button.setText("✓  Enabled");
                button.setBackgroundTintList(ColorStateList.valueOf(-16411031));
                // A true result ends the click here with no dialog. A false result gets
                // instructions for the device's manufacturer.
                if (handled) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext);
                builder.setTitle("Let the block screen appear");
                // Build.MANUFACTURER appears in the text as-is and is lower-cased only for the
                // switch, so "Xiaomi" and "xiaomi" pick the same steps.
                String manufacturer = Build.MANUFACTURER;
                StringBuilder message = new StringBuilder("Your ");
                message.append(manufacturer);
                message.append(" phone stops the app-block screen from appearing over restricted apps unless background pop-ups are allowed.\n\n");
                // Manufacturer-specific steps for allowing background pop-ups
                switch (manufacturer.toLowerCase()) {
                    case "xiaomi":
                    case "redmi":
                    case "poco":
                        message.append("On your ");
                        message.append(manufacturer);
                        message.append(" phone:\n1. Tap 'Other permissions'\n2. Turn ON 'Display pop-up windows while running in the background'\n3. Also enable 'Show on Lock screen' if present");
                        break;
                    case "oppo":
                    case "realme":
                    case "oneplus":
                        message.append("On your ");
                        message.append(manufacturer);
                        message.append(" phone:\n1. Open the app's pop-up / floating-window permission\n2. Allow 'Display pop-up window while running in background'");
                        break;
                    case "vivo":
                    case "iqoo":
                        message.append("On your ");
                        message.append(manufacturer);
                        message.append(" phone:\n1. Open Permissions for Family Shield\n2. Enable 'Display pop-up window while running in background'\n3. Also enable 'Show on Lock screen' if present");
                        break;
                    // Any manufacturer not listed gets generic App info instructions.
                    default:
                        message.append("Open App info → permissions and allow the app to\n'Display pop-up windows while running in the background'.");
                        break;
                }
                builder.setMessage(message.toString());
                // "Open Settings" hands off to DialogClickListener mode 0 with the fragment's
                // context, and "Later" only closes the dialog. setCancelable(false) stops back
                // presses and outside taps from closing it without a choice.
                builder.setPositiveButton("Open Settings", new DialogClickListener(requireContext, 0));
                builder.setNegativeButton("Later", null);
                builder.setCancelable(false);
                builder.show();
                return;
            // Default branch, used by mode 8. It selects a day chip in WellBeingReportsFragment
            // and rebuilds the whole report for dayKey: summary metrics, a 24-column hourly chart
            // stacked by app, and a list of up to ten top apps.
            default:
                WellBeingReportsFragment wellBeingReportsFragment = (WellBeingReportsFragment) target;
                TextView clickedChip = (TextView) extra;
                String dayKey = (String) value;
                TextView previousSelected = wellBeingReportsFragment.selectedChip;
                // The old chip is reset only when it differs from the tapped one. Tapping the chip
                // already selected skips both this reset and the rebuild below, leaving the report
                // unchanged.
                if (previousSelected != null && previousSelected != clickedChip) {
                    previousSelected.setBackgroundResource(R.drawable.bg_btn_secondary);
                    wellBeingReportsFragment.selectedChip.setBackgroundTintList(null);
                    wellBeingReportsFragment.selectedChip.setTextColor(-10063739);
                }
                if (wellBeingReportsFragment.selectedChip != clickedChip) {
                    clickedChip.setBackgroundResource(R.drawable.bg_btn_primary);
                    clickedChip.setBackgroundTintList(ColorStateList.valueOf(-16618846));
                    clickedChip.setTextColor(wellBeingReportsFragment.getResources().getColor(android.R.color.white));
                    wellBeingReportsFragment.selectedChip = clickedChip;
                    wellBeingReportsFragment.selectedDay = dayKey;
                    HashMap categoryTotals = new HashMap();
                    HashMap hourlyTotals = new HashMap();
                    HashMap appTotals = new HashMap();
                    HashMap hourlyAppTotals = new HashMap();
                    // All totals start at zero. A day missing from usageByKey, or a missing field,
                    // therefore shows as zero usage and "None" for the top app.
                    long totalScreenSeconds = 0;
                    long focusSeconds = 0;
                    long blockedCount = 0;
                    long unlockCount = 0;
                    DataSnapshot daySnapshot = (DataSnapshot) wellBeingReportsFragment.usageByKey.get(dayKey);
                    if (daySnapshot != null) {
                        // Each numeric field is read only when it is non-null; an absent field
                        // keeps its zero default.
                        if (daySnapshot.child("totalScreenTimeSeconds").getValue(Long.class) != null) {
                            totalScreenSeconds = daySnapshot.child("totalScreenTimeSeconds").getValue(Long.class).longValue();
                        }
                        if (daySnapshot.child("focus").child("totalFocusSeconds").getValue(Long.class) != null) {
                            focusSeconds = daySnapshot.child("focus").child("totalFocusSeconds").getValue(Long.class).longValue();
                        }
                        if (daySnapshot.child("blocked").child("totalBlockedCount").getValue(Long.class) != null) {
                            blockedCount = daySnapshot.child("blocked").child("totalBlockedCount").getValue(Long.class).longValue();
                        }
                        if (daySnapshot.child("unlockCount").getValue(Long.class) != null) {
                            unlockCount = daySnapshot.child("unlockCount").getValue(Long.class).longValue();
                        }
                        // Category seconds are summed by display label, so several raw keys that
                        // categoryLabel maps to the same label merge into one total. Zero or
                        // negative values are dropped.
                        if (daySnapshot.hasChild("categoryUsageSeconds")) {
                            for (DataSnapshot categorySnapshot : daySnapshot.child("categoryUsageSeconds").getChildren()) {
                                String categoryKey = categorySnapshot.getKey();
                                String categoryLabel = WellBeingReportsFragment.categoryLabel(categoryKey);
                                long seconds = categorySnapshot.getValue(Long.class) != null ? categorySnapshot.getValue(Long.class).longValue() : 0L;
                                if (seconds > 0) {
                                    categoryTotals.put(categoryLabel, Long.valueOf(((Long) categoryTotals.getOrDefault(categoryLabel, 0L)).longValue() + seconds));
                                }
                            }
                        }
                        // Hour keys stay as the snapshot's string keys. The chart looks them up as
                        // "0" to "23", so any other key form is never drawn.
                        if (daySnapshot.hasChild("usageByHour")) {
                            for (DataSnapshot hourSnapshot : daySnapshot.child("usageByHour").getChildren()) {
                                String hourKey = hourSnapshot.getKey();
                                long hourSeconds = hourSnapshot.getValue(Long.class) != null ? hourSnapshot.getValue(Long.class).longValue() : 0L;
                                hourlyTotals.put(hourKey, Long.valueOf(((Long) hourlyTotals.getOrDefault(hourKey, 0L)).longValue() + hourSeconds));
                            }
                        }
                        // Per-hour app seconds feed the stacked segments. An hour whose app map
                        // ends up empty is left out, so its bar falls back to one plain segment.
                        if (daySnapshot.hasChild("usageByHourApp")) {
                            for (DataSnapshot hourAppsSnapshot : daySnapshot.child("usageByHourApp").getChildren()) {
                                String hour = hourAppsSnapshot.getKey();
                                HashMap appSeconds = new HashMap();
                                for (DataSnapshot appSnapshot : hourAppsSnapshot.getChildren()) {
                                    String appKey = appSnapshot.getKey();
                                    long appUsage = appSnapshot.getValue(Long.class) != null ? appSnapshot.getValue(Long.class).longValue() : 0L;
                                    appSeconds.put(appKey, Long.valueOf(((Long) appSeconds.getOrDefault(appKey, 0L)).longValue() + appUsage));
                                }
                                if (!appSeconds.isEmpty()) {
                                    hourlyAppTotals.put(hour, appSeconds);
                                }
                            }
                        }
                        // topApps entries are merged by appName: repeated entries add their
                        // usageSeconds, and the category label comes from the first entry seen.
                        // Entries without an appName are skipped.
                        if (daySnapshot.hasChild("topApps")) {
                            for (DataSnapshot topAppSnapshot : daySnapshot.child("topApps").getChildren()) {
                                String appName = topAppSnapshot.child("appName").getValue(String.class);
                                String category = topAppSnapshot.child("category").getValue(String.class);
                                long usageSeconds = topAppSnapshot.child("usageSeconds").getValue(Long.class) != null ? topAppSnapshot.child("usageSeconds").getValue(Long.class).longValue() : 0L;
                                String appCategory = WellBeingReportsFragment.categoryLabel(category);
                                if (appName != null) {
                                    if (!appTotals.containsKey(appName)) {
                                        HashMap appEntry = new HashMap();
                                        appEntry.put("appName", appName);
                                        appEntry.put("category", appCategory);
                                        appEntry.put("usageSeconds", 0L);
                                        appTotals.put(appName, appEntry);
                                    }
                                    ((HashMap) appTotals.get(appName)).put("usageSeconds", Long.valueOf(((Long) ((HashMap) appTotals.get(appName)).get("usageSeconds")).longValue() + usageSeconds));
                                }
                            }
                        }
                    }
                    // Sorted with UsageSortComparator mode 2 and cut to the first ten. The first
                    // entry after sorting supplies the top-app metric.
                    ArrayList topApps = new ArrayList(appTotals.values());
                    Collections.sort(topApps, new UsageSortComparator(wellBeingReportsFragment, 2));
                    if (topApps.size() > 10) {
                        topApps = new ArrayList(topApps.subList(0, 10));
                    }
                    // The day at index 6 of dayKeys gets the "Today Screen Time" title; every
                    // other day gets the plain title.
                    if (dayKey.equals(wellBeingReportsFragment.dayKeys.get(6))) {
                        wellBeingReportsFragment.screenTimeTitle.setText("Today Screen Time");
                    } else {
                        wellBeingReportsFragment.screenTimeTitle.setText("Screen Time");
                    }
                    wellBeingReportsFragment.totalScreenTime.setText(wellBeingReportsFragment.formatDuration(totalScreenSeconds));
                    wellBeingReportsFragment.studyTimeMetric.setText(wellBeingReportsFragment.formatDuration(focusSeconds));
                    wellBeingReportsFragment.blockedMetric.setText(String.valueOf(blockedCount));
                    wellBeingReportsFragment.unlocksMetric.setText(String.valueOf(unlockCount));
                    // "None" appears when no topApps entry had an appName.
                    wellBeingReportsFragment.topAppMetric.setText(!topApps.isEmpty() ? (String) ((HashMap) topApps.get(0)).get("appName") : "None");
                    // All three chart containers are emptied first, because each selection appends
                    // 24 new columns and 24 label cells to each row.
                    wellBeingReportsFragment.hourlyChart.removeAllViews();
                    wellBeingReportsFragment.hourlyLabelsTop.removeAllViews();
                    wellBeingReportsFragment.hourlyLabelsBottom.removeAllViews();
                    // One column per hour, 0 to 23. Each column is 24dp wide and holds an 8dp bar
                    // and a 1dp divider, with matching label cells above and below the chart.
                    for (int hourIndex = 0; hourIndex < 24; hourIndex++) {
                        String key = String.valueOf(hourIndex);
                        long hourUsage = ((Long) hourlyTotals.getOrDefault(key, 0L)).longValue();
                        FrameLayout column = new FrameLayout(wellBeingReportsFragment.requireContext());
                        column.setLayoutParams(new LinearLayout.LayoutParams((int) (24.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density), -1));
                        LinearLayout bar = new LinearLayout(wellBeingReportsFragment.requireContext());
                        bar.setOrientation(1);
                        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams((int) (8.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density), -1);
                        barParams.gravity = 81;
                        barParams.bottomMargin = (int) (4.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density);
                        bar.setLayoutParams(barParams);
                        bar.setBackgroundColor(0);
                        // Bar height as a fraction of a full hour, with a visible minimum for any usage
                        float fill = ((float) hourUsage) / 3600.0f;
                        // For example, 60 seconds gives 60/3600 ≈ 0.017, which is raised to 0.08
                        // so short use stays visible. 1800 seconds gives 0.5, and anything over
                        // 3600 is capped at 1.
                        if (hourUsage > 0 && fill < 0.08f) {
                            fill = 0.08f;
                        }
                        if (fill > 1.0f) {
                            fill = 1.0f;
                        }
                        View spacer = new View(wellBeingReportsFragment.requireContext());
                        // The spacer is added first with weight 1 − fill, so the coloured segments
                        // after it share the remaining fill weight at the bar's base.
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f - fill));
                        bar.addView(spacer);
                        // An hour with usage but no per-app data gets one single-colour segment
                        // that takes the whole fill.
                        if (hourUsage > 0) {
                            HashMap appsInHour = (HashMap) hourlyAppTotals.get(key);
                            if (appsInHour == null || appsInHour.isEmpty()) {
                                View segment = new View(wellBeingReportsFragment.requireContext());
                                segment.setBackgroundColor(-16618846);
                                segment.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, fill));
                                bar.addView(segment);
                            } else {
                                for (Map.Entry entry : (Set<Map.Entry>) appsInHour.entrySet()) {
                                    long appHourUsage = ((Long) entry.getValue()).longValue();
                                    if (appHourUsage > 0) {
                                        View appSegment = new View(wellBeingReportsFragment.requireContext());
                                        appSegment.setBackgroundColor(wellBeingReportsFragment.colorFor(-1, (String) entry.getKey()));
                                        // Each app gets fill times its share of the hour. For
                                        // example, fill 0.5 with 900 of 1800 seconds gives weight
                                        // 0.25.
                                        appSegment.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, fill * (((float) appHourUsage) / ((float) hourUsage))));
                                        bar.addView(appSegment);
                                    }
                                }
                            }
                        }
                        View divider = new View(wellBeingReportsFragment.requireContext());
                        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams((int) (1.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density), -1);
                        dividerParams.gravity = 8388613;
                        divider.setLayoutParams(dividerParams);
                        divider.setBackgroundColor(-1775636);
                        column.addView(bar);
                        column.addView(divider);
                        wellBeingReportsFragment.hourlyChart.addView(column);
                        FrameLayout topLabelCell = new FrameLayout(wellBeingReportsFragment.requireContext());
                        topLabelCell.setLayoutParams(new LinearLayout.LayoutParams((int) (24.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density), -2));
                        topLabelCell.setClipChildren(false);
                        topLabelCell.setClipToPadding(false);
                        TextView topLabel = new TextView(wellBeingReportsFragment.requireContext());
                        FrameLayout.LayoutParams topLabelParams = new FrameLayout.LayoutParams(-1, -2);
                        topLabelParams.gravity = 17;
                        topLabel.setLayoutParams(topLabelParams);
                        topLabel.setTextSize(8.0f);
                        topLabel.setTextColor(-10063739);
                        topLabel.setSingleLine(true);
                        topLabelCell.addView(topLabel);
                        FrameLayout bottomLabelCell = new FrameLayout(wellBeingReportsFragment.requireContext());
                        bottomLabelCell.setLayoutParams(new LinearLayout.LayoutParams((int) (24.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density), -2));
                        bottomLabelCell.setClipChildren(false);
                        bottomLabelCell.setClipToPadding(false);
                        TextView bottomLabel = new TextView(wellBeingReportsFragment.requireContext());
                        FrameLayout.LayoutParams bottomLabelParams = new FrameLayout.LayoutParams(-1, -2);
                        bottomLabelParams.gravity = 17;
                        bottomLabel.setLayoutParams(bottomLabelParams);
                        bottomLabel.setTextSize(8.0f);
                        bottomLabel.setTextColor(-10063739);
                        bottomLabel.setSingleLine(true);
                        bottomLabelCell.addView(bottomLabel);
                        // Converts the hour index to a 12-hour label: 0 → 12am, 9 → 9am, 12 →
                        // 12pm, 15 → 3pm.
                        String label = hourIndex == 0 ? "12am" : hourIndex < 12 ? hourIndex + "am" : hourIndex == 12 ? "12pm" : (hourIndex - 12) + "pm";
                        // Even hours are labelled below the chart, odd hours above
                        if (hourIndex % 2 == 0) {
                            topLabel.setText("");
                            bottomLabel.setText(label);
                        } else {
                            topLabel.setText(label);
                            bottomLabel.setText("");
                        }
                        wellBeingReportsFragment.hourlyLabelsTop.addView(topLabelCell);
                        wellBeingReportsFragment.hourlyLabelsBottom.addView(bottomLabelCell);
                    }
                    LayoutInflater inflater = LayoutInflater.from(wellBeingReportsFragment.requireContext());
                    wellBeingReportsFragment.topAppsList.removeAllViews();
                    HashMap colorByKey = wellBeingReportsFragment.colorByKey;
                    colorByKey.clear();
                    // colorByKey is rebuilt from scratch to map each listed app name to its
                    // position in topApps. A null name gets no entry.
                    for (int index = 0; index < topApps.size(); index++) {
                        String name = (String) ((HashMap) topApps.get(index)).get("appName");
                        if (name != null) {
                            colorByKey.put(name, Integer.valueOf(index));
                        }
                    }
                    int position = 0;
                    while (position < topApps.size()) {
                        HashMap appInfo = (HashMap) topApps.get(position);
                        String appLabel = (String) appInfo.get("appName");
                        long appUsageSeconds = ((Long) appInfo.get("usageSeconds")).longValue();
                        View row = inflater.inflate(R.layout.item_category_usage, wellBeingReportsFragment.topAppsList, false);
                        ImageView colorDot = (ImageView) row.findViewById(R.id.imgCategoryColor);
                        TextView nameText = (TextView) row.findViewById(R.id.txtCategoryName);
                        TextView timeText = (TextView) row.findViewById(R.id.txtCategoryTime);
                        View progress = row.findViewById(R.id.viewCategoryProgress);
                        View remainder = row.findViewById(R.id.viewCategoryEmpty);
                        int color = wellBeingReportsFragment.colorFor(position, appLabel);
                        colorDot.setColorFilter(color);
                        progress.setBackgroundColor(color);
                        nameText.setText(appLabel);
                        timeText.setText(wellBeingReportsFragment.formatDuration(appUsageSeconds));
                        // The bar width is the app's share of total screen time, with a floor of
                        // 0.05. For example, 600 of 7200 seconds gives about 0.083, and 60 seconds
                        // shows as 0.05. With zero total screen time the bar is left empty.
                        if (totalScreenSeconds > 0) {
                            float share = ((float) appUsageSeconds) / ((float) totalScreenSeconds);
                            if (share < 0.05f) {
                                share = 0.05f;
                            }
                            progress.setLayoutParams(new LinearLayout.LayoutParams(0, -1, share));
                            remainder.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f - share));
                        } else {
                            progress.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.0f));
                            remainder.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
                        }
                        wellBeingReportsFragment.topAppsList.addView(row);
                        position++;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Mode-8 constructor for day chips. target is the reports fragment, value the day key and
     * extra the chip view, matching the casts in the default branch.
     */
    public MultiScreenClickListener(WellBeingReportsFragment wellBeingReportsFragment, TextView chip, String dayKey) {
        this.mode = 8;
        this.target = wellBeingReportsFragment;
        this.extra = chip;
        this.value = dayKey;
    }
}
