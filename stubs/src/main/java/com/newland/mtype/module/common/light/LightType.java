/* Stand-in for the terminal maker's SDK type LightType (the N910 SDK can't be had). The four status lights. */
package com.newland.mtype.module.common.light;

public enum LightType {
    BLUE_LIGHT, YELLOW_LIGHT, GREEN_LIGHT, RED_LIGHT
}
