package com.calvatro.project.support.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Constants and small helpers shared by the support modules.
 */
public class OdyHelper {

    /**
     * Company id of the rows shared by all companies.
     */
    public static final Long ALL_COMPANY_ID = -1L;

    private OdyHelper() {
    }

    /**
     * 1 means on; null and any other value mean off.
     */
    public static boolean isTrue(Integer value) {
        return value != null && value == 1;
    }

    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
