/* Stand-in for the terminal maker's SDK type IndicatorLight (the N910 SDK can't be had). The status lights. */
package com.newland.mtype.module.common.light;

import com.newland.mtype.Module;

public interface IndicatorLight extends Module {
    /** Flashes the given lights `times` times, `intervalMs` apart. */
    void operateLight(LightType[] lights, int times, int intervalMs);
}
