// Stand-in for the jPOS library's ISOException (jPOS is not used here): the checked exception of
// ISO 8583 packing and unpacking.
package org.jpos.iso;

public class ISOException extends Exception {
    public ISOException(String message) {
        super(message);
    }

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
