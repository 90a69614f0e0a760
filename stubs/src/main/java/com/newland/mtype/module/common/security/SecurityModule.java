/* Stand-in for the terminal maker's SDK type SecurityModule (the N910 SDK can't be had). The security unit, which reports the terminal's identity. */
package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;

public interface SecurityModule extends Module {
    DeviceInfo getDeviceInfo();
}
