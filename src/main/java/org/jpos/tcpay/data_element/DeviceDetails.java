package org.jpos.tcpay.data_element;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The terminal's device details, sent as JSON in DE56.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class DeviceDetails {

    @SerializedName("Model")
    String model;

    @SerializedName("Version")
    String version;
}
