/*
 * Pulls deliveries from one RabbitMQ QueueingConsumer, passes each body and tag to a
 * ConsumerReceiver, and acknowledges each tag once the returned future is done. Polling uses a 200
 * ms timeout so the loop keeps rechecking the volatile flag, which stopThread clears while also
 * closing the channel. A null future means the message is acknowledged at once. A broker shutdown
 * or consumer cancellation stops the loop, while other I/O errors are printed and the loop
 * continues.
 */
package com.syralor.sms.message.core;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerThread extends Thread {
	private static final Logger LOG = LoggerFactory
			.getLogger(ConsumerThread.class);
	private QueueingConsumer consumer;
	private String queue;
	private ConsumerReceiver receiver;
	private volatile boolean flag = true;

	public String getQueue() {
		return queue;
	}

	/**
	 * 
	 * @param queue
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	public ConsumerThread(QueueingConsumer consumer, String name, String queue) {
		super(name);
		this.queue = queue;
		this.consumer = consumer;
	}

	public void stopThread() {
		// The flag is cleared before the channel is closed, so when the pending poll ends because
		// of the close, the loop does not start another pass.
		flag = false;
		try {
			consumer.getChannel().close();
		} catch (IOException | AlreadyClosedException e) {
			LOG.warn("Ignore this exception:" + e.getMessage());
		}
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

	/**
	 * 
	 * @param consumer
	 */
	public void setConsumer(QueueingConsumer consumer) {
		this.consumer = consumer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		LOG.info("Start to receive and process message");
		Set<Future<Long>> futures = new HashSet<Future<Long>>();
		while (flag) {
			try {

				// Returns null on timeout, so the sweep of finished futures below still runs while
				// the queue is idle.
				QueueingConsumer.Delivery delivery = consumer.nextDelivery(200);
				if (delivery != null) {
					byte[] message = delivery.getBody();
					// setReceiver must have been called before start; the receiver is used without
					// a null check.
					Future<Long> future = receiver.onMessage(delivery.getEnvelope().getDeliveryTag(), message);
					if (future == null) {
						consumer.getChannel().basicAck(
								delivery.getEnvelope().getDeliveryTag(), false);
					}else {
						futures.add(future);
					}
				}
				
                // Finished futures are gathered here and removed after the loop, since removing
                // from the set while iterating it would throw ConcurrentModificationException.
                Set<Future<Long>> deletes = new HashSet<Future<Long>>();
				for (Future<Long> f : futures) {
					if (f.isDone()) {
						try {
							// get does not block because the future is done, and yields the tag; a
							// failed future goes to the catch, is not acknowledged, and is still
							// dropped from the set.
							consumer.getChannel().basicAck(f.get(), false);
						} catch (ExecutionException e) {
							LOG.warn("Ignore the Exception:" + e.getMessage());
						}
						deletes.add(f);
					}
				}
				futures.removeAll(deletes);
			} catch (ShutdownSignalException e) {
				LOG.error(e.getMessage());
				// Clears the flag so the loop ends after this pass.
				stopThread();
			} catch (ConsumerCancelledException e) {
				e.printStackTrace();
				stopThread();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				LOG.error("UnsupportedEncodingException->" + e.getMessage() + "; ignore message.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LOG.info("Receiver finished");
	}
}
