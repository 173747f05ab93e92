/*
 * Bundles everything one transaction needs about where it is going (type, POS terminal, acquirer
 * terminal, acquirer, connection, translator, channel, ISO terminal identifiers and a free-form
 * metadata map) into one mutable object that can be passed around. The explicit constructor fills
 * every field at once, and the getters and setters then read or replace single entries.
 */
package org.jpos.tcpay.model;

import java.util.Map;

import lombok.Data;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.connection.AcquirerChannel;
import org.jpos.tcpay.constant.TxnType;
import org.jpos.tcpay.db.entity.Acquirer;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.PosTerminal;

@Data
public class TxnBeanContainer {

    private TxnType txnType;
    private PosTerminal posTerminal;
    private AcquirerTerminal acquirerTerminal;
    private Acquirer acquirer;
    private AcquirerConnection acquirerConnection;
    private JposAcquirerTranslator translator;
    private AcquirerChannel acquirerChannel;
    private IsoAcquirerTerminal isoAcquirerTerminal;
    /**
     * The constructor keeps the caller's map reference rather than a copy, so entries added by
     * either side are visible to both.
     */
    private Map<String, Object> metaData;

    /**
     * Every argument is stored as given, with no null checks, so any of these may be null until a
     * setter replaces it.
     */
    public TxnBeanContainer(TxnType txnType, PosTerminal posTerminal, AcquirerTerminal acquirerTerminal, Acquirer acquirer, AcquirerConnection acquirerConnection, JposAcquirerTranslator translator, AcquirerChannel acquirerChannel, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metaData) {
        this.txnType = txnType;
        this.posTerminal = posTerminal;
        this.acquirerTerminal = acquirerTerminal;
        this.acquirer = acquirer;
        this.acquirerConnection = acquirerConnection;
        this.translator = translator;
        this.acquirerChannel = acquirerChannel;
        this.isoAcquirerTerminal = isoAcquirerTerminal;
        this.metaData = metaData;
    }

    /**
     * The getters return the stored references, so changes to a returned entity or map are changes
     * to this container's state.
     */
    public TxnType getTxnType() {
        return txnType;
    }

    public PosTerminal getPosTerminal() {
        return posTerminal;
    }

    public AcquirerTerminal getAcquirerTerminal() {
        return acquirerTerminal;
    }

    public Acquirer getAcquirer() {
        return acquirer;
    }

    public AcquirerConnection getAcquirerConnection() {
        return acquirerConnection;
    }

    public JposAcquirerTranslator getTranslator() {
        return translator;
    }

    public AcquirerChannel getAcquirerChannel() {
        return acquirerChannel;
    }

    public IsoAcquirerTerminal getIsoAcquirerTerminal() {
        return isoAcquirerTerminal;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    /**
     * Setters replace one field at a time; since the generated equals and hashCode cover every
     * field, changing a field after the container is placed in a hash-based collection changes its
     * hash.
     */
    public void setTxnType(TxnType txnType) {
        this.txnType = txnType;
    }

    public void setPosTerminal(PosTerminal posTerminal) {
        this.posTerminal = posTerminal;
    }

    public void setAcquirerTerminal(AcquirerTerminal acquirerTerminal) {
        this.acquirerTerminal = acquirerTerminal;
    }

    public void setAcquirer(Acquirer acquirer) {
        this.acquirer = acquirer;
    }

    public void setAcquirerConnection(AcquirerConnection acquirerConnection) {
        this.acquirerConnection = acquirerConnection;
    }

    public void setTranslator(JposAcquirerTranslator translator) {
        this.translator = translator;
    }

    public void setAcquirerChannel(AcquirerChannel acquirerChannel) {
        this.acquirerChannel = acquirerChannel;
    }

    public void setIsoAcquirerTerminal(IsoAcquirerTerminal isoAcquirerTerminal) {
        this.isoAcquirerTerminal = isoAcquirerTerminal;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }
}
