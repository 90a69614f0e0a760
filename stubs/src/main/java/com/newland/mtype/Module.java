/* Stand-in for the terminal maker's SDK type Module (the N910 SDK can't be had). Super-interface of every terminal module. */
package com.newland.mtype;

/** A functional unit of the terminal (card reader, EMV kernel, PIN pad, printer, ...). */
public interface Module {
}
