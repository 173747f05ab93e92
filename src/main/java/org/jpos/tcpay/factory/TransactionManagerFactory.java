/*
 * Chooses the TransactionManager for an incoming ISO message from the transaction type read off
 * the request. Reversal types get the POS reversal manager and every other type gets the general
 * manager; both receive the same aux utils and reversal service plus a lifecycle service built
 * from them.
 */
package org.jpos.tcpay.factory;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.PosReversalTransactionManagerImpl;
import org.jpos.tcpay.TransactionManager;
import org.jpos.tcpay.TransactionManagerImpl;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifecycleService;

public class TransactionManagerFactory {
    public static TransactionManager createTransactionManager(ISOMsg request, TransactionAuxUtils transactionAuxUtils, ReversalService reversalService){
        // A fresh lifecycle service is built on each call, so managers never share one.
        TransactionLifecycleService lifeCycle = new TransactionLifecycleService(transactionAuxUtils, reversalService);
        TxnType txnType = PaymentUtil.getTransactionType(request);

        // Any type outside REVERSAL_TXN_TYPES falls through to TransactionManagerImpl.
        if(PaymentUtil.REVERSAL_TXN_TYPES.contains(txnType))
            return new PosReversalTransactionManagerImpl( transactionAuxUtils, lifeCycle, reversalService );
         return new TransactionManagerImpl( transactionAuxUtils, lifeCycle, reversalService);

    }
}
