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
	private static Map<String, AcquirerChannel> mappers = new ConcurrentHashMap<String, AcquirerChannel>();
	
    /**
     * Gets the appropriate channel for an acquirer
     * 
     * @param acqName Acquirer name
     * @return Acquirer channel handler
     */
    public static synchronized AcquirerChannel getAcquirerChannel(String acqName) {

    	// A null name throws NullPointerException here, because ConcurrentHashMap rejects null
    	// keys.
    	if (mappers.containsKey(acqName)) {
    		return mappers.get(acqName);
    	}
    	
        switch (acqName) {
            case "Fiserv":
            	FiservChannel channel = new FiservChannel();
            	mappers.put(acqName, channel);
            	return channel;
            case "YSP":
            	YspChannel ypChannel = new YspChannel();
            	mappers.put(acqName, ypChannel);
            	return ypChannel;
            case "Simulator":
            	BaseChannel baseChannel = new BaseChannel();
            	mappers.put(acqName, baseChannel);
            	return baseChannel;
            // Unknown names are not cached and yield null.
            default:
                return null;
        }
    }
}
