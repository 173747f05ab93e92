/*
 * An empty class declaring no fields, constructors or methods.
 */
package org.jpos.tcpay.db.repository;

public class AcquirerTerminalRespository {
}
