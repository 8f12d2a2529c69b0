/*
 * Stand-in for the TV's own platform API (android.innoapi.InnoApi), which can't be had outside the device.
 * It reads the model name and the buyer code from the device's system properties at each call.
 */
package android.innoapi;

import android.os.SystemProperties;

public class InnoApi {

    /** System property that holds the device's model name. */
    public static final String PROP_MODEL_NAME = "ro.product.model";

    /** System property that holds the device's buyer code. */
    public static final String PROP_BUYER_CODE = "ro.product.buyer_code";

    private static final InnoApi sInstance = new InnoApi();

    public static InnoApi getInstance() {
        return sInstance;
    }

    public String getModelName() {
        return SystemProperties.get(PROP_MODEL_NAME);
    }

    public String getBuyerCode() {
        return SystemProperties.get(PROP_BUYER_CODE);
    }
}
