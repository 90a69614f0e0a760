/* Stand-in for the terminal maker's SDK type NlBuild (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package android.newland.os;

public final class NlBuild {
    private NlBuild() {
    }

    /** The terminal's build properties; this stand-in has none (DeviceInfoResponse treats null as unknown). */
    public static final class VERSION {
        public static final String NL_HARDWARE_CONFIG = null;
        public static final String MODEL = "N910";

        private VERSION() {
        }
    }
}
