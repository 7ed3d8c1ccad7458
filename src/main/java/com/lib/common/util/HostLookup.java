package com.lib.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility methods for looking up hosts
 */
public final class HostLookup {

    /**
     * Like <code>resolveAll(domain)</code>, but join IP addresses with a <code>;</code>.
     */
    public static String resolveJoined(String domain) {
        return StrJoin.joinWith(resolveAll(domain), ";");
    }

    /**
     * Like <code>InetAddress.getAllByName(domain)</code>, but map addresses to
     * host address values.
     */
    public static String[] resolveAll(String domain) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(domain);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return new String[0];
        }
        String[] hostnames = new String[addresses.length];
        for (int i = 0; i < hostnames.length; i++) {
            hostnames[i] = addresses[i].getHostAddress();
        }
        return hostnames;
    }
}
