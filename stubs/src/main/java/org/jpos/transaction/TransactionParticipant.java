// Stand-in for the jPOS library's TransactionParticipant (jPOS is not used here): the prepare
// result bits and the two-phase calls.
package org.jpos.transaction;

import java.io.Serializable;

public interface TransactionParticipant {
    int ABORTED = 0;
    int PREPARED = 1;
    int NO_JOIN = 0x40;
    int READONLY = 0x80;

    int prepare(long id, Serializable context);

    default void commit(long id, Serializable context) {
    }

    default void abort(long id, Serializable context) {
    }
}
