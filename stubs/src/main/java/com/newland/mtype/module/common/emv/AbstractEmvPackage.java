/* Stand-in for the terminal maker's SDK type AbstractEmvPackage (the N910 SDK can't be had). Base of the present AIDConfig. */
package com.newland.mtype.module.common.emv;

public abstract class AbstractEmvPackage {
}
