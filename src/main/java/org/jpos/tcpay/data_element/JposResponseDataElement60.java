/*
 * Carries thirteen nullable strings holding card verification, scheme reference, token and
 * bank-side identifiers, batch, time and result details. Gson reads and writes them under the
 * capitalized keys given by @SerializedName. Lombok supplies both constructors, getters, chained
 * setters returning this, equals, hashCode and toString. The two emptiness checks below look at
 * the same eleven fields, leaving out the bank terminal and merchant ids.
 */
package org.jpos.tcpay.data_element;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class JposResponseDataElement60 {

    /**
     * The JSON key differs from the Java field name here, so ccvResponse appears as CCV in
     * serialized form.
     */
    @SerializedName("CCV")
    String ccvResponse;

    @SerializedName("SchemeReferenceData")
    String schemeReferenceData;

    @SerializedName("MastercardReferenceData")
    String mastercardReferenceData;

    @SerializedName("Token")
    String token;

    @SerializedName("BankStan")
    String bankStan;

    @SerializedName("BankTerminalId")
    String bankTerminalId;

    @SerializedName("BankMerchantId")
    String bankMerchantId;

    @SerializedName("BankTxnRefNumber")
    String bankTxnRefNumber;

    @SerializedName("BankBatchNumber")
    String bankBatchNumber;

    @SerializedName("BankTxnTime")
    String bankTxnTime;

    @SerializedName("BankTxnDate")
    String bankTxnDate;

    @SerializedName("BankResponseCode")
    String bankResponseCode;

    @SerializedName("BankResponseMessage")
    String bankResponseMessage;

    // bankTerminalId and bankMerchantId are not considered here
    public boolean isNotEmpty(){
        // True as soon as any of the eleven fields is non-null; only null is tested, so an empty
        // string counts as present.
        return     ccvResponse != null
                || schemeReferenceData != null
                || mastercardReferenceData != null
                || token != null
                || bankStan != null
                || bankTxnRefNumber != null
                || bankBatchNumber != null
                || bankTxnTime != null
                || bankTxnDate != null
                || bankResponseCode != null
                || bankResponseMessage != null;
    }

    /**
     * The exact negation of isNotEmpty over the same eleven fields, so an object holding only
     * bankTerminalId or bankMerchantId is reported as empty.
     */
    public boolean isEmpty(){
        return     ccvResponse == null
                && schemeReferenceData == null
                && mastercardReferenceData == null
                && token == null
                && bankStan == null
                && bankTxnRefNumber == null
                && bankBatchNumber == null
                && bankTxnTime == null
                && bankTxnDate == null
                && bankResponseCode == null
                && bankResponseMessage == null;
    }
}
