/*
 * Tests UnityPublisher and UnityPublisherPool against the broker: persistent publishing, the
 * handler that gets texts the broker nacks, round-robin spreading over the discovered queues, and
 * concurrent sends through a small pool. Queues are prepared with Broker and read back over a
 * plain channel.
 */
package com.syralor.sms.message.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UnityPublisherTest {
    /**
     * Each test gets a new publisher, and the tests that use it connect and close it themselves.
     */
    private final UnityPublisher publisher = new UnityPublisher("/voperator", "vpr", "your-password", 0, Broker.ADDR);

    @Test
    public void sendMessagePublishesPersistentTexts() throws Exception {
        final Channel channel = Broker.queueHolding("/voperator", "vpr", "your-password", "publish.test");
        publisher.connect();
        for (String text : Arrays.asList("sms-1", "sms-2", "sms-3")) {
            publisher.sendMessage("publish.test", text);
        }
        // The wait lets all three publishes reach the queue before any is read.
        assertTrue(Broker.waitFor(5, () -> Broker.count(channel, "publish.test") == 3));
        GetResponse first = channel.basicGet("publish.test", true);
        // Delivery mode 2 is AMQP's persistent mode.
        assertEquals(2, first.getProps().getDeliveryMode().intValue());
        assertEquals("sms-1", new String(first.getBody(), "UTF-8"));
        // take drains the other two, and the expected order matches the send order.
        assertEquals(Arrays.asList("sms-2", "sms-3"), Broker.take(channel, "publish.test"));
        publisher.close();
    }

    @Test
    public void nackedTextsReachTheUnConfirmedMessageHandler() throws Exception {
        final List<String> unconfirmed = Collections.synchronizedList(new ArrayList<String>());
        publisher.setUnConfirmedMessageHandler(new UnConfirmedMessageHandler() {
            public void onMessage(String message) {
                unconfirmed.add(message);
            }

            public void onMessage(Collection<String> messages) {
                unconfirmed.addAll(messages);
            }
        });
        publisher.connect();
        publisher.sendMessage("publish.test", "confirmed");
        for (String text : Arrays.asList("rejected-1", "rejected-2", "rejected-2")) {
            publisher.sendMessage("reject.test", text);
        }
        publisher.close(); // waits for the confirms still on their way
        // A list, not a set, is used, so the duplicate counts. The three texts sent to reject.test
        // must come back in send order, and the one sent to publish.test must not appear.
        assertEquals(Arrays.asList("rejected-1", "rejected-2", "rejected-2"), unconfirmed);
    }

    @Test
    public void poolSpreadsTextsRoundRobinOverTheDiscoveredQueues() throws Exception {
        final Channel channel = Broker.queueHolding("/itms", "itms", "your-password", "pool.a");
        Broker.queueHolding("/itms", "itms", "your-password", "pool.b");
        UnityPublisherPool pool = new UnityPublisherPool(Broker.QUEUE_URL, 2, "/itms", "itms", "your-password", 0, Broker.ADDR);
        // Discovery runs with the pool's credentials, so a queue's index in this list tells which
        // sends should land on it. With [pool.a, pool.b], sends pool-0 to pool-3 put pool-0 and
        // pool-2 on pool.a (index 0) and pool-1 and pool-3 on pool.b.
        List<String> queues = Arrays.asList(UnityMessager.discoveryQueues(Broker.QUEUE_URL, "itms", "your-password"));
        pool.connect();
        for (int i = 0; i < 2 * queues.size(); i++) {
            pool.sendMessage("pool-" + i);
        }
        for (String queue : Arrays.asList("pool.a", "pool.b")) {
            int index = queues.indexOf(queue);
            assertTrue(Broker.waitFor(5, () -> Broker.count(channel, queue) == 2));
            assertEquals(Arrays.asList("pool-" + index, "pool-" + (index + queues.size())), Broker.take(channel, queue));
        }
        // With the interrupt flag set, sendMessage must throw InterruptedIOException and keep the
        // flag set. Thread.interrupted checks the flag and also clears it, so the close below runs
        // uninterrupted.
        Thread.currentThread().interrupt();
        try {
            pool.sendMessage("interrupted");
            fail();
        } catch (InterruptedIOException e) {
            assertTrue(Thread.interrupted());
        }
        pool.close();
        // java.util.Timer threads are named "Timer-" followed by a number by default. They are
        // polled because the thread may end only after close returns.
        assertTrue(Broker.waitFor(5, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-")))); // the refresh timer ends
    }

    @Test
    public void busyPoolHandsEachFreedPublisherOn() throws Exception {
        // Four threads share a pool built with 1 where the test above used 2. Each thread sends 25
        // texts, 100 in all, and the test passes only if no sender threw anything.
        UnityPublisherPool pool = new UnityPublisherPool(Broker.QUEUE_URL, 1, "/itms", "itms", "your-password", 0, Broker.ADDR);
        pool.connect();
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] senders = new Thread[4];
        for (int i = 0; i < senders.length; i++) {
            senders[i] = new Thread(() -> {
                try {
                    for (int j = 0; j < 25; j++) {
                        pool.sendMessage("busy-" + j);
                    }
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            senders[i].start();
        }
        for (Thread sender : senders) {
            sender.join();
        }
        pool.close();
        // Every discovered queue is purged before the assert, so the 100 texts are removed even
        // when the assert fails.
        Channel channel = Broker.queueHolding("/itms", "itms", "your-password", "pool.a");
        for (String queue : UnityMessager.discoveryQueues(Broker.QUEUE_URL, "itms", "your-password")) {
            channel.queuePurge(queue);
        }
        assertEquals(Collections.emptyList(), failures);
    }
}
