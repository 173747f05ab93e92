package org.jpos.tcpay;

import java.io.ByteArrayOutputStream;

/**
 * Collects what is written to it; toString() gives it back as text (used for message dumps).
 */
public class CustomOutputStream extends ByteArrayOutputStream {
}
