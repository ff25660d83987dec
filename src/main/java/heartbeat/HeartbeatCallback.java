/*
 * Runs when an authoritative (REST) heartbeat write has been acknowledged. Kind 2 is the heartbeat
 * sent for an FCM "wake_child" while the database socket was down: it records the write time as
 * the last acknowledged heartbeat, which also clears the "unacked since" stamp.
 */
package heartbeat;

import android.content.Context;

import com.jalrenix.app.utils.AppHealthUtils;

public final class HeartbeatCallback implements Runnable {
    public final Context context;
    /** Wall-clock time the heartbeat was written with (its lastSync). */
    public final long sentAt;
    public final int kind;

    public HeartbeatCallback(Context context, long sentAt, int kind) {
        this.context = context;
        this.sentAt = sentAt;
        this.kind = kind;
    }

    @Override
    public void run() {
        AppHealthUtils.recordHeartbeatAck(sentAt, context);
    }
}
