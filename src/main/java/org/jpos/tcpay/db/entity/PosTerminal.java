/*
 * Maps a row of pos_terminal with its terminal id, serial number, owning merchant and the acquirer
 * terminals linked to it. The acquirer terminals sit behind a join table and are fetched eagerly,
 * so loading one terminal also loads its whole list. That list starts empty rather than null.
 * toString prints only identifiers for the merchant and the acquirer terminals, not the full
 * objects.
 */
package org.jpos.tcpay.db.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pos_terminal")
public class PosTerminal {
    /**
     * The generated key is a primitive long, so a new instance reads 0 rather than null until the
     * provider assigns a value.
     */
    @Id @GeneratedValue
    long id;

    @Column(name = "terminalid")
    String terminalid;

    @Column(name = "serial_number")
    String serialNumber;

    /**
     * Links through pos_merchant_id. toString reads only the merchant's id from this object and
     * prints "null" when no merchant is set.
     */
    @OneToOne
    @JoinColumn(name = "pos_merchant_id")
    PosMerchant posMerchant;

    /**
     * With EAGER fetch, every linked acquirer terminal is loaded along with this terminal through
     * pos_terminal_acquirer_terminal. pos_terminal_id refers back to this row and
     * acquirer_terminal_id to each linked row. The empty initial list lets a new instance be added
     * to without a null check.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pos_terminal_acquirer_terminal", joinColumns = {
            @JoinColumn(name = "pos_terminal_id") }, inverseJoinColumns = {
                    @JoinColumn(name = "acquirer_terminal_id") })
    List<AcquirerTerminal> acquirerTerminals = new ArrayList<>();

    /**
     * Builds a multi-line summary in which the merchant id runs straight into "acquirerTerminals:"
     * with no newline, and the list appears as terminal ids. For example, merchant M1 with
     * acquirer terminals T1 and T2 gives "posMerchant:M1acquirerTerminals:[T1, T2]".
     */
    public String toString() {
        return "terminalid:" + terminalid + "\n" + "serialNumber:" + serialNumber + "\n"
                + "posMerchant:" + (Objects.isNull(this.posMerchant) ? "null" : posMerchant.getMerchantid()) + "acquirerTerminals:"
                + (Objects.isNull(this.acquirerTerminals)? "null" : this.acquirerTerminals.stream().map(AcquirerTerminal::getTerminalId).collect(Collectors.toList()).toString());
    }

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public PosTerminal() {
    
    }

    @java.lang.SuppressWarnings("all")
    public long getId() {
        return id;
    }

    @java.lang.SuppressWarnings("all")
    public String getTerminalid() {
        return terminalid;
    }

    @java.lang.SuppressWarnings("all")
    public String getSerialNumber() {
        return serialNumber;
    }

    @java.lang.SuppressWarnings("all")
    public PosMerchant getPosMerchant() {
        return posMerchant;
    }

    @java.lang.SuppressWarnings("all")
    public List<AcquirerTerminal> getAcquirerTerminals() {
        return acquirerTerminals;
    }

    @java.lang.SuppressWarnings("all")
    public PosTerminal setId(final long id) {
        this.id = id;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public PosTerminal setTerminalid(final String terminalid) {
        this.terminalid = terminalid;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public PosTerminal setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public PosTerminal setPosMerchant(final PosMerchant posMerchant) {
        this.posMerchant = posMerchant;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public PosTerminal setAcquirerTerminals(final List<AcquirerTerminal> acquirerTerminals) {
        // Stores the caller's list reference itself, so later changes to that list appear here. A
        // null argument replaces the empty default, and toString checks for that case.
        this.acquirerTerminals = acquirerTerminals;
        return this;
    }

    @Override
    @java.lang.SuppressWarnings("all")
    public boolean equals(final java.lang.Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PosTerminal)) {
            return false;
        }
        final PosTerminal other = (PosTerminal) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // id is a primitive long, so it is compared with != rather than the null-aware check used
        // for the other fields.
        if (this.getId() != other.getId()) {
            return false;
        }
        final java.lang.Object this$terminalid = this.getTerminalid();
        final java.lang.Object other$terminalid = other.getTerminalid();
        if (this$terminalid == null ? other$terminalid != null : !this$terminalid.equals(other$terminalid))
            return false;
        final java.lang.Object this$serialNumber = this.getSerialNumber();
        final java.lang.Object other$serialNumber = other.getSerialNumber();
        if (this$serialNumber == null ? other$serialNumber != null : !this$serialNumber.equals(other$serialNumber))
            return false;
        final java.lang.Object this$posMerchant = this.getPosMerchant();
        final java.lang.Object other$posMerchant = other.getPosMerchant();
        if (this$posMerchant == null ? other$posMerchant != null : !this$posMerchant.equals(other$posMerchant))
            return false;
        final java.lang.Object this$acquirerTerminals = this.getAcquirerTerminals();
        final java.lang.Object other$acquirerTerminals = other.getAcquirerTerminals();
        // The two lists are compared through the list object's own equals method.
        if (this$acquirerTerminals == null ? other$acquirerTerminals != null : !this$acquirerTerminals.equals(other$acquirerTerminals))
            return false;
        return true;
    }

    @java.lang.SuppressWarnings("all")
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof PosTerminal;
    }

    @Override
    @java.lang.SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $id = this.getId();
        // Folds the long into an int by XORing its high and low halves. For example, id 5 gives 5,
        // so the first step is 1*59+5 = 64.
        result = result * PRIME + (int) ($id >>> 32 ^ $id);
        final java.lang.Object $terminalid = this.getTerminalid();
        result = result * PRIME + ($terminalid == null ? 43 : $terminalid.hashCode());
        final java.lang.Object $serialNumber = this.getSerialNumber();
        result = result * PRIME + ($serialNumber == null ? 43 : $serialNumber.hashCode());
        final java.lang.Object $posMerchant = this.getPosMerchant();
        result = result * PRIME + ($posMerchant == null ? 43 : $posMerchant.hashCode());
        final java.lang.Object $acquirerTerminals = this.getAcquirerTerminals();
        result = result * PRIME + ($acquirerTerminals == null ? 43 : $acquirerTerminals.hashCode());
        return result;
    }
}
