/*
 * Manual tests against a live broker, with hosts taken from the mq.addr system property
 * (comma-separated for the publisher tests) and localhost as the default. None of them assert
 * anything; connection errors are printed, except in socketTest, which throws.
 */
package com.syralor.sms.message.core;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.junit.Test;

public class UnityPublisherPoolTest {
	
	/**
	 * Sample payload in a loose JSON-like form with unquoted keys, holding texts, destination
	 * numbers and an empty channel list.
	 */
	String plain = "{text:[\"你好，这是测试数据\",\"hello world\"], destination:[\"13800000001\",\"13800000002\",\"13800000003\"], defaultChannel:[] }";
	@Test
	public void test() {
		String queueUrl = System.getProperty("mq.queueUrl", "http://127.0.0.1:15672/api/queues");
		int fanout=10;
		// Builds ten publishers, each with its own connection, and discovers queues from the
		// management URL.
		UnityPublisherPool pool = new UnityPublisherPool(queueUrl,fanout,"/voperator", "vpr", "your-password", 0, System.getProperty("mq.addr", "127.0.0.1").split(","));
		try{
			pool.connect();		
		}catch(IOException io){
			io.printStackTrace();
		}
	}
	
	@Test
	public void sendmessage(){
		UnityPublisher publisher = new UnityPublisher("/itms", "itms", "your-password", 5673, System.getProperty("mq.addr", "127.0.0.1").split(","));
		try{
			publisher.connect();		
			publisher.sendMessage("ha.queue.3", this.plain);
			publisher.close();
		}catch(IOException io){
			io.printStackTrace();
		}
		
	}
	
	
	@Test
	public void socketTest() throws IOException{
		ConnectionFactory factory = new ConnectionFactory();
		factory.setVirtualHost("/itms");
		factory.setUsername("itms");
		factory.setPassword("your-password");
		factory.setPort(5673);
		factory.setConnectionTimeout(60000);
		// Without an address list, newConnection uses the factory's host, which is not set here,
		// so the client default applies.
		Connection conn = factory.newConnection();
		System.out.println(conn.isOpen());
		conn.close();
	}
    public static void main(String[] args) throws IOException
    {
    
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("mq.addr", "127.0.0.1"));
		factory.setVirtualHost("/itms");
		factory.setUsername("itms");
		factory.setPassword("your-password");
		factory.setPort(5673);
		factory.setConnectionTimeout(60000);
		Address address = new Address(System.getProperty("mq.addr", "127.0.0.1"),5673);
		Connection conn = factory.newConnection(new Address[]{address});
		System.out.println(conn.isOpen());
		conn.close();
    }
    /**
     * Empty, so it always passes.
     */
    @Test
    public void testMessageConvert(){
    	
    }

}
