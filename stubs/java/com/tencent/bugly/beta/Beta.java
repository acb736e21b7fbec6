// Stands in for Tencent Bugly's upgrade SDK com.tencent.bugly.beta.Beta (not served by a registry;
// there is no upgrade server).
package com.tencent.bugly.beta;

/**
 * Upgrade checks that never find a newer version: each check is counted in {@link #checks} and
 * shows nothing.
 */
public class Beta {

    public static int checks;

    public static void checkUpgrade() {
        checks++;
    }
}
