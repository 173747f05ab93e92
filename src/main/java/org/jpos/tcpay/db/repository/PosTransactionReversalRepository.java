/*
 * Declares storage and lookup operations for PosTransactionReversal records. These include
 * searches by status set, a check for an existing reversal of an original transaction, and a retry
 * query that selects reversals whose next retry time has arrived. In the implementation shown, the
 * single-row lookup by store and bank details returns null when no row or more than one row
 * matches.
 */
package org.jpos.tcpay.db.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jpos.tcpay.db.entity.PosTransactionReversal;

/**
 * Repository interface for PosTransactionReversal operations
 */
public interface PosTransactionReversalRepository {
    PosTransactionReversal save(PosTransactionReversal reversal);
    Optional<PosTransactionReversal> findById(Long id);
    List<PosTransactionReversal> findByOriginalTempTxnId(Long originalTempTxnId);
    boolean existsByOriginalTempTxnId(Long originalTempTxnId);
    List<PosTransactionReversal> findByStatusIn(List<PosTransactionReversal.ReversalStatus> statuses);
    long countByStatusIn(List<PosTransactionReversal.ReversalStatus> statuses);
    List<PosTransactionReversal> findReversalsForRetry(LocalDateTime currentTime);
    List<PosTransactionReversal> findPendingReversalByBankTidAndBankMid(String bTid, String bMid, Long acquirerId);
    PosTransactionReversal findPendingReversalByBankTidAndBankMidAndPosTraceId(String sTid, String sMid, String sTidStan, String bTid, String bMid, Long acquirerId);
    long count();
}
