/* Stand-in for the terminal maker's SDK type ByteConverter (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package com.newland.device.protocol.converter;

public class ByteConverter {
}
