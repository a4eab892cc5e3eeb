/*
 * Holds the web addresses the about screen opens, plus tab positions. HOME_FRAGMENT is the
 * navigation index that continue selects, and three tabs are declared.
 */
package com.talronor.mobile.treasuretag.fragment;

public class FragmentConst {
    public static final String SERVICE_TERMS = "http://www.vendor.example/serviceterms";
    public static final String PRIVACY_POLICY = "http://www.vendor.example/NLPreciousPrivacyPolicyText";
    public static final String LEARN_MORE_CONTENT_URL = "http://link.vendor.example/accessories_product/ws-2";

    public static final int TOTAL_FRAGMENTS = 3;

    public static final int HOME_FRAGMENT = 0;
    public static final int ADD_SENSOR_FRAGMENT = 1;
    public static final int ABOUT_FRAGMENT = 2;

}
