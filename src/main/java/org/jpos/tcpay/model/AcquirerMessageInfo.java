/*
 * Declares an empty model class with no fields or behaviour.
 */
package org.jpos.tcpay.model;

public class AcquirerMessageInfo {

}
