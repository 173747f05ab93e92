package org.jpos.tcpay.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acquirer Channel Factory
 * 
 * Returns appropriate acquirer-specific channel handlers.
 */
public class AcquirerChannelFactory {
    
	/**
	 * Holds one shared channel per acquirer name, created on first request and reused afterwards.
	 */
	private static Map<String, AcquirerChannel> channels = new ConcurrentHashMap<String, AcquirerChannel>();
	
    /**
     * Gets the appropriate channel for an acquirer
     * 
     * @param acqName Acquirer name
     * @return Acquirer channel handler
     */
    public static synchronized AcquirerChannel getAcquirerChannel(String acqName) {

    	// A null name throws NullPointerException here, because ConcurrentHashMap rejects null
    	// keys.
    	if (channels.containsKey(acqName)) {
    		return channels.get(acqName);
    	}
    	
        switch (acqName) {
            case "Fiserv":
            	FiservChannel channel = new FiservChannel();
            	channels.put(acqName, channel);
            	return channel;
            case "YSP":
            	YspChannel yspChannel = new YspChannel();
            	channels.put(acqName, yspChannel);
            	return yspChannel;
            case "Simulator":
            	BaseChannel baseChannel = new BaseChannel();
            	channels.put(acqName, baseChannel);
            	return baseChannel;
            // Unknown names are not cached and yield null.
            default:
                return null;
        }
    }
}
