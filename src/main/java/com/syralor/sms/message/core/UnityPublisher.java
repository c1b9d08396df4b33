/*
 * Publishes text messages to named queues over one confirm-mode channel, tracking each message by
 * its publish sequence number until the broker acks or nacks it. connect opens the inherited
 * connection and then the channel; sendMessage declares a queue the first time it sees it, records
 * the text under the next sequence number and publishes it persistently. Broker confirms arrive
 * through the ConfirmListener callbacks, which drop acked entries and pass nacked texts to an
 * optional handler. close waits briefly for outstanding confirms before closing the channel and
 * connection.
 */
package com.syralor.sms.message.core;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityPublisher extends UnityMessager implements ConfirmListener{
	private final static Logger LOG = LoggerFactory.getLogger(UnityPublisher.class);

	/**
	 * Sorted by sequence number so a multiple confirm can clear every key up to the confirmed id
	 * with headMap.
	 */
	private volatile SortedMap<Long,String> unconfirmedMap = Collections.synchronizedSortedMap(new TreeMap<Long, String>());
	/**
	 * Queue name mapped to the count of messages sent through this publisher; a key being present
	 * means the queue was already declared on this channel.
	 */
	private volatile Map<String,Long> queues = Collections.synchronizedMap(new HashMap<String,Long>());
	private Channel channel;
	private volatile long  publishedCount;
	
	private UnConfirmedMessageHandler unConfirmedMessageHandler;
	
	public long getPublishedCount() {
		return publishedCount;
	}
	

	public UnConfirmedMessageHandler getUnConfirmedMessageHandler() {
		return unConfirmedMessageHandler;
	}


	public void setUnConfirmedMessageHandler(UnConfirmedMessageHandler unConfirmedMessageHandler) {
		this.unConfirmedMessageHandler = unConfirmedMessageHandler;
	}


	public UnityPublisher(String vHost,String username,String passwd,int port,String ... addr){
		super(vHost, username, passwd, port, addr);
	}
	
	/**
	 * After confirmSelect every publish on this channel gets a sequence number and a later ack or
	 * nack delivered to handleAck or handleNack.
	 */
	private void createChannel() throws IOException{
		channel = connection.createChannel();
		channel.addConfirmListener(this);
		channel.confirmSelect();
	}
	
	@Override
	public void connect() throws IOException {
		super.connect();
		synchronized(this){
			// Keeps an existing open channel and only creates one when there is none or it has
			// closed.
			if(channel==null||channel.isOpen()==false){
				this.createChannel();
			}
		}
	}
	@Override
	public boolean isOpen(){
		if(super.isOpen()==false){
			return false;
		}
		if(super.isOpen()&&channel!=null&&channel.isOpen()){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Redeclares every queue seen so far and logs its message count; does nothing when not open,
	 * and an IOException stops the loop.
	 */
	public void recoveryMessagers(){
		if(isOpen()){
			try {
				Iterator<String> it = this.queues.keySet().iterator();
				while(it.hasNext()){
					String queue = it.next();
					AMQP.Queue.DeclareOk dOk = channel.queueDeclare(queue, true, false, false, null);
					LOG.info(new StringBuilder("The Queue:[").append(queue).append("], message count:").append(dOk.getMessageCount()).toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public synchronized void sendMessage(String queue ,String text) throws IOException{
		if(queues.keySet().contains(queue)==false){
			// Declared durable, non-exclusive and not auto-deleted, with no extra arguments.
			AMQP.Queue.DeclareOk dOk = channel.queueDeclare(queue, true, false, false, null);
			LOG.info(new StringBuilder("Queue:[").append(queue).append("], message count:").append(dOk.getMessageCount()).toString());
			queues.put(queue, 0l);
		}		
		// The next sequence number is read before basicPublish so the map key equals the number
		// the broker later confirms; the method being synchronized keeps read and publish paired.
		unconfirmedMap.put(channel.getNextPublishSeqNo(), text);
		// The empty exchange name is the default exchange, which routes by queue name.
		channel.basicPublish("", queue, MessageProperties.PERSISTENT_BASIC, text.getBytes(this.encoding));
		queues.put(queue, queues.get(queue)+1);
		
	}	
	@Override
	public void handleAck(long id, boolean multiple) throws IOException {
		if (multiple) {
			// headMap(id + 1) covers all keys up to and including id: with 3, 4 and 5 pending,
			// ack(4, true) removes 3 and 4 and leaves 5.
			unconfirmedMap.headMap(id + 1).clear();
		} else {
			unconfirmedMap.remove(id);
		}
	}

	@Override
	public void handleNack(long id, boolean multiple) throws IOException {
		if (multiple) {
			       
		    // The values are copied before clear because headMap is a live view of the map.
		    Collection<String> cols = new ArrayList<String>(unconfirmedMap.headMap(id +1).values());
		     unconfirmedMap.headMap(id +1).clear();
		    if(unConfirmedMessageHandler!=null){
		    		unConfirmedMessageHandler.onMessage(cols);			    	
			    }
		} else {
			String text=unconfirmedMap.remove(id);
		    if(unConfirmedMessageHandler!=null){
		    		unConfirmedMessageHandler.onMessage(text);			    	
			    }		
		}
	}
	@Override
	public void close() {
		if(channel!=null&&channel.isOpen()){
			try {
				// Waits up to 2000 ms for pending confirms; any failure is logged and teardown
				// continues.
				channel.waitForConfirmsOrDie(2000L);
			} catch (IOException | InterruptedException | TimeoutException e) {
				LOG.warn(new StringBuilder("Ignore the Exception:").append(e.getMessage()).toString());
			}
			// Clearing the declared queues makes a later send declare them again.
			queues.clear();
			unconfirmedMap.clear();
			try{
				channel.close();
			}catch(IOException | AlreadyClosedException t){
			}
			try{
			connection.close();
			}catch(IOException t){
				
			}
		}
		// The parent close unregisters from recovery and tolerates the connection being already
		// closed.
		super.close();
	}
	
	
	public static void main(String[] args) {
		// Sends 1000 messages to one queue and prints the elapsed milliseconds; port 0 selects the
		// default AMQP port.
		final UnityPublisher publisher = new UnityPublisher("/voperator", "vpr","your-password", 0,System.getProperty("mq.addr", "127.0.0.1").split(","));
		try {
			publisher.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		long now = System.currentTimeMillis();
			for(int i=0;i<1000;i++){
				try {
					publisher.sendMessage("ha.hello.2", "hello" + i);
				} catch (IOException e) {
					e.printStackTrace();
				}
		
		}        		
		System.out.println( System.currentTimeMillis()-now );
   
    }
	
}
