/*
 * Chooses the TransactionProcessor for an incoming ISO message by checking its transaction type
 * against the reversal, void and management sets in turn, falling back to the general processor.
 * Each processor gets the shared aux utils and reversal service, a lifecycle service newly built
 * from them, and the resolved type, unlike the manager factory, which does not pass the type on.
 */
package org.jpos.tcpay.factory;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.TransactionProcessor;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.processor.ManagementTransactionProcessor;
import org.jpos.tcpay.processor.PosReversalTransactionProcessorImpl;
import org.jpos.tcpay.processor.TransactionProcessorImpl;
import org.jpos.tcpay.processor.VoidTransactionProcessor;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifecycleService;

public class TransactionProcessorFactory {
    public static TransactionProcessor createTransactionProcessor(ISOMsg request, TransactionAuxUtils transactionAuxUtils, ReversalService reversalService){
        // Built per call, so each processor owns its own lifecycle service.
        TransactionLifecycleService lifeCycle = new TransactionLifecycleService(transactionAuxUtils, reversalService);
        TxnType txnType = PaymentUtil.getTransactionType(request);
        
        // The checks run in a fixed order, so a type listed in more than one set gets the
        // processor of the first set that contains it: reversal before void before management.
        if(PaymentUtil.REVERSAL_TXN_TYPES.contains(txnType))
            return new PosReversalTransactionProcessorImpl( transactionAuxUtils, lifeCycle, reversalService, txnType );
        if(PaymentUtil.VOID_TXN_TYPES.contains(txnType)) {
            return new VoidTransactionProcessor(transactionAuxUtils, lifeCycle, reversalService, txnType);
        }
        if(PaymentUtil.MANAGEMENT_TXN_TYPES.contains(txnType))
            return new ManagementTransactionProcessor(transactionAuxUtils, lifeCycle, reversalService, txnType);
        // Types matched by none of the three sets land on the default processor.
        return new TransactionProcessorImpl( transactionAuxUtils, lifeCycle, reversalService, txnType);

    }
}
