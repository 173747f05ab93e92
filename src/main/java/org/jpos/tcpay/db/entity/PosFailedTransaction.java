/*
 * JPA entity for one row of the pos_failed_transaction table. It holds the terminal and merchant
 * identifiers under both s_ and b_ prefixed columns, plus amounts, response and reference codes,
 * card fields and free-text EMV and metadata columns. Lombok @Data generates the getters, setters,
 * equals, hashCode and toString. @Accessors(chain = true) makes each setter return this, so
 * callers can build a row in one chained expression. The two lifecycle callbacks fill the audit
 * timestamps, so callers never set them.
 */
package org.jpos.tcpay.db.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * The b_tid,b_mid index is composite, so it serves filters on b_tid alone or on both columns. A
 * filter on b_mid alone generally cannot use it. Each columnList name must match the column names
 * below exactly, including the mixed-case created_dateTime.
 */
@Entity
@Table(name = "pos_failed_transaction",
       indexes = {
           @Index(name = "idx_failed_transaction_btid_bmid", columnList = "b_tid,b_mid"),
           @Index(name = "idx_failed_transaction_stid", columnList = "s_tid"),
           @Index(name = "idx_failed_transaction_created", columnList = "created_dateTime"),
           @Index(name = "idx_failed_transaction_response_code", columnList = "response_code")
       })
@Data
@Accessors(chain = true)
public class PosFailedTransaction {
    
    // With IDENTITY the database generates the key on insert, so id stays null on a new instance
    // until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    // === TERMINAL & MERCHANT INFO ===
    @Column(name = "s_txn_type", length = 25)
    private String txnType;
    
    // Column lengths only shape generated DDL. Nothing in this class checks a value's length
    // before it reaches the database.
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
    
    // === TRANSACTION DETAILS ===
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
    
    // Precision 12 with scale 2 allows at most ten digits before the decimal point, so the largest
    // storable amount is 9999999999.99.
    @Column(name = "total_amount", precision = 12, scale = 2)
    private BigDecimal totalAmount;
    
    @Column(name = "auth_amount", precision = 12, scale = 2)
    private BigDecimal authAmount;
    
    @Column(name = "cash_amount", precision = 12, scale = 2)
    private BigDecimal cashAmount;
    
    @Column(name = "tip_amount", precision = 12, scale = 2)
    private BigDecimal tipAmount;
    
    // === AUTHORIZATION RESULT ===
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
    
    // === CARD INFO ===
    @Column(name = "encrypted_track2", length = 256)
    private String encryptedTrack2;
    
    @Column(name = "encrypted_expiry", length = 16)
    private String encryptedExpiry;
    
    @Column(name = "encrypted_pan", length = 256)
    private String encryptedPan;
    
    // A card number masks to at most 19 characters, the same as the longest unmasked card number.
    @Column(name = "masked_card_no", length = 19)
    private String maskedCardNo;
    
    @Column(name = "pan_seq", length = 3)
    private String panSeq;
    
    // === EMV DATA ===
    @Column(name = "emv_data", columnDefinition = "TEXT")
    private String emvData;
    
    // === REFERENCE NUMBERS ===
    @Column(name = "acquirer_reference_no", length = 23)
    private String acquirerReferenceNo;
    
    @Column(name = "scheme_reference_no", length = 23)
    private String schemeReferenceNo;
    
    // === AUDIT FIELDS ===
    @Column(name = "created_dateTime")
    private LocalDateTime createdDateTime;
    
    // Both audit columns are written by the callbacks below, not by callers.
    @Column(name = "updated_dateTime")
    private LocalDateTime updatedDateTime;
    
    // columnDefinition TEXT is passed verbatim into DDL, so this column's type depends on the
    // target database accepting TEXT.
    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;
    
    @Column(name = "order_number", length = 50)
    private String orderNumber;
    
    @PrePersist
    protected void onCreate() {
        // This runs once before the first insert and overwrites any values a caller set. The two
        // separate now() calls can differ slightly, so created and updated are not guaranteed
        // equal.
        createdDateTime = LocalDateTime.now();
        updatedDateTime = LocalDateTime.now();
    }
    
    @PreUpdate
    protected void onUpdate() {
        // This runs only when the provider flushes an UPDATE for a changed row, and it leaves
        // createdDateTime untouched. now() uses the JVM's default time zone.
        updatedDateTime = LocalDateTime.now();
    }
}
