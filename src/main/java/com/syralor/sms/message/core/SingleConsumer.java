/*
 * A Guava service that consumes one RabbitMQ queue over its own UnityMessager. startUp connects,
 * then declares the queue as durable with a prefetch of 50 and manual acknowledgement. run polls
 * for deliveries, hands each one to the receiver, and acknowledges each tag once its future
 * finishes. When the service is stopped, run waits for the remaining futures, acknowledges them,
 * then closes the channel and the messager. setReceiver must be called before the service starts,
 * because run uses the receiver without a check.
 */
package com.syralor.sms.message.core;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleConsumer extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory
            .getLogger(SingleConsumer.class);

    private QueueingConsumer consumer;
    private ConsumerReceiver receiver;
    private UnityMessager unityMessager;
    private String queueName;

    /**
     * 
     * @param vHost
     * @param username
     * @param passwd
     * @param queueName
     * @param port
     * @param addr
     */
    public SingleConsumer(String vHost, String username, String passwd,
            String queueName, int port, String... addr) {
        // Each instance owns its own UnityMessager, so every consumed queue gets a separate
        // messager.
        unityMessager = new UnityMessager(vHost, username, passwd, port, addr);
        this.queueName = queueName;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * 
     * @param queueName
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public UnityMessager getUnityMessager() {
        return unityMessager;
    }

    private QueueingConsumer createConsumer()
            throws IOException {
        boolean durable = true;
        Channel channel = getUnityMessager()
                .createChannel(getQueueName());
        // The broker delivers at most 50 unacknowledged messages on this channel, which also
        // bounds the number of futures outstanding in run.
        channel.basicQos(50);
        // Declared with durable true, exclusive false and auto-delete false; redeclaring an
        // existing queue with different properties makes the broker close the channel with an
        // error.
        AMQP.Queue.DeclareOk dOK = channel.queueDeclare(
        		getQueueName(), durable, false, false, null);
        LOG.info("Queue[" + getQueueName() + "] message count:"
                + dOK.getMessageCount());
        QueueingConsumer consumer = new QueueingConsumer(channel);
        // Auto-acknowledge is off, so each message stays unacknowledged until basicAck in run, and
        // the broker requeues any that are still unacknowledged when the channel closes.
        channel.basicConsume(getQueueName(), false, consumer);
        return consumer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.common.util.concurrent.AbstractExecutionThreadService#startUp
     * ()
     */
    @Override
    protected void startUp() throws Exception {
        super.startUp();
        // Connect must come before createConsumer, because the channel is created through the
        // messager.
        getUnityMessager().connect();
        consumer = createConsumer();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.common.util.concurrent.AbstractExecutionThreadService#shutDown
     * ()
     */
    @Override
    protected void shutDown() throws Exception {
        super.shutDown();
    }

    public QueueingConsumer getConsumer() {
        return consumer;
    }

    public ConsumerReceiver getReceiver() {
        return receiver;
    }

    /**
     * 
     * @param receiver
     */
    public void setReceiver(ConsumerReceiver receiver) {
        this.receiver = receiver;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.common.util.concurrent.AbstractExecutionThreadService#
     * run()
     */
    @Override
    protected void run() throws Exception {
        LOG.info("Start to receive and process message");
        Set<Future<Long>> futures = new HashSet<Future<Long>>();
        Set<Future<Long>> deletes = new HashSet<Future<Long>>();
        // isRunning turns false once a stop is requested; the 200 ms poll timeout bounds how long
        // the loop takes to notice.
        while (isRunning()) {
            QueueingConsumer.Delivery delivery = this.getConsumer().nextDelivery(200);
            if (delivery != null) {
                byte[] message = delivery.getBody();
                Future<Long> future = this.getReceiver().onMessage(
                        delivery.getEnvelope().getDeliveryTag(), message);
                if (future == null) {
                    this.getConsumer()
                            .getChannel()
                            .basicAck(delivery.getEnvelope().getDeliveryTag(),
                                    false);
                } else {
                    futures.add(future);
                }
            }

            // The set is reused on every pass, and finished futures are removed after iterating,
            // since removing during iteration would throw ConcurrentModificationException.
            deletes.clear();
            for (Future<Long> f : futures) {
                if (f.isDone()) {
                    try {
                        // The future is done, so get returns the tag at once; a failed future is
                        // not acknowledged but is still removed.
                        this.getConsumer().getChannel().basicAck(f.get(), false);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        LOG.warn("Ignore the Exception:" + e.getMessage());
                    }
                    deletes.add(f);
                }
            }
            futures.removeAll(deletes);
        }

        LOG.info("SingleConsumer 正在执行清理过程，等待消息处理完毕");
        // Here get blocks until each outstanding handler finishes, so shutdown waits for in-flight
        // messages. Failures are skipped, and those messages are requeued when the channel closes.
        for (Future<Long> f : futures) {
            try {
                this.getConsumer().getChannel().basicAck(f.get(), false);
            } catch (ExecutionException e) {
                e.printStackTrace();
                LOG.warn("Ignore the Exception:" + e.getMessage());
            }
        }

        // The channel is closed before the messager that owns it.
        consumer.getChannel().close();
        getUnityMessager().close();
    }

    /**
     * 
     * @param args
     */
    public static void main(String[] args) {
        UnityMessager
                .discoveryQueues(
                        System.getProperty("mq.queueUrl", "http://127.0.0.1:15672/api/queues"),
                        "mquser", "<password>");
        // onMessage reads getUserHandler, so this override supplies a fresh no-op handler for each
        // message.
        ConsumerExecutor executor = new ConsumerExecutor(20) {
            @Override
            public UserHandler getUserHandler() {
                return new UserHandler() {
                    @Override
                    public void onMessage(byte[] message) {
                    }
                };
            }

        };
        List<Service> list = Lists.newArrayList();
        SingleConsumer consumer = new SingleConsumer("/voperator", "mquser",
                "<password>", "ha.queue.2", 0, System.getProperty("mq.addr", "127.0.0.1").split(","));
        consumer.setReceiver(executor);
        list.add(consumer);
        ServiceManager manager = new ServiceManager(list);
        manager.startAsync();
    }
}
