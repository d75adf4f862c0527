/*
 * Checks how the server flags nest: started gates activated, which in turn gates paused and global
 * activation. ServerState is driven through its setters and through raw put calls on its keys,
 * then its getters are asserted. ServerFlags is driven only through setters, and each change is
 * read back from ServerState.i() as well. TestState.reset runs after each test because both tests
 * go through ServerState.i().
 */
package com.privenex.typingcontrol.server;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The flag hierarchy: started, then activated, then paused / global. */
@RunWith(RobolectricTestRunner.class)
public class SvcStateTest {
    @After
    public void tearDown() {
        TestState.reset();
    }

    /** ServerState's getters ignore stored flags below an unset one; setStarted clears activation, deactivation clears pause. */
    @Test
    public void serverStateHierarchy() {
        ServerState s = ServerState.i();
        s.setStarted(true);
        s.setActivated(true);
        s.setGlobalActivation(true);
        s.setPaused(true);
        assertTrue(s.isActivated() && s.isGlobalActivation() && s.isPaused());
        // Writing the key directly skips the setter, so the stored global and pause flags remain;
        // the getters must still report them off while activation is false.
        s.put(ServerState.KEY_FLAG_SERVER_ACTIVATED, false);
        assertFalse(s.isGlobalActivation() || s.isPaused() || s.isResumed());
        s.put(ServerState.KEY_FLAG_SERVER_ACTIVATED, true);
        s.put(ServerState.KEY_FLAG_SERVER_STARTED, false);
        assertFalse(s.isActivated() || s.isGlobalActivation() || s.isPaused());

        s.setStarted(true);
        // Starting again cleared the activation that was stored as true.
        assertFalse(s.isActivated());
        s.setActivated(true);
        s.setPaused(true);
        s.setActivated(false);
        s.setActivated(true);
        // Deactivating wiped the stored pause, so activating again reports resumed.
        assertTrue(s.isResumed());
    }

    /** ServerFlags: pause counts only while activated; setStarted clears activation and pause; deactivation clears pause; all written through. */
    @Test
    public void serverFlagsHierarchy() {
        ServerFlags f = new ServerFlags();
        f.setStarted(true);
        f.setPaused(true);
        // A pause set before activation is reported as neither paused nor resumed.
        assertFalse(f.isPaused() || f.isResumed());
        f.setActivated(true);
        assertTrue(f.isPaused() && ServerState.i().isPaused());
        f.setActivated(false);
        f.setActivated(true);
        assertTrue(f.isResumed() && ServerState.i().isResumed());

        f.setPaused(true);
        f.setStarted(true);
        assertTrue(f.isStarted() && ServerState.i().isStarted());
        assertFalse(f.isActivated() || f.isPaused() || ServerState.i().isActivated());
        f.setActivated(true);
        assertTrue(f.isResumed() && ServerState.i().isResumed());
    }
}
