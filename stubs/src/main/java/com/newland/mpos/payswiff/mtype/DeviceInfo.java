// Stand-in for the ME30S reader SDK's device information; only the serial number is read.
package com.newland.mpos.payswiff.mtype;

public interface DeviceInfo {

    String getSN();
}
