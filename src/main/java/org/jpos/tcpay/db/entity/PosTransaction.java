/*
 * JPA entity that stores one point-of-sale transaction as a row of the pos_transaction table. It
 * holds two sets of terminal, merchant, trace, invoice and batch numbers (the s_ and b_ prefixed
 * columns), plus request amounts, response codes, card and EMV data, and audit timestamps. Lombok
 * generates getters, setters, equals, hashCode and toString, and the chained accessors make each
 * setter return this so setters can be strung together. The two lifecycle callbacks keep the
 * created and updated times current without any caller setting them.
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
 * The composite index lists b_tid first, so it serves queries on b_tid alone or on b_tid with
 * b_mid, but not on b_mid alone.
 */
@Entity
@Table(name = "pos_transaction",
       indexes = {
           @Index(name = "idx_transaction_btid_bmid", columnList = "b_tid,b_mid"),
           @Index(name = "idx_transaction_stid", columnList = "s_tid"),
           @Index(name = "idx_transaction_created", columnList = "created_dateTime"),
           @Index(name = "idx_transaction_response_code", columnList = "response_code")
       })
@Data
@Accessors(chain = true)
public class PosTransaction {
    
    // With IDENTITY the database assigns the key during the insert, so id stays null until the
    // entity is persisted. Because @Data builds equals and hashCode from every field, changing any
    // field changes the hash, so an entity should not be mutated while it sits in a hash-based
    // set.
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
    
    // Request Info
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
    
    // Precision 12 with scale 2 leaves ten digits before the point, so the largest value the
    // column holds is 9999999999.99. The same limit applies to the other three amount columns.
    @Column(name = "total_amount", precision = 12, scale = 2)
    private BigDecimal totalAmount;
    
    @Column(name = "auth_amount", precision = 12, scale = 2)
    private BigDecimal authAmount;
    
    @Column(name = "cash_amount", precision = 12, scale = 2)
    private BigDecimal cashAmount;
    
    @Column(name = "tip_amount", precision = 12, scale = 2)
    private BigDecimal tipAmount;
    
    // Response Info
    @Column(name = "approval_code", length = 6)
    private String approvalCode;
    
    @Column(name = "reference_no", length = 12)
    private String referenceNo;
    
    @Column(name = "response_code", length = 2)
    private String responseCode;
    
    @Column(name = "response_message", length = 100)
    private String responseMessage;
    
    // Card Info
    @Column(name = "mcc_code", length = 4)
    private String mccCode;
    
    @Column(name = "encrypted_track2", length = 256)
    private String encryptedTrack2;
    
    @Column(name = "encrypted_expiry", length = 16)
    private String encryptedExpiry;
    
    @Column(name = "encrypted_pan", length = 256)
    private String encryptedPan;
    
    // Nineteen characters is enough for a 19-digit card number written in full length with its
    // masking characters.
    @Column(name = "masked_card_no", length = 19)
    private String maskedCardNo;
    
    @Column(name = "pan_seq", length = 3)
    private String panSeq;
    
    // EMV Data
    @Column(name = "emv_data", columnDefinition = "TEXT")
    private String emvData;
    
    // Additional Info
    @Column(name = "acquirer_reference_no", length = 23)
    private String acquirerReferenceNo;
    
    @Column(name = "scheme_reference_no", length = 23)
    private String schemeReferenceNo;
    
    @Column(name = "created_dateTime")
    private LocalDateTime createdDateTime;
    
    @Column(name = "updated_dateTime")
    private LocalDateTime updatedDateTime;
    
    // TEXT has no declared length, unlike the sized columns above, so large metadata payloads fit.
    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;
    
    @Column(name = "order_number", length = 50)
    private String orderNumber;
    
    // Runs before the first insert and overwrites any timestamps the caller set. The two now()
    // calls are separate, so the created and updated times can differ slightly.
    @PrePersist
    protected void onCreate() {
        createdDateTime = LocalDateTime.now();
        updatedDateTime = LocalDateTime.now();
    }
    
    // Runs only when a flush finds changes to write. It leaves createdDateTime as set at insert.
    @PreUpdate
    protected void onUpdate() {
        updatedDateTime = LocalDateTime.now();
    }
}
