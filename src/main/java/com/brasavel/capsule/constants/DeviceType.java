/*
 * Maps device model names to numeric type codes, which are kept as strings. isSupportDevice
 * decides whether a given code belongs to a fixed subset of these models.
 */
package com.brasavel.capsule.constants;

public class DeviceType {

    public static final String DEVICE_TYPE_CANDY1 = "1";

    public static final String DEVICE_TYPE_K1 = "2";

    public static final String DEVICE_TYPE_CANDY2 = "3";

    public static final String DEVICE_TYPE_K2 = "4";

    public static final String DEVICE_TYPE_K2C = "6";

    public static final String DEVICE_TYPE_CANDY2C = "9";

    public static final String DEVICE_TYPE_STUDENTCARD = "11";

    public static final String DEVICE_TYPE_K5 = "15";

    public static final String DEVICE_TYPE_Q50 = "16";

    public static final String DEVICE_TYPE_K6 = "17";

    public static final String DEVICE_TYPE_K7 = "18";

    public static final String DEVICE_TYPE_K5S = "19";

    public static final String DEVICE_TYPE_K8 = "20";

    public static final String DEVICE_TYPE_K8C = "21";

    public static final String DEVICE_TYPE_K10s = "23";

    public static final String DEVICE_TYPE_K7C = "24";

    public static final String DEVICE_TYPE_K7S = "25";

    public static final String DEVICE_TYPE_K6S = "26";

    public static final String DEVICE_TYPE_K1_WIFI = "8";

    public static final String DEVICE_TYPE_K3 = "10";

    public static final String DEVICE_TYPE_K9 = "29";

    public static final String DEVICE_TYPE_HOASAN_V5 = "30";

    public static final String DEVICE_TYPE_K10 = "31";

    public static final String DEVICE_TYPE_K8CO = "32";

    public static final String DEVICE_K01S = "37";

    public static final String DEVICE_TYPE_K19W = "36";

    /**
     * Joins the supported codes into one string, with a comma after each, and checks whether the
     * input plus a trailing comma occurs in it. For example, "4" is checked as "4," and is found.
     * Only seventeen of the declared codes are joined. K5S, K7C, K7S, K6S, K3, K10, K8CO, K01S and
     * K19W are left out, so their codes return false. A null code becomes the text "null," and
     * also returns false.
     */
    public static boolean isSupportDevice(String device_type_code) {
        String supportDevice = DEVICE_TYPE_CANDY1 + "," + DEVICE_TYPE_K1 + "," + DEVICE_TYPE_CANDY2 + "," + DEVICE_TYPE_K2
                + "," + DEVICE_TYPE_K2C + "," + DEVICE_TYPE_K1_WIFI + "," + DEVICE_TYPE_CANDY2C + "," + DEVICE_TYPE_STUDENTCARD
                + "," + DEVICE_TYPE_K5 + "," + DEVICE_TYPE_Q50 + "," + DEVICE_TYPE_K6 + "," + DEVICE_TYPE_K7+","+DEVICE_TYPE_K8C
                +","+DEVICE_TYPE_K8+","+DEVICE_TYPE_K9+","+ DEVICE_TYPE_HOASAN_V5 + "," + DEVICE_TYPE_K10s + ",";
        return supportDevice.indexOf(device_type_code + ",") >= 0;
    }
}
