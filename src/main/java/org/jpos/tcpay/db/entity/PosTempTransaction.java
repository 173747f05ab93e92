/*
 * JPA entity for one row of the pos_temp_transaction table, holding a card transaction's s-side
 * and b-side terminal, merchant, STAN, invoice and batch identifiers side by side with amounts,
 * ISO 8583-style codes, encrypted and masked card data, and a lifecycle status. Lombok generates
 * the accessors, and the persistence provider calls the two callback methods to stamp creation and
 * update times. Status starts as ACTIVE and is restored to ACTIVE at insert if it was nulled.
 */
package org.jpos.tcpay.db.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The composite index helps queries filtering on b_tid, or on b_tid and b_mid together; a filter
 * on b_mid alone generally cannot use it.
 */
@Entity
@Table(name = "pos_temp_transaction", indexes = { 
    @Index(name = "idx_temp_transaction_btid_bmid", columnList = "b_tid,b_mid"),
    @Index(name = "idx_temp_transaction_stid", columnList = "s_tid")
})
@Data
@Accessors(chain = true)
public class PosTempTransaction {

    // Filled in by the database identity column on insert, so it stays null until the entity is
    // persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "s_txn_type", length = 25)
    private String txnType;

    @Column(name = "s_tid", length = 8)
    private String sTid;

    @Column(name = "s_mid", length = 15)
    private String sMid;

    @Column(name = "s_tid_stan", length = 6)
    private String sTidStan;

    @Column(name = "s_tid_invoiceno", length = 6)
    private String sTidInvoiceNo;

    @Column(name = "s_tid_batchno", length = 6)
    private String sTidBatchNo;

    @Column(name = "b_tid", length = 8)
    private String bTid;

    @Column(name = "b_mid", length = 15)
    private String bMid;

    @Column(name = "acquirer_id")
    private Long acquirerId;

    @Column(name = "b_tid_stan", length = 6)
    private String bTidStan;

    @Column(name = "b_tid_invoiceno", length = 6)
    private String bTidInvoiceNo;

    @Column(name = "b_tid_batchno", length = 6)
    private String bTidBatchNo;

    @Column(name = "b_tid_date", length = 8)
    private String bTidDate;

    @Column(name = "b_tid_time", length = 6)
    private String bTidTime;

    @Column(name = "entry_mode", length = 3)
    private String entryMode;

    @Column(name = "condition_code", length = 2)
    private String conditionCode;

    @Column(name = "currency_code", length = 3)
    private String currencyCode;

    @Column(name = "mti", length = 4)
    private String mti;

    @Column(name = "proc_code", length = 6)
    private String procCode;

    // Precision 12 with scale 2 allows ten integer digits, so the largest storable amount is
    // 9999999999.99; the three amount columns below share this limit.
    @Column(name = "total_amount", precision = 12, scale = 2)
    private BigDecimal totalAmount;

    @Column(name = "auth_amount", precision = 12, scale = 2)
    private BigDecimal authAmount;

    @Column(name = "cash_amount", precision = 12, scale = 2)
    private BigDecimal cashAmount;

    @Column(name = "tip_amount", precision = 12, scale = 2)
    private BigDecimal tipAmount;

    @Column(name = "approval_code", length = 6)
    private String approvalCode;

    @Column(name = "reference_no", length = 12)
    private String referenceNo;

    @Column(name = "response_code", length = 2)
    private String responseCode;

    @Column(name = "response_message", length = 100)
    private String responseMessage;

    @Column(name = "mcc_code", length = 4)
    private String mccCode;

    @Column(name = "encrypted_track2", length = 256)
    private String encryptedTrack2;
    
    @Column(name = "encrypted_expiry", length = 16)
    private String encryptedExpiry;
    
    @Column(name = "encrypted_pan", length = 256)
    private String encryptedPan;

    // Nineteen characters fits the longest card number length, with masking characters in place of
    // hidden digits.
    @Column(name = "masked_card_no", length = 19)
    private String maskedCardNo;

    @Column(name = "pan_seq", length = 3)
    private String panSeq;

    @Column(name = "emv_data", columnDefinition = "TEXT")
    private String emvData;

    @Column(name = "acquirer_reference_no", length = 23)
    private String acquirerReferenceNo;

    @Column(name = "scheme_reference_no", length = 23)
    private String schemeReferenceNo;

    @Column(name = "created_dateTime")
    private LocalDateTime createdDateTime;

    @Column(name = "updated_dateTime")
    private LocalDateTime updatedDateTime;

    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    @Column(name = "order_number", length = 50)
    private String orderNumber;

    // Stored by constant name, so renaming a constant breaks rows already saved, while reordering
    // constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 30, nullable = false)
    private TempTransactionStatus status = TempTransactionStatus.ACTIVE;

    // Only the set of values is defined here; no transition order between them is enforced in this
    // class.
    public enum TempTransactionStatus {
        ACTIVE,
        RESPONSE_TIMEOUT,
        CONNECTION_LOST,
        REVERSAL_PENDING,
        REVERSAL_SENT,
        REVERSAL_COMPLETED,
        REVERSAL_FAILED,
        REVERSAL_ERROR,
        PENDING_MANUAL_REVIEW
    }

    @PrePersist
    protected void onCreate() {
        // Two separate now() calls, so the created and updated stamps can differ by a tiny amount
        // on insert.
        createdDateTime = LocalDateTime.now();
        updatedDateTime = LocalDateTime.now();
        // A setter can null the status, and the column is declared not null, so it is defaulted
        // back to ACTIVE before insert.
        if (status == null) {
            status = TempTransactionStatus.ACTIVE;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // Only the update stamp moves on updates; the creation stamp keeps its insert-time value.
        updatedDateTime = LocalDateTime.now();
    }
}
