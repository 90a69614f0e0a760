/* Stand-in for the terminal maker's SDK type FontSettingScope (the N910 SDK can't be had). Which font dimension a setting applies to. */
package com.newland.mtype.module.common.printer;

public enum FontSettingScope {
    WIDTH, HEIGHT
}
