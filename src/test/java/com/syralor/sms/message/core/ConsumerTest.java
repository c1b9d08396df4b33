/*
 * Runs three broker-backed tests that fill a queue through Broker, hand it to a consumer and check
 * that every text reaches one shared handler and leaves the queue. The instance fields hold the
 * expected texts, the set the handler fills, and a ConsumerExecutor built with 2 that each test
 * passes as the receiver. JUnit makes a new instance for each test, so handled starts empty every
 * time. consumerThread wires a channel, a prefetch limit and a manual-ack QueueingConsumer into a
 * started ConsumerThread. Each test stops the thread or service before it reads the queue's count
 * through a separate check channel.
 */
package com.syralor.sms.message.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ServiceManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConsumerTest {
    private final Set<String> texts = new HashSet<String>(Arrays.asList("mt-1", "mt-2", "mt-3"));
    /**
     * The set is synchronized because the handler may add from threads other than the test thread
     * that polls its size.
     */
    private final Set<String> handled = Collections.synchronizedSet(new HashSet<String>());
    private final ConsumerExecutor executor = new ConsumerExecutor(2);
    {
        executor.setUserHandler(message -> {
            try {
                Thread.sleep(50); // a handler that takes a moment: its ack comes after the delivery
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handled.add(new String(message, StandardCharsets.UTF_8));
            if (handled.size() == 3) {
                throw new IllegalStateException("a failing handler"); // its message is acknowledged too
            }
        });
    }

    /** Joined as UnityConsumer.createConsumer and receiveMessage join them. */
    private static ConsumerThread consumerThread(String queue, ConsumerReceiver receiver) throws Exception {
        UnityMessager messager = new UnityMessager("/voperator", "mquser", "<password>", 0, Broker.ADDR);
        messager.connect();
        Channel channel = messager.createChannel(queue);
        // A prefetch of 50 lets all three messages be delivered unacked at once. With autoAck
        // false the broker keeps each message until it is acked, which the count checks depend on.
        channel.basicQos(50);
        QueueingConsumer consumer = new QueueingConsumer(channel);
        channel.basicConsume(queue, false, consumer);
        ConsumerThread thread = new ConsumerThread(consumer, "Thread-" + queue, queue);
        thread.setReceiver(receiver);
        thread.start();
        return thread;
    }

    @Test
    public void consumerThreadHandsOnAndAcknowledgesEveryMessage() throws Exception {
        String queue = "consumer.thread.test";
        Channel check = Broker.queueHolding("/voperator", "mquser", "<password>", queue, "mt-1", "mt-2", "mt-3");
        ConsumerThread thread = consumerThread(queue, executor);
        assertTrue(Broker.waitFor(5, () -> handled.size() == 3));
        Thread.sleep(1000); // the queue stays idle
        // The sleep after stopThread gives acks still in flight time to reach the broker before
        // the count is read.
        thread.stopThread();
        Thread.sleep(500);
        assertEquals(texts, handled);
        assertEquals(0, Broker.count(check, queue));
    }

    @Test
    public void consumerThreadKeepsWhatItCannotHandOnAndEndsWhenCancelled() throws Exception {
        String queue = "consumer.cancel.test";
        Channel check = Broker.queueHolding("/voperator", "mquser", "<password>", queue, "mt-1");
        // The executor is closed first, so the thread cannot hand the message on, and the message
        // is expected to be back in the queue once the thread stops.
        executor.close();
        ConsumerThread thread = consumerThread(queue, executor);
        Thread.sleep(1000);
        thread.stopThread();
        assertTrue(Broker.waitFor(5, () -> Broker.count(check, queue) == 1)); // back in the queue
        thread = consumerThread(queue, executor);
        check.queueDelete(queue); // the broker cancels the consumer
        // join waits at most 5 s, and isAlive must then be false, so the thread has to end on its
        // own after the cancel without a stopThread call.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void singleConsumerServiceHandsOnAndAcknowledgesOnStop() throws Exception {
        String queue = "single.consumer.test";
        Channel check = Broker.queueHolding("/voperator", "mquser", "<password>", queue, "mt-1", "mt-2", "mt-3");
        SingleConsumer consumer = new SingleConsumer("/voperator", "mquser", "<password>", queue, 0, Broker.ADDR);
        consumer.setReceiver(executor);
        ServiceManager manager = new ServiceManager(Arrays.asList(consumer));
        // awaitHealthy blocks until the service reports running. The count of 0 after
        // awaitStopped, which waits up to 10 s, is what shows the messages were acknowledged on
        // stop.
        manager.startAsync().awaitHealthy();
        assertTrue(Broker.waitFor(5, () -> handled.size() == 3));
        manager.stopAsync().awaitStopped(10, TimeUnit.SECONDS);
        assertEquals(texts, handled);
        assertEquals(0, Broker.count(check, queue));
    }
}
