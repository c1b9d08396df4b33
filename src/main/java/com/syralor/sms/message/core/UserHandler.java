/*
 * Callback that receives a message body as raw bytes.
 */
package com.syralor.sms.message.core;

public interface UserHandler {
	void onMessage(byte[] message);

}
