/*
 * Marks the host of RecoverPasswordDialog (LoginActivity). The dialog keeps its activity under this
 * type, and RecoverPasswordClickListener uses it as the LoginActivity whose FirebaseAuth sends the
 * reset mail.
 */
package listeners;

public interface AuthCallback {
}
