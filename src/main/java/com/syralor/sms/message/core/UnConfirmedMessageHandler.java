/*
 * Callback contract for one string message or a collection of them.
 */
package com.syralor.sms.message.core;

import java.util.Collection;

public interface UnConfirmedMessageHandler {
    public void onMessage(String message);
    public void onMessage(Collection<String> messages);
}
