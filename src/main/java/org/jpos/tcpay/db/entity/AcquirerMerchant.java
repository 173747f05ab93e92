/*
 * JPA entity for acquirer_merchant rows: a generated id, the bank-side merchant id and its mcc.
 * Lombok supplies accessors, equals, hashCode and setters that return this for chaining.
 */
package org.jpos.tcpay.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Entity
@Table(name = "acquirer_merchant")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AcquirerMerchant {

	@Id
	@GeneratedValue
	long id;

	@Column(name = "merchantid")
	String merchantId;

	@Column(name = "mcc")
	String mcc;
}
