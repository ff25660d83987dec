/*
 * Accessibility refusals of banking apps: the apps already reported to the parent in this process.
 * PrefsWriteListener takes an app out again once its alert is stored.
 */
package com.jalrenix.app.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class RefusalDetector {
    /** Refusal keys (bankA11yRefusal_<app>_...) reported and not yet stored. */
    public static final Set<String> reportedApps = Collections.synchronizedSet(new HashSet<String>());
}
