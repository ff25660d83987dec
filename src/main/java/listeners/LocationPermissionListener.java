/*
 * Receiver of PermissionExplanationDialog's two answers: its target fragment, or else its host
 * activity. OK hands over the request code to act on (ask for the permission, or open the
 * settings screen it stands for); Cancel hands over the id of the switch to turn back off.
 */
package listeners;

public interface LocationPermissionListener {

    /** OK was tapped in the explanation for requestCode. */
    void openLocationSettings(int requestCode);

    /** Cancel was tapped; switchId names the switch whose request was declined. */
    void onRequestCanceled(int switchId);
}
