/*
 * Lists the host's response codes as constants prefixed with R, because a Java name cannot start
 * with a digit; an unlisted code makes valueOf throw IllegalArgumentException.
 */
package com.raltevan.sdk.enums;

/**
 * Host response codes (ISO 8583 field 39), named "R" + the code: {@code valueOf("R" + code)}.
 */
public enum ResponseCodeEnum {
    R00, R01, R02, R03, R04, R05, R06, R07, R08, R09,
    R10, R11, R12, R13, R14, R15, R19, R21, R25, R30,
    R31, R33, R34, R36, R38, R39, R41, R43, R51, R52,
    R53, R54, R55, R56, R57, R58, R59, R61, R62, R63,
    R65, R75, R76, R77, R78, R91, R92, R94, R96
}
