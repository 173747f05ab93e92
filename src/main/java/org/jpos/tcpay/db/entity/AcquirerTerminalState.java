/*
 * Records whether one acquirer terminal is currently busy, as a single flag row joined one-to-one
 * to that terminal. isBusy reads the nullable wrapper as a plain boolean, while getBusy returns
 * the raw value, which may be null. equals and hashCode compare the id, the busy flag and the
 * linked terminal.
 */
package org.jpos.tcpay.db.entity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "acquirer_terminal_state")
public class AcquirerTerminalState {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    /**
     * This join column declares neither nullable nor unique, so the mapping alone does not limit
     * how many state rows point at one terminal.
     */
    @OneToOne
    @JoinColumn(name = "acquirer_terminal_id")
    AcquirerTerminal acquirerTerminal;
    
    /**
     * The column is not null, but the field starts as null and nothing in this class gives it a
     * default, so setBusy should be called before persisting.
     */
    @Column(name = "is_busy", nullable = false)
    private Boolean busy;

    /**
     * Treats an unset flag as not busy: a null busy value yields false, so callers get a primitive
     * without a null check.
     */
    public boolean isBusy() {
        return Optional.ofNullable(busy).orElse(false);
    }
    
    @Override
    public String toString() {
        return "AcquirerTerminalState(" +
                "id=" + id +
                ", acquirerTerminal=" + acquirerTerminal +
                ", busy=" + busy +
                ")";
    }

    @java.lang.SuppressWarnings("all")
    public Long getId() {
        return id;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminal getAcquirerTerminal() {
        return acquirerTerminal;
    }

    @java.lang.SuppressWarnings("all")
    public Boolean getBusy() {
        return busy;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalState setId(final Long id) {
        this.id = id;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalState setAcquirerTerminal(final AcquirerTerminal acquirerTerminal) {
        this.acquirerTerminal = acquirerTerminal;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalState setBusy(final Boolean busy) {
        this.busy = busy;
        return this;
    }

    /**
     * Checks the id first, then busy, then the terminal. A null field matches only null, and
     * canEqual keeps the relation symmetric for subclasses.
     */
    @Override
    @java.lang.SuppressWarnings("all")
    public boolean equals(final java.lang.Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AcquirerTerminalState)) {
            return false;
        }
        final AcquirerTerminalState other = (AcquirerTerminalState) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final java.lang.Object this$id = this.getId();
        final java.lang.Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id))
            return false;
        final java.lang.Object this$busy = this.getBusy();
        final java.lang.Object other$busy = other.getBusy();
        if (this$busy == null ? other$busy != null : !this$busy.equals(other$busy))
            return false;
        final java.lang.Object this$acquirerTerminal = this.getAcquirerTerminal();
        final java.lang.Object other$acquirerTerminal = other.getAcquirerTerminal();
        if (this$acquirerTerminal == null ? other$acquirerTerminal != null : !this$acquirerTerminal.equals(other$acquirerTerminal))
            return false;
        return true;
    }

    @java.lang.SuppressWarnings("all")
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof AcquirerTerminalState;
    }

    @Override
    @java.lang.SuppressWarnings("all")
    public int hashCode() {
        // Uses multiplier 59 and 43 for null, in the order id, busy, terminal. For example, id 1,
        // busy true (Boolean hash 1231) and no terminal give 1*59+1 = 60, then 60*59+1231 = 4771,
        // then 4771*59+43 = 281532.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final java.lang.Object $busy = this.getBusy();
        result = result * PRIME + ($busy == null ? 43 : $busy.hashCode());
        final java.lang.Object $acquirerTerminal = this.getAcquirerTerminal();
        result = result * PRIME + ($acquirerTerminal == null ? 43 : $acquirerTerminal.hashCode());
        return result;
    }
}
