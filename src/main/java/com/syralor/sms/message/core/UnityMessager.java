/*
 * Holds RabbitMQ connection settings and a shuffled list of broker addresses, builds a
 * ConnectionFactory from them, and opens one shared connection over that list. The constructors
 * store credentials, turn port 0 into the default AMQP port, and build the factory right away.
 * connect must run before createChannel, and before isOpen can return true. An optional Recovery
 * object receives this instance only when registerRecovery is called, and close removes it again.
 * A static helper fetches queue names over HTTP with basic authentication and reads them from a
 * JSON array.
 */
package com.syralor.sms.message.core;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityMessager {
	
	private final static Logger LOG = LoggerFactory.getLogger(UnityMessager.class);
	protected ConnectionFactory factory;
	protected Connection connection;
	/**
	 * Each address uses the same port; entries come from the varargs host names in the order
	 * given, before the shuffle.
	 */
	protected List<Address> address = new ArrayList<Address>();
	protected String vHost,username,passwd;
	protected int port;
	protected String encoding="UTF-8";
	protected Recovery recovery;
	
	public List<Address> getAddress() {
		return address;
	}
	public String getvHost() {
		return vHost;
	}
	public String getUsername() {
		return username;
	}
	public String getPasswd() {
		return passwd;
	}
	public int getPort() {
		return port;
	}
	/**
	 * The factory is already built by the delegated constructor; the recovery is only stored here
	 * and stays unregistered until registerRecovery runs.
	 */
	public UnityMessager(Recovery recovery,String vHost,String username,String passwd,int port,String ... addr){
		this(vHost,username,passwd,port,addr);
		this.recovery=recovery;
	}
	public void registerRecovery(){
		if(recovery!=null)
			this.recovery.addMessager(this);
	}
	public UnityMessager(String vHost,String username,String passwd,int port,String ... addr){
		this.vHost = vHost;
		this.username = username;
		this.passwd = passwd;
		this.port = port==0?ConnectionFactory.DEFAULT_AMQP_PORT:port;
		for(int i=0;i<addr.length;i++){
			address.add(new Address(addr[i],this.port));
		}
		// newConnection tries addresses in list order, so shuffling lets separate instances start
		// on different brokers.
		Collections.shuffle(address);
		initFactory();
	}
	protected void initFactory(){
		if(LOG.isDebugEnabled()){
			LOG.debug(String.format("vHost:[%s] Username:[%s] Password:[%s] Address:%s", vHost,username,"******",address));
		}
		factory = new ConnectionFactory();
		factory.setVirtualHost(vHost);
		factory.setUsername(username);
		factory.setPassword(passwd);
		// The port is only set on the factory when it is above 1024, so the default 0 (now the
		// AMQP default port) is set, while a low port leaves the factory default; each Address
		// still carries its own port.
		if(this.port>1024){
			factory.setPort(port);
		}
		factory.setConnectionTimeout(5000);
	}
	public boolean isOpen(){
		if(connection==null)
			return false;
		return connection.isOpen();
	}
	/**
	 * Needs a successful connect first, or connection is null; every call opens a new channel on
	 * the shared connection.
	 */
	public Channel createChannel(String queue) throws IOException{
		return connection.createChannel();
	}
	public void connect() throws IOException{
		connection = factory.newConnection(address.toArray(new Address[address.size()]));
        connection.addShutdownListener(new ShutdownListener() {
			
			public void shutdownCompleted(ShutdownSignalException exp) {
				// Only the shutdown reason is logged, at warn level; nothing reconnects here.
				LOG.warn(new StringBuilder().append("Method:").append(exp.getReason()).toString());
			}
		});
        if(LOG.isDebugEnabled()){
        	LOG.debug(new StringBuilder().append(connection.toString()).append("\n").append(connection.getClientProperties()).append("\n").append(connection.getServerProperties()).toString());
        }
	}
	/**
	 * Deregisters from recovery before closing; an already-closed connection produces only a
	 * warning.
	 */
	public void close(){
		if(recovery!=null){
			recovery.removeMessager(this);
		}
		try {
			if(connection!=null)
				connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AlreadyClosedException e) {
			LOG.warn("Ignore the Exception:" + e.getMessage());
		}
	}
	public static String[] discoveryQueues(String urlStr,String username,String password){
		String[] strArray = new String[0];
		HttpURLConnection conn=null;
		try{
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
	        // Builds the Basic credential from "username:password" Base64-encoded, using the
	        // platform default charset for the bytes.
	        String encoding = Base64.getEncoder().encodeToString((username+":"+password).getBytes());
	        conn.setRequestProperty("Authorization", new StringBuilder("Basic ").append(encoding).toString());
	        conn.setRequestProperty("content-type","application/json");
	        conn.connect();
	        try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))){
	        	StringBuffer sb = new StringBuffer();
	        	String line ;
	        	while( (line=br.readLine())!=null){
	        		sb.append(line);
	        	}
	        	JSONArray array = JSONArray.fromObject(sb.toString());
	        	// Each array element must be an object with a "name" field; a body of
	        	// [{"name":"a"},{"name":"b"}] yields {"a","b"}, and an HTTP failure leaves the
	        	// empty array.
	        	strArray = new String[array.size()];
	        	for(int i=0;i<array.size();i++){
	        		JSONObject jsonObj = array.getJSONObject(i);
	        		strArray[i] = jsonObj.getString("name");
	        	}
	        	if(LOG.isDebugEnabled())
	        		LOG.debug(new StringBuilder("队列信息:").append(sb.toString()).toString());
	        }
		}catch(IOException e){
			LOG.warn(String.format("无法获取队列信息:[%s][%s][%s]", urlStr,username,"******"));
		}finally{
			if(conn!=null)
				conn.disconnect();
		}
		
		return strArray;
	}
}
