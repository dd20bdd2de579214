/* Stand-in for the Branch SDK's BranchError (no Branch service is reachable here). */
package io.branch.referral;

public final class BranchError {

    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
