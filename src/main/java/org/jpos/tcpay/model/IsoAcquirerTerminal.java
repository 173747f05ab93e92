/*
 * Holds the four string identifiers of an acquirer terminal as given to the constructor, each
 * readable and replaceable through a getter and setter, with no validation or normalisation.
 */
package org.jpos.tcpay.model;

public class IsoAcquirerTerminal {

    /**
     * Fields have package access, so other classes in this package can read or change them without
     * the setters.
     */
    String tid;
    String mid;
    String nii;
    String acquiringInstCode;

    /**
     * Values are stored exactly as passed, nulls included.
     */
    public IsoAcquirerTerminal(String tid, String mid, String nii, String acquiringInstCode) {
        this.tid = tid;
        this.mid = mid;
        this.nii = nii;
        this.acquiringInstCode = acquiringInstCode;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getNii() {
        return nii;
    }

    public void setNii(String nii) {
        this.nii = nii;
    }

    public String getAcquiringInstCode() {
        return acquiringInstCode;
    }

    public void setAcquiringInstCode(String acquiringInstCode) {
        this.acquiringInstCode = acquiringInstCode;
    }
}
