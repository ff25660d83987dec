/*
 * A PIN-dialog host (SettingsActivity) that besides the verified PIN can take a dialog's text
 * result. No dialog sends a text result; SettingsActivity ignores it.
 */
package listeners;

public interface PinVerificationListener extends DialogListener {
    void onDialogResult(String message);
}
