/*
 * Checks UnityMessager's static queue discovery against the management API, and its reconnect
 * through a Recovery that it is registered with.
 */
package com.syralor.sms.message.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UnityMessagerTest {

    @Test
    public void discoveryListsTheQueuesAndIsEmptyOnError() throws Exception {
        Broker.queueHolding("/voperator", "vpr", "your-password", "discovery.test");
        // With the right credentials the declared queue must be listed. With a wrong password
        // discovery must return an empty array instead of throwing.
        assertTrue(Arrays.asList(UnityMessager.discoveryQueues(Broker.QUEUE_URL, "vpr", "your-password"))
                .contains("discovery.test"));
        assertEquals(0, UnityMessager.discoveryQueues(Broker.QUEUE_URL, "vpr", "wrong-password").length);
    }

    @Test
    public void recoveryReconnectsAClosedMessager() throws Exception {
        Recovery recovery = Recovery.getReovery();
        // The order matters here: the messager is registered with the Recovery before it connects,
        // and the recovery is started last. Closing the raw connection then leaves isOpen false
        // until the Recovery reopens it, which it must do within 12 s.
        final UnityMessager messager = new UnityMessager(recovery, "/voperator", "vpr", "your-password", 0, Broker.ADDR);
        messager.registerRecovery();
        messager.connect();
        recovery.start();
        messager.connection.close();
        assertFalse(messager.isOpen());
        assertTrue(Broker.waitFor(12, messager::isOpen));
        messager.close();
        messager.close(); // a closed connection is closed once more, quietly
        new UnityMessager("/voperator", "vpr", "your-password", 0, Broker.ADDR).close(); // never connected
    }
}
