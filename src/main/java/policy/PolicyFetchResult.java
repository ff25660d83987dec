/*
 * Result of one REST read of a policy node (BootEnforcer.fetchPolicyNode): whether the read
 * succeeded, and the JSON body, null when the node is absent or the read failed.
 */
package policy;

public final class PolicyFetchResult {
    public final boolean ok;
    public final String body;

    public PolicyFetchResult(boolean ok, String body) {
        this.ok = ok;
        this.body = body;
    }
}
