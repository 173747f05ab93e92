/*
 * Declares the PosTransaction data-access operations. In the implementation shown,
 * findByStoreAndBankDetails and findByOrderNumber report a missing row as null rather than an
 * empty Optional, and count or list queries fall back to 0 or an empty list on error.
 */
package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jpos.tcpay.db.entity.PosTransaction;

/**
 * Repository interface for PosTransaction operations
 */
public interface PosTransactionRepository {
    PosTransaction save(PosTransaction transaction);
    Optional<PosTransaction> findById(Long id);
    List<PosTransaction> findByBankTidAndBankMid(String bTid, String bMid);
    long countTransactionsSince(LocalDateTime since);
    List<PosTransaction> findByResponseCode(String responseCode);
    long count();
    PosTransaction findByStoreAndBankDetails(String storeTid, String storeMid, String storeStan, String bankTid, String bankMid, Long acquirerId);
    PosTransaction findByOrderNumber(String orderNumber);
}
