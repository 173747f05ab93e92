package org.jpos.tcpay.service;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.entity.PosTerminal;

// Transaction lifecycle management interface
public interface TransactionLifeCycle {

    /**
     * Start transaction processing
     */
    PosTempTransaction startTransaction(ISOMsg isoMsg, PosTerminal posTerminal, AcquirerTerminal acquirerTerminal);


    /**
     * Complete transaction
     */
    boolean completeTransaction(PosTempTransaction tempTransaction, ISOMsg isoMsg);


    /**
     * Clean up transaction
     */
    void cleanupTransaction(PosTempTransaction tempTransaction, String reason);


    /**
     * Handle response timeout
     */
    void handleResponseTimeout(PosTempTransaction tempTransaction);


    /**
     * Handle connection loss during transaction
     */
    void handleConnectionLoss(PosTempTransaction tempTransaction);


    /**
     * Handle database error
     */
    void handleDatabaseError(PosTempTransaction tempTransaction, Exception dbError);



}
