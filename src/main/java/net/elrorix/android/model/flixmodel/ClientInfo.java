/*
 * Plain mutable holder for device type, country, OS and app versions, udt.
 */
package net.elrorix.android.model.flixmodel;

public class ClientInfo {
    public String deviceType;
    public String country;
    public String osVersion;
    public String appVersion;
    public String udt;

}
