/*
 * Marks ContactsFragment as the callbacks object of its contacts RecyclerListAdapter;
 * ContactActionListener casts it to this type and on to ContactsFragment to start the dialer or
 * the messaging app.
 */
package app.callbacks;

public interface ContactsCallback {
}
