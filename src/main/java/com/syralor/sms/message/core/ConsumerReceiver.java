/*
 * Contract for taking one delivered message and returning a future of its tag.
 */
package com.syralor.sms.message.core;

import java.util.concurrent.Future;

public interface ConsumerReceiver {
    /**
	 * @param deliveryTag
	 * @param message
	 */
	Future<Long> onMessage(long deliveryTag, byte[] message);
}
