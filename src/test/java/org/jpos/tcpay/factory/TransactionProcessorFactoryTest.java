package org.jpos.tcpay.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.processor.ManagementTransactionProcessor;
import org.jpos.tcpay.processor.PosReversalTransactionProcessorImpl;
import org.jpos.tcpay.processor.TransactionProcessorImpl;
import org.jpos.tcpay.processor.VoidTransactionProcessor;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.junit.jupiter.api.Test;

class TransactionProcessorFactoryTest {

    private Class<?> processorFor(String mti, String processingCode) throws Exception {
        ISOMsg m = new ISOMsg();
        m.setMTI(mti);
        m.set(3, processingCode);
        TransactionAuxUtils aux = new TransactionAuxUtils();
        return TransactionProcessorFactory.createTransactionProcessor(m, aux, new ReversalService(aux)).getClass();
    }

    @Test
    void picksTheProcessorFromMtiAndProcessingCode() throws Exception {
        assertEquals(TransactionProcessorImpl.class, processorFor("0200", "000000"));
        assertEquals(VoidTransactionProcessor.class, processorFor("0200", "020000"));
        assertEquals(PosReversalTransactionProcessorImpl.class, processorFor("0400", "000000"));
        assertEquals(ManagementTransactionProcessor.class, processorFor("0800", null));
    }
}
