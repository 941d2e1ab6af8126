/*
 * Stand-in for the SDK's device-management check result: one violated check, its description
 * and the policies (by number) that apply to it.
 */
package com.huawei.anyoffice.sdk.mdm;

import java.util.Arrays;

public class SDKMdmCheckResultInfo {

    private final String id;

    private final String description;

    private final int[] policies;

    public SDKMdmCheckResultInfo(String id, String description, int... policies) {
        this.id = id;
        this.description = description;
        this.policies = policies.clone();
    }

    public String getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return whether the given policy applies to this violation
     */
    public boolean getViolationPolicy(int policy) {
        for (int p : policies) {
            if (p == policy) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "SDKMdmCheckResultInfo[" + id + ", " + description + ", " + Arrays.toString(policies) + "]";
    }
}
