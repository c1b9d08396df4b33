/*
 * A UnityMessager subclass that consumes several queues over one connection, with one
 * ConsumerThread per queue kept in a map keyed by queue name. The order of calls is connect, then
 * receiveMessage to build a channel, consumer and thread for each queue, then startReceive to
 * start those threads. recoveryMessagers stops any live threads, waits 2 seconds, and builds fresh
 * consumers and threads for the same queues, reusing each queue's receiver. close stops every
 * thread and the connection. The constructor is private, so only main here creates instances.
 */
package com.syralor.sms.message.core;

import com.google.common.util.concurrent.ServiceManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityConsumer extends UnityMessager {
    private static final Logger LOG = LoggerFactory
            .getLogger(UnityConsumer.class);
    private ServiceManager serviceManager;
    private Map<String, ConsumerThread> queueConsumers =
            new HashMap<String, ConsumerThread>();

    /**
     * 
     * @param vHost
     * @param username
     * @param passwd
     * @param port
     * @param addr
     */
    private UnityConsumer(String vHost, String username,
            String passwd, int port, String... addr) {
        super(vHost, username, passwd, port, addr);
    }

    @Override
    public void close() {
        // After super.close, closing the connection again is tolerated: IOException and
        // AlreadyClosedException are only logged.
        super.close();
        if (queueConsumers != null && queueConsumers.size() > 0) {
            for (ConsumerThread thread : queueConsumers.values()) {
                thread.stopThread();
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException | AlreadyClosedException e) {
                LOG.warn("Ignore the Exception:" + e.getMessage());
            }
        }
    }

    public void startReceive() {
        // A Thread can be started only once, so calling this a second time on the same threads
        // throws IllegalThreadStateException; recoveryMessagers starts its replacement threads
        // itself.
        for (ConsumerThread thread : queueConsumers.values()) {
            thread.start();
        }
    }

    private QueueingConsumer createConsumer(String queue, Connection conn)
            throws IOException {
        boolean durable = true;
        // The channel comes from the inherited connection field, so connect must have succeeded
        // first.
        Channel channel = connection.createChannel();
        channel.basicQos(50);
        AMQP.Queue.DeclareOk dOK = channel.queueDeclare(
                queue, durable, false, false, null);
        LOG.info("Queue[" + queue + "] message count:" + dOK.getMessageCount());
        QueueingConsumer consumer = new QueueingConsumer(channel);
        channel.basicConsume(queue, false, consumer);
        return consumer;
    }

    public void recoveryMessagers() {
        if (queueConsumers != null && queueConsumers.size() > 0) {
            for (ConsumerThread t : queueConsumers.values()) {
                // Only threads that are still alive are stopped, and stopping one also closes its
                // old channel.
                if (t.isAlive()) {
                    t.stopThread();
                }
            }
            try {
                // The pause gives the old threads time to finish their current 200 ms poll and
                // leave the loop before the replacements start; an interrupt cuts it short
                // silently.
                Thread.sleep(2000l);
            } catch (InterruptedException e) {

            }
            
            // put replaces the value of a key that already exists, which is not a structural
            // change, so iterating keySet does not throw ConcurrentModificationException.
            for (String queue : queueConsumers.keySet()) {
                ConsumerThread ct = queueConsumers.get(queue);
                try {
                    QueueingConsumer consumer = createConsumer(queue, connection);
                    ConsumerThread newCt = new ConsumerThread(consumer,
                            "Thread-" + queue, queue);
                    // The new thread takes over the receiver from the thread it replaces.
                    newCt.setReceiver(ct.getReceiver());
                    queueConsumers.put(queue, newCt);
                    newCt.start();
                } catch (IOException | AlreadyClosedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 
     * @param receiver
     * @param queue
     */
    public void receiveMessage(ConsumerReceiver receiver, String... queue) {
        if (receiver == null) {
            throw new IllegalArgumentException("Receiver cannot be NULL");
        }

        if ((queue == null) || (queue.length == 0)) {
            throw new IllegalArgumentException("Queue cannot be empty");
        }

        // A queue whose consumer cannot be created is logged and left out of the map, and the
        // remaining queues still get threads.
        for (int i = 0; i < queue.length; i++) {
            try {
                QueueingConsumer consumer = createConsumer(queue[i],
                        connection);
                ConsumerThread thread = new ConsumerThread(consumer, "Thread-"
                        + queue[i], queue[i]);
                thread.setReceiver(receiver);
                queueConsumers.put(queue[i], thread);
            } catch (IOException e) {
                LOG.warn(queue[i] + " error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Test
     * 
     * @param args
     */
    public static void main(String[] args) {
        UnityConsumer uc = new UnityConsumer(
                "/voperator", "mquser",
                "<password>", 0, System.getProperty("mq.addr", "127.0.0.1").split(","));

        String[] array = UnityMessager
                .discoveryQueues(
                        System.getProperty("mq.queueUrl", "http://127.0.0.1:15672/api/queues"),
                        "mquser", "<password>");
        try {
            // If connect fails, the error is only printed, and receiveMessage then fails for each
            // queue when it tries to create a channel.
            uc.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This executor has no handler, so each MessageExecutor skips processing and returns its
        // tag, and every message is acknowledged without being handled.
        ConsumerReceiver receiver = new ConsumerExecutor(30);
        uc.receiveMessage(receiver, array);
        uc.startReceive();
    }
}
