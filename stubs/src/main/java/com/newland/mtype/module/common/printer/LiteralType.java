/* Stand-in for the terminal maker's SDK type LiteralType (the N910 SDK can't be had). Script family of a font setting. */
package com.newland.mtype.module.common.printer;

public enum LiteralType {
    WESTERN
}
