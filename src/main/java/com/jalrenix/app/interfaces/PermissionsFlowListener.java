/*
 * Host of the child's permission set-up (PermissionsActivity): the step fragments call
 * showPermissionStep to swap in the next or previous step (0 intro, 1 phone and calls, 3 location,
 * 4 settings permissions, 6 finished).
 */
package com.jalrenix.app.interfaces;

public interface PermissionsFlowListener {

    void showPermissionStep(int stepId);
}
