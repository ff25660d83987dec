/*
 * Host of LanguageSelectionDialog (ParentSignedInActivity, ChildDetailsActivity, SettingsActivity,
 * AboutActivity): the dialog casts its activity to this type and reports the chosen spinner entry.
 */
package listeners;

public interface LanguageSelectionListener {
    /** Called with the selected entry's text, "English" or "Arabic". */
    void onLanguageSelected(String language);
}
