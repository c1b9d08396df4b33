/*
 * Spreads messages over a fixed set of UnityPublisher instances and rotates them across queue
 * names discovered from an HTTP endpoint. A semaphore with one permit per publisher bounds
 * concurrent senders, and a used-flag array guarded by the pool's monitor gives each sender a free
 * publisher and takes it back afterwards. A timer refreshes the queue list every minute, first
 * after five seconds. connect opens the pool's own connection and then each publisher's; close
 * stops the timer and closes them all.
 */
package com.syralor.sms.message.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityPublisherPool extends UnityMessager {
	private final static Logger LOG = LoggerFactory.getLogger(UnityPublisherPool.class);
	private Semaphore semaphore;
	private int count=0;
	private boolean [] used;
	private UnityPublisher[] publishers;
	private String[] queues;
	private String queueUrl;
	private int queueIndex=-1;
	private Timer timer = new Timer(false);
	/**
	 * Round robin: with three queues the index goes 0, 1, 2 and then wraps to 0; the queue array
	 * must not be empty.
	 */
	private synchronized String getQueue(){
		if(queueIndex>=(queues.length-1))
		    queueIndex=-1;
		queueIndex++;	
		return queues[queueIndex];
	}
	private synchronized void initQueues(){
		String[] newqueues = discoveryQueues(queueUrl, this.getUsername(), this.getPasswd());
		// An empty or failed discovery keeps the previous list.
		if(newqueues!=null&&newqueues.length>0){
			this.queues=newqueues;
		}
	}
	/**
	 * Returns the first free slot; holding a semaphore permit means at most count callers search
	 * at once, so one is free.
	 */
	private synchronized UnityPublisher nextAvaliable(){
		for(int i=0;i<used.length;i++){
			if(used[i]==false){
				used[i]=true;
				return publishers[i];
			}
		}
		return null;
	}
	private synchronized void markAndUnused(UnityPublisher publisher){
		for(int i=0;i<this.publishers.length;i++){
			if(publishers[i]==publisher){
				if(used[i]==true){
					used[i]=false;
					break;
				}
			}
		}
	}
	public UnityPublisherPool(String queueUrl,int count ,String vHost,String username,String passwd,int port,String ... addr){
		super(vHost, username, passwd, port, addr);
		this.semaphore = new Semaphore(count);
		this.count=count;
		this.queueUrl=queueUrl;
		this.used=new boolean[this.count];
		for(int i=0;i<used.length;i++)
		   this.used[i]=false;
		publishers=new UnityPublisher[this.count];
		for(int i=0;i<publishers.length;i++){
			publishers[i]=new UnityPublisher(vHost, username, passwd, port, addr);
		}
		initQueues();
		// refresh the queue list every minute
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				initQueues();
			}
		},5000L,60000L);
	}	
	@Override
	public void connect() throws IOException {
		super.connect();
		for(int i=0;i<publishers.length;i++){
			publishers[i].connect();
		}
	}
	@Override
	public void close() {
		super.close();
		timer.cancel();
		for(int i=0;i<publishers.length;i++){
			publishers[i].close();
		}
	}

	public void sendMessage(String message) throws IOException{
		UnityPublisher publisher=null;
		try{
			semaphore.acquire();
			publisher=nextAvaliable();
			publisher.sendMessage(this.getQueue(), message);
		}catch(InterruptedException  e){
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}finally{
			// publisher stays null when acquire was interrupted, so no permit is released that was
			// never taken.
			if(publisher!=null){
				this.markAndUnused(publisher);
				semaphore.release();
			}
		}

	}

}
