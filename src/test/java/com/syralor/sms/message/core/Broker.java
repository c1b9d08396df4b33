package com.syralor.sms.message.core;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: the local broker's settings (as the mains read them), and a plain channel
 * to put a queue in a known state and read what it holds.
 */
class Broker {
    /**
     * A comma-separated mq.addr gives several addresses, for example "h1,h2" gives two; without
     * the property it is the local broker alone.
     */
    static final String[] ADDR = System.getProperty("mq.addr", "127.0.0.1").split(",");
    static final String QUEUE_URL = System.getProperty("mq.queueUrl", "http://127.0.0.1:15672/api/queues");

    /** Declares the queue, empties it and puts the texts in; returns the channel. */
    static Channel queueHolding(String vHost, String username, String passwd, String queue, String... texts)
            throws IOException {
        UnityMessager messager = new UnityMessager(vHost, username, passwd, 0, ADDR);
        messager.connect();
        Channel channel = messager.createChannel(queue);
        // Durable, not exclusive and not auto-deleted; a queue already declared with other flags
        // makes this call fail.
        channel.queueDeclare(queue, true, false, false, null);
        // Emptied so that texts left by an earlier run do not count.
        channel.queuePurge(queue);
        for (String text : texts) {
            // The default exchange "" routes by queue name, so each text lands in this queue.
            channel.basicPublish("", queue, null, text.getBytes(StandardCharsets.UTF_8));
        }
        return channel;
    }

    static int count(Channel channel, String queue) throws IOException {
        // Passive declare fails if the queue is absent, and counts only ready messages, not ones
        // delivered and still unacknowledged.
        return channel.queueDeclarePassive(queue).getMessageCount();
    }

    /** Takes every message off the queue and returns their texts. */
    static List<String> take(Channel channel, String queue) throws IOException {
        List<String> texts = new ArrayList<String>();
        GetResponse response;
        // Auto-ack takes each message off for good; the loop ends when basicGet returns null on an
        // empty queue.
        while ((response = channel.basicGet(queue, true)) != null) {
            texts.add(new String(response.getBody(), StandardCharsets.UTF_8));
        }
        return texts;
    }

    /** Polls the condition every 100 ms for at most the given seconds. */
    static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // For 5 seconds this is 50 polls of 100 ms.
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last look after the final sleep.
        return condition.call();
    }
}
