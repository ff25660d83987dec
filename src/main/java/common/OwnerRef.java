/*
 * Holds the screen that a posted task acts on. androidx.activity.PeriodicCheckTask case 14 reads owner as the
 * ParentSignedInActivity whose pull-to-refresh spinner it stops once a refresh has been started.
 */
package common;

public class OwnerRef {
    /** The host the task acts on (a ParentSignedInActivity for PeriodicCheckTask case 14). */
    public Object owner;

    public OwnerRef(Object owner) {
        this.owner = owner;
    }
}
