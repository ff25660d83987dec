/*
 * The content-info view that ClipPayload's three-value form answers: the content Uri, its
 * description, the optional link Uri, the platform object (none here) and a permission request.
 */
package clip;

import android.content.ClipDescription;
import android.net.Uri;

public interface ClipSource {
    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    Object getInputContentInfo();

    void requestPermission();
}
