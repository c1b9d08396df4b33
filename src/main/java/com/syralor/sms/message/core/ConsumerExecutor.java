/*
 * Runs each delivered message body through a user handler on a fixed-size thread pool and returns
 * a Future that completes with that message's delivery tag. onMessage wraps the tag, the bytes and
 * the current handler in a MessageExecutor and submits it, and the caller later reads the tag from
 * the future to acknowledge the message. The pool's work queue holds one task and its offer
 * blocks, so a caller of onMessage waits for a free slot instead of getting a rejection. close
 * stops the pool at once and logs the class of each task that never started.
 */
package com.syralor.sms.message.core;

import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerExecutor implements ConsumerReceiver{
    /**
     * A handler exception is logged and swallowed, so the future still completes with the tag even
     * though processing failed; with a null handler the tag is returned unprocessed.
     */
    static class MessageExecutor implements Callable<Long> {
        private static final Logger LOG = LoggerFactory
                .getLogger(MessageExecutor.class);
        private long tag;
        private byte[] message;
        private UserHandler handler;

        public MessageExecutor(long tag, byte[] message, UserHandler handler) {
            this.tag = tag;
            this.message = message;
            this.handler = handler;
        }

        @Override
        public Long call() throws Exception {
            if (handler != null) {
                try {
                    handler.onMessage(message);
                } catch (Exception e) {
                    LOG.warn("Ignore the Exception:" + e.getMessage());
                }
            }
            return tag;
        }
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(ConsumerExecutor.class);
    private ThreadPoolExecutor executor;

    public ConsumerExecutor(int threadCount) {
        // Core and maximum sizes are equal, so the 30-second keep-alive does not retire core
        // threads. With threadCount 20, twenty tasks run, one waits in the queue, and a 22nd
        // submit blocks its caller.
        executor = new ThreadPoolExecutor(threadCount, threadCount,
        		30L, TimeUnit.SECONDS,
        		new LimitedQueue<Runnable>(1));
    }

    public void close() {
        if (executor != null) {
            // shutdownNow interrupts running workers and returns the tasks still queued, which is
            // at most one here because the queue capacity is 1.
            List<Runnable> list = executor.shutdownNow();
            for (int i = 0; i < list.size(); i++) {
                LOG.info(list.get(i).getClass().toString());
            }
        }
    }
    
    /**
     * Queue whose offer blocks until space is free, so the pool waits
     * for a worker instead of rejecting new tasks.
     */
    public static class LimitedQueue<E> extends LinkedBlockingQueue<E> {

		private static final long serialVersionUID = 4121402048563317208L;

		public LimitedQueue(int maxSize) {
			super(maxSize);
		}

		@Override
		public boolean offer(E e) {
			try {
				// The pool calls offer when all threads are busy and would reject on false; put
				// waits for room instead.
				put(e);
				return true;
			} catch (InterruptedException ie) {
				// Restores the interrupt flag; returning false makes the pool reject the task,
				// which onMessage turns into a failed future.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
    
    private UserHandler userHandler;

	public UserHandler getUserHandler() {
		return userHandler;
	}
	public void setUserHandler(UserHandler handler){
		this.userHandler = handler;
	}

	public final Future<Long> onMessage(long deliveryTag, byte[] message) {
		// The handler is read at submit time, so setUserHandler affects only later messages, and a
		// subclass overriding getUserHandler supplies its own handler.
		MessageExecutor msgExecutor = new MessageExecutor(deliveryTag, message, getUserHandler());
		try {
			return executor.submit(msgExecutor);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			// A rejection, including one after close, comes back as a failed future, so callers
			// always get a non-null future.
			return Futures.immediateFailedFuture(e);
		}
	}
}
