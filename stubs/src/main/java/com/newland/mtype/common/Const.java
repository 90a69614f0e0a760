/* Stand-in for the terminal maker's SDK type Const (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. The ids are this stand-in's own. */
package com.newland.mtype.common;

public final class Const {
    private Const() {
    }

    /** Two-byte product ids, one per reader model. */
    public static final class PidLists {
        public static final byte[] ME30 = {0x00, 0x01};
        public static final byte[] ME31 = {0x00, 0x02};
        public static final byte[] ME11 = {0x00, 0x03};
        public static final byte[] IM81 = {0x00, 0x04};
        public static final byte[] ME30C = {0x00, 0x05};
        public static final byte[] ME30S = {0x00, 0x06};
        public static final byte[] ME31_NEW = {0x00, 0x07};

        private PidLists() {
        }
    }
}
