/*
 * JPA entity for pos_terminal_data rows, each holding a POS terminal id with the STAN, batch
 * number, transaction date and time, and a transaction id. The database assigns id on insert, and
 * onCreate stamps createdAt just before persist, so callers never set either field.
 */
package org.jpos.tcpay.db.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The last STAN, batch, date and time a POS terminal sent.
 */
@Entity
@Table(name = "pos_terminal_data")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PosTerminalData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "pos_terminal_id")
    private String posTerminalId;

    @Column(name = "stan")
    private String stan;

    @Column(name = "batch_number")
    private String batchNumber;

    @Column(name = "transaction_date")
    private String transactionDate;

    @Column(name = "transaction_time")
    private String transactionTime;

    @Column(name = "transaction_id")
    private Long transactionId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        createdAt = LocalDateTime.now();
    }
}
