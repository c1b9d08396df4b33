/*
 * Fills two queues with three texts in all and checks that a MoReceiver, given the first broker
 * address, the management queue URL and a user handler, passes each text to that handler within
 * ten seconds.
 */
package com.syralor.sms.message.core;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Its consumers run until the JVM ends: a class of its own (surefire runs each in a new JVM). */
public class MoReceiverTest {

    @Test
    public void moServiceHandsTheDiscoveredQueuesTextsToTheUserHandler() throws Exception {
        Broker.queueHolding("/voperator", "mquser", "<password>", "mo.test.1", "mo-1", "mo-2");
        Broker.queueHolding("/voperator", "mquser", "<password>", "mo.test.2", "mo-3");
        final Set<String> handled = Collections.synchronizedSet(new HashSet<String>());
        // moService returns while delivery goes on, so the waitFor that follows does the checking
        // and nothing is stopped afterwards.
        new MoReceiver(Broker.ADDR[0], Broker.QUEUE_URL, "/voperator", "mquser", "<password>", 4,
                message -> handled.add(new String(message, StandardCharsets.UTF_8))).moService();
        // Only containment is checked, because discovery may also hand on texts from other queues
        // in the same virtual host.
        assertTrue(Broker.waitFor(10, () -> handled.containsAll(Arrays.asList("mo-1", "mo-2", "mo-3"))));
    }
}
