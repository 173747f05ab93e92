// Stand-in for the jPOS library's ContextConstants (jPOS is not used here): the context keys that
// the rules participant reads.
package org.jpos.transaction;

public enum ContextConstants {
    REQUEST, MID, TID, AMOUNT, TRANSACTION_TIMESTAMP
}
