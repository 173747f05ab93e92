package org.jpos.tcpay.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An acquiring bank. The name ("Simulator", "YSP" or "Fiserv") picks its translator and channel.
 */
@Entity
@Table(name = "acquirer")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class Acquirer {

	@Id
	@GeneratedValue
	long id;

	@Column(name = "name")
	String name;

	@Column(name = "nii")
	String nii;

	@Column(name = "acquirer_institution_code")
	String acquirerInstitutionCode;
}
