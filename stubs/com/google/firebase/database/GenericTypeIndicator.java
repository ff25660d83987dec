/*
 * Stand-in for Firebase Realtime Database's GenericTypeIndicator: a direct subclass names, as its
 * type argument, the generic type DataSnapshot.getValue(GenericTypeIndicator) reads into.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
