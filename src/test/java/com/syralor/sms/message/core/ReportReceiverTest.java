/*
 * Fills two queues with three texts in all and checks that a ReportReceiver, given the first
 * broker address, the management queue URL and a user handler, passes each text to that handler
 * within ten seconds.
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
public class ReportReceiverTest {

    @Test
    public void reportServiceHandsTheDiscoveredQueuesTextsToTheUserHandler() throws Exception {
        Broker.queueHolding("/voperator", "mquser", "<password>", "report.test.1", "report-1", "report-2");
        Broker.queueHolding("/voperator", "mquser", "<password>", "report.test.2", "report-3");
        final Set<String> handled = Collections.synchronizedSet(new HashSet<String>());
        // reportService returns while delivery goes on, so the waitFor that follows does the
        // checking and the consumers are left running.
        new ReportReceiver(Broker.ADDR[0], Broker.QUEUE_URL, "/voperator", "mquser", "<password>", 4,
                message -> handled.add(new String(message, StandardCharsets.UTF_8))).reportService();
        // Only containment is checked, because discovery may also hand on texts from other queues
        // in the same virtual host.
        assertTrue(Broker.waitFor(10, () -> handled.containsAll(Arrays.asList("report-1", "report-2", "report-3"))));
    }
}
