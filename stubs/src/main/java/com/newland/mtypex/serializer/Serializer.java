/* Stand-in for the terminal maker's SDK type Serializer (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package com.newland.mtypex.serializer;

public interface Serializer {
    byte[] serialize(Object object) throws Exception;

    Object deserialize(byte[] data, int offset, int count) throws Exception;
}
