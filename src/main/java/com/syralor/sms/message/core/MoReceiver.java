/*
 * Starts consumers for the MO feedback queues. moService asks discoveryQueues for queue names
 * using the URL and credentials, creates one SingleConsumer per name, and gives all of them one
 * shared ConsumerExecutor with proccesscount threads. The consumers are then started as Guava
 * services without waiting. The handler is copied into the executor only when moService runs, so
 * setUserHandler must be called before it.
 */
package com.syralor.sms.message.core;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: MoReceiver
 * @Description: 接收 运营商返回的MO反馈
 */
public class MoReceiver {
	private static final Logger LOG = LoggerFactory
			.getLogger(MoReceiver.class);
	private UserHandler userHandler;
	protected String ip;
	protected String url;
	protected String vHost;
	protected String username;
	protected String passwd;
	private int proccesscount = 0;
	
	/**
	 * 
	 * @param vHost
	 * @param username
	 * @param passwd
	 */
	public MoReceiver(String ip, String url, String vHost, String username, String passwd, int proccesscount, UserHandler handler){
		LOG.debug("<<<<<<init MoStartService");
		this.ip=ip;
		this.url=url;
		this.vHost=vHost;
		this.username=username;
		this.passwd=passwd;
		this.proccesscount=proccesscount;
		this.userHandler = handler;
	}
	
	public void moService(){
		LOG.debug("<<<<<<  MoStartService");
        List<Service> list = Lists.newArrayList();
        LOG.info("正在启动MO信息反馈队列接收:" + this.ip+" "+ this.url);
        
        initQueueReceiver(
                list,this.ip,this.url,this.vHost,this.username,this.passwd,this.proccesscount);
                
        // startAsync returns without waiting for the services to start, and the manager is not
        // kept, so this class holds no handle for stopping them later.
        ServiceManager manager = new ServiceManager(list);
        manager.startAsync();
	}
	
	/**
	 * @param list
	 * @param ip
	 * @param url
	 */
	private void initQueueReceiver(List<Service> list,String ip, String url, String vHost, String username, String password,int threadcount) {
		  // Every returned name gets its own consumer; an empty array yields a manager over an
		  // empty list.
		  String[] queues = UnityMessager.discoveryQueues
	                (url, username, password);
		  // All queues share this executor, so threadcount bounds concurrent handling across all
		  // of them, and while its one-slot queue is full a polling thread for any queue blocks.
		  ConsumerExecutor executor = new ConsumerExecutor(threadcount);
		  executor.setUserHandler(getUserHandler());
	        for (int i = 0; i < queues.length; i++) {
	            // The port value 0 and the single ip are passed through unchanged.
	            SingleConsumer consumer = new SingleConsumer(vHost,
	            		username, password, queues[i], 0, ip);
	            LOG.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+ "启动MO信息反馈单个队列:" + queues[i] + " ");
	            consumer.setReceiver(executor);
	            list.add(consumer);
	        }
	}

	/**
	 * @return the userHandler
	 */
	public UserHandler getUserHandler() {
		return userHandler;
	}

	/**
	 * @param userHandler the userHandler to set
	 */
	public void setUserHandler(UserHandler userHandler) {
		this.userHandler = userHandler;
	}
}
