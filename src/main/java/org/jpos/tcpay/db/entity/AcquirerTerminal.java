/*
 * A JPA entity for one acquirer-side terminal ID, linked to its acquirer and acquirer merchant and
 * to the POS terminals that map onto it. Lombok supplies the accessors and chained setters, while
 * toString is written by hand.
 */
package org.jpos.tcpay.db.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@EqualsAndHashCode
@NoArgsConstructor
@Table(name="acquirer_terminal")
@Setter
@Getter
@Accessors(chain = true)
public class AcquirerTerminal {

	@Id
	@GeneratedValue
	long id;

	@OneToOne
	@JoinColumn(name = "acquirer_id")
	Acquirer acquirer;

	@Column(name = "terminalid")
	String terminalId;

	/**
	 * Each terminal refers to one merchant record through acquirer_merchant_id.
	 */
	@OneToOne
	@JoinColumn(name = "acquirer_merchant_id")
	AcquirerMerchant acquirerMerchant;
	
	/**
	 * PosTerminal owns this many-to-many through its acquirerTerminals field, so only changes on
	 * that side are written to the join table. The list starts empty instead of null.
	 */
	@ManyToMany(mappedBy = "acquirerTerminals")
	List<PosTerminal> posTerminals = new ArrayList<>();
	
	
	@Override
	public String toString() {
		// Only the merchant's merchantId and each POS terminal's ID are printed, not the whole
		// related entities. A missing link prints "null".
		return  "acquirer_id:" + acquirer + "\n" +
				"terminalId:" + terminalId  + "\n" + 
				"acquirerMerchant:" + (Objects.isNull(acquirerMerchant)? "null" : acquirerMerchant.merchantId) + "\n" +
				"posTerminals:"+ (Objects.isNull(posTerminals)? "null" : posTerminals.stream().map(PosTerminal::getTerminalid).collect(Collectors.toList()).toString());
	
	}
}
