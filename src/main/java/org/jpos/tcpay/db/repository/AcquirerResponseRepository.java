package org.jpos.tcpay.db.repository;

import java.util.Optional;

import org.jpos.tcpay.db.entity.AcquirerResponse;

/**
 * Repository interface for acquirer response lookups
 */
public interface AcquirerResponseRepository {
    
    /**
     * Find acquirer response by acquirer name and response code
     * @param acquirerName the acquirer name
     * @param responseCode the response code
     * @return Optional containing the response if found
     */
    Optional<AcquirerResponse> findByAcquirerNameAndResponseCode(String acquirerName, String responseCode);
    
    /**
     * Save acquirer response
     * @param response the response to save
     * @return the saved response
     */
    AcquirerResponse save(AcquirerResponse response);
    
    /**
     * Find by ID
     * @param id the ID to search for
     * @return Optional containing the response if found
     */
    Optional<AcquirerResponse> findById(Long id);
}
