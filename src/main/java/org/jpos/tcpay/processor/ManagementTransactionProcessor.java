/*
 * Runs a management request through four stages that share state in inherited fields. preprocess
 * refuses the request while the acquirer terminal is marked busy; otherwise it clears that
 * terminal's pending reversal and temp transaction. onboardRequest only checks that the bean
 * container and request are present. processTransaction translates the request into an acquirer
 * message and exchanges it over the acquirer channel, and postProcess translates the reply back.
 * Each stage signals failure by setting errorCode and returning false or null, and logs its
 * LogEvent in a finally block; postProcess reads the acqRequest and acqResponse left by
 * processTransaction, so the stages must run in that order.
 */
package org.jpos.tcpay.processor;

import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.constant.JposErrorCode;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.AcquirerTerminalState;
import org.jpos.tcpay.service.ReversalService;
import org.jpos.tcpay.service.TransactionAuxUtils;
import org.jpos.tcpay.service.TransactionLifeCycle;
import org.jpos.util.LogEvent;

public class ManagementTransactionProcessor extends TransactionProcessorImpl{

    public ManagementTransactionProcessor(TransactionAuxUtils transactionAuxUtils, TransactionLifeCycle lifecycleService, ReversalService reversalService, TxnType txnType) {
        super(transactionAuxUtils,lifecycleService,reversalService, txnType);
    }

    @Override
    public boolean preprocess(){
        LogEvent evt = new LogEvent("preprocess");
        try{
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            // A terminal with no stored state maps to false here, so it is treated as not busy and
            // the request proceeds.
            boolean isBusy = Optional
                    .ofNullable(transactionAuxUtils.getAcquirerTerminalState(acquirerTerminal))
                    .map(AcquirerTerminalState::isBusy)
                    .orElse(false);
            if (!isBusy) {
                // Pending reversals and temp transactions are cleared only once the terminal is
                // known not to be busy.
                reversalService.clearReversal(txnBeanContainer.getAcquirerTerminal());
                reversalService.clearTempTransaction(txnBeanContainer.getAcquirerTerminal());
                return true;
            }else {
                evt.addMessage("Terminal is busy/OnGoing Settlement - Bank TID: " + bankTid + ", Bank MID: " + bankMid + ", Acq Id: " + acquirerTerminal.getAcquirer().getName());
                errorCode = JposErrorCode.TERMINAL_BUSY;
                return false;
            }
        }catch(Exception e){
            // Any exception, including one from the clear calls above, becomes
            // MIDDLEWARE_SYSTEM_ERROR with a false return; the finally block still logs the
            // messages collected so far.
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
            return false;
        }finally{
            appLogger.log(evt);
        }
    }

    @Override
    public boolean onboardRequest(){
        LogEvent evt = new LogEvent("onboardRequest");
        try{
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return false;
            }
            evt.addMessage("Request onboarded successfully.  ");
            return true;
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            // Unlike preprocess, an exception at this stage is reported as DATABASE_ERROR.
            errorCode = JposErrorCode.DATABASE_ERROR;
            return false;
        }finally{
            appLogger.log(evt);
        }
    }

    @Override
    public ISOMsg processTransaction() {
        LogEvent evt = new LogEvent("processTransaction");
        try{
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            // The translator builds the acquirer-side message from the request, the ISO terminal
            // and the metadata; a null result is reported as INVALID_POS_ACQUIRER and sets
            // skipCleanup.
            acqRequest = translator.toMessage(jposRequest, isoAcquirerTerminal,metaData);
            if (Objects.isNull(acqRequest) ) {
                evt.addMessage("No Request Generated For Jpos");
                errorCode = JposErrorCode.INVALID_POS_ACQUIRER;
                skipCleanup = true;
                return null;
            }
            try {
                // Only the transceive round trip is timed; for example, a start of 1000 ms and an
                // end of 1350 ms logs "350ms".
                long bankRequestStart = System.currentTimeMillis();
                acqResponse = acquirerChannel.transceive(acqRequest, acquirerConnection);
                long bankRequestDuration = System.currentTimeMillis() - bankRequestStart;
                if (Objects.nonNull(acqResponse) ) {
                    evt.addMessage("Bank response received in " + bankRequestDuration + 
                                            "ms for terminal: " + acquirerTerminal.getTerminalId());
                }
            } catch (SocketTimeoutException communicationException) {
                // A socket timeout ends the method here with ACQUIRER_TIMED_OUT and sets
                // skipCleanup, so the null-response branch below is not reached.
                appLogger.log("Socket Timedout  with acquirer: " + communicationException.getMessage());
                errorCode = JposErrorCode.ACQUIRER_TIMED_OUT;
                skipCleanup = true; // Skip cleanup on acquirer timeout
                return null;
            }
            catch (Exception e) {
                // Other transport errors are only logged; acqResponse stays null, so control falls
                // through to the null-response branch below.
                appLogger.log("Communication error with acquirer: " + e.getMessage());
                acqResponse = null; // Handle potential communication errors gracefully
            }
            if (Objects.isNull(acqResponse) ) {
                evt.addMessage("No Response From Acquirer " + acquirer.getName());
                // An errorCode set earlier is kept, and ACQUIRER_TIMED_OUT is used only when none
                // is set; skipCleanup is set as in the timeout case.
                errorCode = Optional.ofNullable(errorCode).orElse(JposErrorCode.ACQUIRER_TIMED_OUT);
                skipCleanup = true; // Skip cleanup for null response
                return null;
            }
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
            return null;
        }finally{            
            appLogger.log(evt);
        }
        // Reached only when a response arrived; the same message stays in acqResponse for
        // postProcess.
        return acqResponse;
    }

    @Override
    public ISOMsg postProcess() {
        LogEvent evt = new LogEvent("postProcess");
        try{
            if(Objects.isNull(txnBeanContainer)) {
                evt.addMessage("TxnBeanContainer is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            if(Objects.isNull(jposRequest)) {
                evt.addMessage("JposRequest is Null: ");
                errorCode = JposErrorCode.MIDDLEWARE_SYSTEM_ERROR;
                return null;
            }
            // The translator gets the acquirer response together with the original request and the
            // acquirer request, so the reply can be built from all three; a failure here is
            // reported as SYSTEM_MALFUNCTION.
            return translator.fromMessage(acqResponse, jposRequest, acqRequest,metaData);
        }catch(Exception e){
            evt.addMessage("Exception during request validation: "+e.getMessage());
            evt.addMessage(e);
            errorCode = JposErrorCode.SYSTEM_MALFUNCTION;
            return null;
        }finally{            
            appLogger.log(evt);
        }
    }
    
}
