/*
 * Lists the states getStatus reports, four of them shared by name and description with
 * PrinterResult.
 */
package com.newland.mtype.module.common.printer;

/**
 *  打印机的status,getStatus() 的时候返回
 */
public enum PrinterStatus {
    NORMAL("Normal"),
    OUTOF_PAPER("Out of paper"),
    HEAT_LIMITED("Heat limit exceeded"),
    FLASH_READWRITE_ERROR("Flash read-write error"),
    BUSY("Printer is busy");

    private String description;
    private PrinterStatus(String description) {
        this.description = description;
    }
    /**
     * Returns the description, so NORMAL prints as "Normal".
     */
    public String toString() {
        return description;
    }

}
