/*
 * Notification-listener service; the listener grant is what lets the app reach other apps' media
 * sessions. Whenever a notification is posted, media playing in an app the main service blocks
 * (for example a video continuing behind the block screen) is paused.
 */
package com.jalrenix.app.services;

import android.content.ComponentName;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.jalrenix.app.utils.ChildRemoteConfigFlags;

import java.util.List;

public class MediaGuardListenerService extends NotificationListenerService {
    public static volatile MediaGuardListenerService instance;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        if (instance == this) {
            instance = null;
        }
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        pauseBlockedMedia();
    }

    /** Pauses every playing media session whose app the main service blocks now. */
    public final void pauseBlockedMedia() {
        MainForegroundService main = MainForegroundService.instance;
        if (main == null || !ChildRemoteConfigFlags.getFlag("child_media_session_guard", true)) {
            return;
        }
        try {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            List<MediaController> sessions = msm.getActiveSessions(new ComponentName(this, MediaGuardListenerService.class));
            for (MediaController controller : sessions) {
                PlaybackState state = controller.getPlaybackState();
                if (state != null && state.getState() == PlaybackState.STATE_PLAYING
                        && main.shouldBlockApp(controller.getPackageName())) {
                    controller.getTransportControls().pause();
                    Log.w("MediaGuard", "paused media of blocked " + controller.getPackageName());
                }
            }
        } catch (Exception e) {
            Log.w("MediaGuard", "media sessions not reachable: " + e.getMessage());
        }
    }
}
