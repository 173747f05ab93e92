/*
 * A JPA entity that holds the batch counter for exactly one acquirer terminal. Lifecycle callbacks
 * stamp creation and update times and give a date for the last reset. New rows start at batch 1
 * with an upper limit of 999999, so both values fit the six-digit column.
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Entity
@Table(name = "acquirer_terminal_batch")
@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class AcquirerTerminalBatch {
    /**
     * The database assigns the key on insert, so it stays null until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "current_batch", nullable = false, precision = 6, scale = 0)
    private Integer currentBatch = 1;

    @Column(name = "max_batch", nullable = false)
    private Integer maxBatch = 999999;

    @Column(name = "last_reset_date", nullable = false)
    private LocalDate lastResetDate;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * The unique join column allows at most one batch row per terminal.
     */
    @OneToOne
    @JoinColumn(name = "acquirer_terminal_id", nullable = false, unique = true)
    private AcquirerTerminal acquirerTerminal;

    /**
     * This runs before the first insert and fills the non-nullable columns. A lastResetDate the
     * caller has already set is kept. If none is set, it becomes today.
     */
    @PrePersist
    protected void onCreate() {
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
        if (lastResetDate == null) {
            lastResetDate = LocalDate.now();
        }
    }

    /**
     * Only updatedAt changes on updates, so createdAt keeps its first-insert time.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
