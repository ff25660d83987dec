/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one parameter's value as read by
 * FirebaseRemoteConfig.getValue, with the source it came from.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    /** VALUE_SOURCE_STATIC, VALUE_SOURCE_DEFAULT or VALUE_SOURCE_REMOTE of FirebaseRemoteConfig. */
    int getSource();

    /** The value as a boolean; throws IllegalArgumentException when the text is not one. */
    boolean asBoolean();

    /** The value as a long; throws IllegalArgumentException when the text is not one. */
    long asLong();
}
