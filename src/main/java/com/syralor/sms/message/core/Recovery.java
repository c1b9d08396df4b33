/*
 * A single shared thread checks the registered UnityMessagers every 5 seconds and reconnects any
 * that report they are not open. addMessager, removeMessager and each scan lock the same instance,
 * so changes to the list wait while a pass runs, including any slow connect calls. getReovery
 * returns the only instance; the caller must start the thread, and stopRecovery ends it after the
 * current sleep.
 */
package com.syralor.sms.message.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Thread: Check un-closed UnityMessager by isOpen()
 * then connect them
 */
public class Recovery extends Thread {
	private static final Logger LOG = LoggerFactory
			.getLogger(Recovery.class);
    private List<UnityMessager> messagers = new ArrayList<UnityMessager>();
    private volatile boolean flag = true;
    private long millis = 5000;
    
    public synchronized void addMessager(UnityMessager unityMessager) {
        if (unityMessager != null) {
            messagers.add(unityMessager);
        }
    }
    
    public synchronized void removeMessager(UnityMessager unityMessager) {
        if (unityMessager != null) {
            messagers.remove(unityMessager);
        }
    }
    
    private Recovery() {
    }
    
    public void stopRecovery() {
        flag = false; 
    }
    
    /**
     * Created eagerly and, with the private constructor, the only instance.
     */
    private static Recovery recovery = new Recovery();
    
    public static Recovery getReovery() {
        return recovery;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        while (flag) {
            synchronized (this) {
                // Iterates under the lock; a failed connect is printed and retried on the next
                // pass.
                for (int i = 0; i < messagers.size(); i++) {
                    UnityMessager messager = messagers.get(i);
                    if (messager != null) {
                        if (!messager.isOpen()) {
                            LOG.info("try to recovery");
                            try {
                                messager.connect();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            try {
                // The sleep happens outside the lock so add and remove can proceed between passes.
                // An interrupt is only logged, so stopRecovery is the only way to end the loop.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                LOG.warn("Ignore the Exception:" + e.getMessage());
            }
        }
    }
}
