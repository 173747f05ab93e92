/*
 * Maps one row of pos_transaction_reversal with JPA: a reversal of an earlier POS transaction,
 * holding copies of the original message's data, the reversal request and response, retry
 * bookkeeping and timestamps. Lombok generates getters, setters that return this so calls can be
 * chained, and equals, hashCode and toString over the fields. Two lifecycle callbacks stamp
 * creation and update times before writes, so callers need not set them. The status is stored as
 * its enum constant name in a text column.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Four indexes cover lookups by the b_tid and b_mid pair (in that column order), by original
 * transaction id, by status and by creation time.
 */
@Entity
@Table(name = "pos_transaction_reversal",
        indexes = {
                @Index(name = "idx_reversal_btid_bmid", columnList = "b_tid,b_mid"),
                @Index(name = "idx_reversal_original_txn", columnList = "original_temp_txn_id"),
                @Index(name = "idx_reversal_status", columnList = "reversal_status"),
                @Index(name = "idx_reversal_created", columnList = "created_dateTime")
        })
@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PosTransactionReversal {

    /**
     * Primary key
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "s_txn_type", length = 25)
    private String txnType; // Transaction type

    /**
     * Reference to original transaction that needs reversal
     */
    @Column(name = "original_temp_txn_id", nullable = false)
    private Long originalTempTxnId;

    /**
     * Reason for reversal
     */
    @Column(name = "reversal_reason", length = 50, nullable = false)
    private String reversalReason;

    /**
     * Current reversal status
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "reversal_status", length = 20, nullable = false)
    private ReversalStatus reversalStatus = ReversalStatus.PENDING;
    @Column(name = "s_tid", length = 8)
    private String sTid; // Terminal ID
    @Column(name = "s_mid", length = 15)
    private String sMid; // Merchant ID
    /**
     * Original transaction STAN (field 11)
     */
    @Column(name = "s_tid_stan", length = 6)
    private String sTidStan; // System Trace Audit Number from 11th field
    // Paired with bMid in the composite index idx_reversal_btid_bmid.
    @Column(name = "b_tid", length = 8)
    private String bTid;
    @Column(name = "b_mid", length = 15)
    private String bMid;
    @Column(name = "acquirer_id")
    private Long acquirerId;
    @Column(name = "b_tid_stan", length = 6)
    private String bTidStan;
    /**
     * Original transaction details for reversal
     */
    @Column(name = "original_mti", length = 4)
    private String originalMti;

    // Defaults to the ISO 8583 reversal request MTI for objects built in Java; loading a row
    // replaces it with the stored value.
    @Column(name = "reversal_mti", length = 4)
    private String reversalMti = "0400";
    // Holds the encrypted form of the PAN, so its 48-character limit applies to the ciphertext
    // text, not to the card number.
    @Column(name = "original_encrypted_pan", length = 48)
    private String originalEncryptedPan; // Encrypted PAN from original transaction (field 2)

    @Column(name = "original_encrypted_expiry_date", length = 40)
    private String originalEncryptedExpiryDate; // Encrypted expiry date from original transaction (field 14)
    @Column(name = "original_proc_code", length = 6)
    private String originalProcCode;

    // Precision 12 with scale 2 leaves ten integer digits, so the largest amount the column holds
    // is 9999999999.99.
    @Column(name = "original_amount", precision = 12, scale = 2)
    private BigDecimal originalAmount;
    @Column(name = "original_stan", length = 6)
    private String originalStan;
    @Column(name = "original_time", length = 6)
    private String originalTime;
    // Date and time are kept as raw strings; nothing in this class parses or checks them.
    @Column(name = "original_date", length = 8)
    private String originalDate;
    @Column(name = "original_entry_mode", length = 3)
    private String originalEntryMode;
    @Column(name = "original_pan_seq", length = 3)
    private String originalPanSequence;
    @Column(name = "original_reference_no", length = 12)
    private String originalReferenceNo;
    @Column(name = "original_currency_code", length = 3)
    private String originalCurrencyCode;
    @Column(name = "original_batch_no", length = 6)
    private String originalBatchNo;

    /**
     * Reversal ISO message (request)
     */
    @Column(name = "reversal_request", columnDefinition = "TEXT")
    private String reversalRequest;

    /**
     * Reversal ISO message (response)
     */
    @Column(name = "reversal_response", columnDefinition = "TEXT")
    private String reversalResponse;

    /**
     * Response code from ISO8583 reversal response (Field 39)
     */
    @Column(name = "reversal_response_code", length = 2)
    private String reversalResponseCode;

    /**
     * Reference number from reversal response (Field 37)
     */
    @Column(name = "reversal_reference_no", length = 12)
    private String reversalReferenceNo;

    /**
     * Retry count for failed reversals
     */
    @Column(name = "retry_count", nullable = false)
    private int retryCount = 0;

    /**
     * Maximum retry attempts (default: 3)
     */
    @Column(name = "max_retry_attempts", nullable = false)
    private int maxRetryAttempts = 3;

    /**
     * Next retry time if failed
     */
    @Column(name = "next_retry_time")
    private LocalDateTime nextRetryTime;

    /**
     * Timestamp fields
     */
    @Column(name = "created_dateTime", nullable = false)
    private LocalDateTime createdDateTime;
    // Neither lifecycle callback sets this or completedDateTime, so both stay null until a caller
    // sets them.
    @Column(name = "initiated_dateTime")
    private LocalDateTime initiatedDateTime;
    @Column(name = "completed_dateTime")
    private LocalDateTime completedDateTime;
    // Written by both callbacks, so it changes on every insert and update.
    @Column(name = "updated_dateTime")
    private LocalDateTime updatedDateTime;

    /**
     * Error message if reversal failed
     */
    @Column(name = "error_message", length = 255)
    private String errorMessage;

    /**
     * Additional metadata
     */
    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    // Reversal reason constants
    public static final String REASON_STALE_TRANSACTION = "STALE_TRANSACTION_CLEANUP";
    // Each reason string is at most 28 characters (POS_CONNECTION_LOST_RECOVERY), within the
    // 50-character reversal_reason column; the field itself accepts any string.
    public static final String REASON_RESPONSE_TIMEOUT = "RESPONSE_TIMEOUT";
    public static final String REASON_CONNECTION_LOST = "CONNECTION_LOST_RECOVERY";
    public static final String REASON_SYSTEM_STARTUP = "SYSTEM_STARTUP_CLEANUP";
    public static final String REASON_DATABASE_ERROR = "DATABASE_ERROR_RECOVERY";
    public static final String REASON_MANUAL_CLEANUP = "MANUAL_CLEANUP";
    public static final String REASON_POS_CONNECTION_LOST = "POS_CONNECTION_LOST_RECOVERY";

    // Runs just before insert and overwrites any createdDateTime a caller set, which keeps the
    // non-null column filled.
    @PrePersist
    protected void onCreate() {
        this.createdDateTime = LocalDateTime.now();
        // A second now() call, so createdDateTime and updatedDateTime can differ by a few
        // nanoseconds on a new row.
        this.updatedDateTime = LocalDateTime.now();
        // The field starts as PENDING, but a setter call can make it null; this restores PENDING
        // so the non-null status column is satisfied.
        if (this.reversalStatus == null) {
            this.reversalStatus = ReversalStatus.PENDING;
        }
    }

    // Runs before JPA writes changes to a managed entity; it leaves createdDateTime untouched.
    @PreUpdate
    protected void onUpdate() {
        this.updatedDateTime = LocalDateTime.now();
    }

    /**
     * Reversal status enum
     */
    public enum ReversalStatus {
        /**
         * Stored by name, so renaming a constant breaks existing rows; the longest name,
         * MAX_RETRIES_EXCEEDED, is exactly the 20 characters the column allows.
         */
        PENDING,
        SENT,
        COMPLETED,
        FAILED,
        RETRY_SCHEDULED,
        MAX_RETRIES_EXCEEDED,
        MANUAL_REVIEW
    }

}
