/*
 * Stand-in for Firebase App Check's AppCheckProviderFactory: the kind of attestation provider
 * installed with FirebaseAppCheck.installAppCheckProviderFactory. It carries no behaviour here;
 * FirebaseAppCheck issues the tokens itself once a factory is installed.
 */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
