/*
 * Predicate that accepts an App whose package name equals the stored app's package name and
 * rejects a null candidate; used to remove list entries by package.
 */
package com.jalrenix.app.services;

import com.jalrenix.app.models.App;

import java.util.function.Predicate;

public final class PackageNameMatcher implements Predicate {
    public final App app;

    public PackageNameMatcher(App app) {
        this.app = app;
    }

    @Override
    public final boolean test(Object desired) {
        App current = (App) desired;
        return current != null && app.getPackageName().equals(current.getPackageName());
    }
}
