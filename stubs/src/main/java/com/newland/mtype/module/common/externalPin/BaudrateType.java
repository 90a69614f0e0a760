/* Stand-in for the terminal maker's SDK type BaudrateType (the N910 SDK can't be had). Named by a present vendor file only; no job uses it. */
package com.newland.mtype.module.common.externalPin;

public enum BaudrateType {
}
