/*
 * Holds references to an original transaction plus an outbound order number; Lombok generates
 * constructors, getters, chained setters returning this, equals, hashCode and toString, and Gson
 * uses the shorter keys, e.g. originalStan as origTrace.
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
public class AdditionalData {

    @SerializedName("origMti")
    String originalMti;

    @SerializedName("origTrace")
    String originalStan;

    @SerializedName("origDate")
    String originalDate;

    @SerializedName("origTime")
    String originalTime;

    @SerializedName("outOrderNo")
    String outOrderNo;

}
