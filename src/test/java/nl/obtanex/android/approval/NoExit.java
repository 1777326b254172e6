/*
 * Allows every permission check except exit for the span of one action, and puts the previous
 * manager back in finally, even when the action throws.
 */
package nl.obtanex.android.approval;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException while a restart runs, so that it does not end the
 * test run (needs -Djava.security.manager=allow).
 */
public final class NoExit extends SecurityManager {

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        throw new SecurityException("exit " + status);
    }

    public static void during(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            action.run();
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
