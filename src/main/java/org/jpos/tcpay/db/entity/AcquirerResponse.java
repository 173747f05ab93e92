/*
 * JPA entity for acquirer_response rows, each pairing an acquirer name and one of its response
 * codes with a message text. Lombok supplies accessors and chained setters.
 */
package org.jpos.tcpay.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The text an acquirer gives for one of its response codes.
 */
@Entity
@Table(name = "acquirer_response")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AcquirerResponse {

    /**
     * The database fills this from an identity column on insert, so it is null until the row is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "acquirer_name")
    private String acquirerName;

    @Column(name = "response_code")
    private String responseCode;

    @Column(name = "response_message")
    private String responseMessage;
}
