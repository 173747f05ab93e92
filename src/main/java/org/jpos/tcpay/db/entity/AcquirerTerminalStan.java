/*
 * Persists one counter row per acquirer terminal. Each row holds the current value, an upper
 * bound, the date of the last reset and two audit timestamps. The JPA lifecycle callbacks fill the
 * timestamps: onCreate runs before the first insert and onUpdate before each write of a change, so
 * callers only set the counter fields and the terminal. The join column is unique and non-null, so
 * the table holds at most one such row per terminal. Setters return this so a row can be built in
 * one chain, and equals and hashCode compare every persisted field, including the linked terminal.
 */
package org.jpos.tcpay.db.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "acquirer_terminal_stan")
public class AcquirerTerminalStan {
    /**
     * The database identity column assigns this key on insert, so it is null on a new instance
     * until it is persisted. Because equals and hashCode include it, the same object compares and
     * hashes differently before and after it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    /**
     * A new row starts at 1. The column is declared with precision 6 and scale 0, which is six
     * whole digits, the same width as the default bound in maxStan.
     */
    @Column(name = "current_stan", nullable = false, precision = 6, scale = 0)
    private Integer currentStan = 1;
    
    /**
     * Defaults to 999999, the largest six-digit value. Nothing in this class compares currentStan
     * against it; the bound is only stored.
     */
    @Column(name = "max_stan", nullable = false)
    private Integer maxStan = 999999;
    
    /**
     * The column is not null. onCreate fills in today's date only when the caller left this null,
     * so a date set before persisting is kept.
     */
    @Column(name = "last_reset_date", nullable = false)
    private LocalDate lastResetDate;
    
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;
    
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;
    
    /**
     * The unique, non-null join column ties each row to exactly one terminal and stops a second
     * row from pointing at the same terminal.
     */
    @OneToOne
    @JoinColumn(name = "acquirer_terminal_id", nullable = false, unique = true)
    private AcquirerTerminal acquirerTerminal;
    
    @Override
    public String toString() {
        // acquirerTerminal is appended through its own toString, so this output also depends on
        // that class.
        return "AcquirerTerminalStan(" +
                "id=" + id +
                ", currentStan=" + currentStan +
                ", maxStan=" + maxStan +
                ", lastResetDate=" + lastResetDate +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", acquirerTerminal=" + acquirerTerminal + ")";
    }
    
    /**
     * Runs before the entity is first inserted, so the not-null createdAt and updatedAt columns
     * get values even if the caller never sets them. Values set earlier through setCreatedAt or
     * setUpdatedAt are overwritten here.
     */
    @PrePersist
    protected void onCreate() {
        // now() is called twice, so createdAt and updatedAt on a new row can differ by a tiny
        // amount.
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
        if (lastResetDate == null) {
            lastResetDate = LocalDate.now();
        }
    }
    
    /**
     * Runs before a change to an already persisted row is written. Only updatedAt moves; createdAt
     * keeps its insert time.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    @java.lang.SuppressWarnings("all")
    public Long getId() {
        return id;
    }

    @java.lang.SuppressWarnings("all")
    public Integer getCurrentStan() {
        return currentStan;
    }

    @java.lang.SuppressWarnings("all")
    public Integer getMaxStan() {
        return maxStan;
    }

    @java.lang.SuppressWarnings("all")
    public LocalDate getLastResetDate() {
        return lastResetDate;
    }

    @java.lang.SuppressWarnings("all")
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @java.lang.SuppressWarnings("all")
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminal getAcquirerTerminal() {
        return acquirerTerminal;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setId(final Long id) {
        this.id = id;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setCurrentStan(final Integer currentStan) {
        this.currentStan = currentStan;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setMaxStan(final Integer maxStan) {
        this.maxStan = maxStan;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setLastResetDate(final LocalDate lastResetDate) {
        this.lastResetDate = lastResetDate;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setUpdatedAt(final LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    @java.lang.SuppressWarnings("all")
    public AcquirerTerminalStan setAcquirerTerminal(final AcquirerTerminal acquirerTerminal) {
        this.acquirerTerminal = acquirerTerminal;
        return this;
    }

    /**
     * Compares all seven fields by value, where a null field matches only null. The canEqual call
     * lets a subclass that overrides canEqual refuse equality, which keeps the comparison
     * symmetric.
     */
    @Override
    @java.lang.SuppressWarnings("all")
    public boolean equals(final java.lang.Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AcquirerTerminalStan)) {
            return false;
        }
        final AcquirerTerminalStan other = (AcquirerTerminalStan) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final java.lang.Object this$id = this.getId();
        final java.lang.Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id))
            return false;
        final java.lang.Object this$currentStan = this.getCurrentStan();
        final java.lang.Object other$currentStan = other.getCurrentStan();
        if (this$currentStan == null ? other$currentStan != null : !this$currentStan.equals(other$currentStan))
            return false;
        final java.lang.Object this$maxStan = this.getMaxStan();
        final java.lang.Object other$maxStan = other.getMaxStan();
        if (this$maxStan == null ? other$maxStan != null : !this$maxStan.equals(other$maxStan))
            return false;
        final java.lang.Object this$lastResetDate = this.getLastResetDate();
        final java.lang.Object other$lastResetDate = other.getLastResetDate();
        if (this$lastResetDate == null ? other$lastResetDate != null : !this$lastResetDate.equals(other$lastResetDate))
            return false;
        final java.lang.Object this$createdAt = this.getCreatedAt();
        final java.lang.Object other$createdAt = other.getCreatedAt();
        if (this$createdAt == null ? other$createdAt != null : !this$createdAt.equals(other$createdAt))
            return false;
        final java.lang.Object this$updatedAt = this.getUpdatedAt();
        final java.lang.Object other$updatedAt = other.getUpdatedAt();
        if (this$updatedAt == null ? other$updatedAt != null : !this$updatedAt.equals(other$updatedAt))
            return false;
        final java.lang.Object this$acquirerTerminal = this.getAcquirerTerminal();
        final java.lang.Object other$acquirerTerminal = other.getAcquirerTerminal();
        if (this$acquirerTerminal == null ? other$acquirerTerminal != null : !this$acquirerTerminal.equals(other$acquirerTerminal))
            return false;
        return true;
    }

    @java.lang.SuppressWarnings("all")
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof AcquirerTerminalStan;
    }

    @Override
    @java.lang.SuppressWarnings("all")
    public int hashCode() {
        // Folds each field in declaration order as result * 59 plus that field's hash, using 43
        // for null. For example, with id and currentStan both null, the first step gives 1*59+43 =
        // 102 and the second gives 102*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final java.lang.Object $currentStan = this.getCurrentStan();
        result = result * PRIME + ($currentStan == null ? 43 : $currentStan.hashCode());
        final java.lang.Object $maxStan = this.getMaxStan();
        result = result * PRIME + ($maxStan == null ? 43 : $maxStan.hashCode());
        final java.lang.Object $lastResetDate = this.getLastResetDate();
        result = result * PRIME + ($lastResetDate == null ? 43 : $lastResetDate.hashCode());
        final java.lang.Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        final java.lang.Object $updatedAt = this.getUpdatedAt();
        result = result * PRIME + ($updatedAt == null ? 43 : $updatedAt.hashCode());
        final java.lang.Object $acquirerTerminal = this.getAcquirerTerminal();
        result = result * PRIME + ($acquirerTerminal == null ? 43 : $acquirerTerminal.hashCode());
        return result;
    }
}
