/*
 * A JPA entity for the acquirer_connection row that tells how to reach one acquirer: host, port,
 * optional SSL stores and framing settings. Lombok generates its accessors, equality and text, and
 * its setters return this so calls can be chained.
 */
package org.jpos.tcpay.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.jpos.tcpay.acquirer.LengthMode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Table(name = "acquirer_connection")
@Entity
@Data
@EqualsAndHashCode
@NoArgsConstructor
@Setter
@Accessors(chain = true)
@ToString
public class AcquirerConnection {
	
	@Id
	@GeneratedValue
	long id;
	
	/**
	 * Each connection row points to one acquirer through the acquirer_id foreign key.
	 */
	@OneToOne
	@JoinColumn(name="acquirer_id")
	Acquirer acquirer;
	
	@Column(name="ip_address")
	String ipAddress;
	
	@Column(name="port")
	int portNumber;
	
	/**
	 * This column is non-nullable, so a saved row always records whether SSL is used.
	 */
	@Column(name="is_ssl",nullable=false)
	boolean isSsl;
	
	@Column(name="keystore_path")
	String keyStorePath;
	
	@Column(name="keystore_password")
	String keyStorePassword;
	
	@Column(name="truststore_path")
	String trustStorePath;
	
	@Column(name="truststore_password")
	String trustStorePassword;
	
	@Column(name="tpdu")
	String tpdu;

	/**
	 * The enum is stored by constant name, so renaming a LengthMode constant leaves existing rows
	 * unreadable.
	 */
	@Column(name="length_mode")
	@Enumerated(EnumType.STRING)
	LengthMode lengthMode;
	
}
