/*
 * Lists the outcomes the print calls return. Each constant carries an English description, and
 * toString returns it in place of the constant name.
 */
package com.newland.mtype.module.common.printer;

/**
 * 打印返回的结果<br/>
 * 可以使用toString() 来获取结果的描述
 */
public enum PrinterResult {

    SUCCESS("Printing is a success"),
    DATA_ERROR("Printing data parse error"),
    GENERAL_ERROR("General error"),
    OUTOF_PAPER("Out of paper"),
    HEAT_LIMITED("Heat limit exceeded"),
    FLASH_READWRITE_ERROR("Flash read-write error"),
    BUSY("Printer is busy"),
    MAC_ERROR("MAC check error"),
    ALGORITHM_ERROR("Algorithm symbol error"),
    KEY_ERROR("ID Key ID error"),
    KEY_LENGTH_ERROR("Working key length error")
    ;

    /**
     * Set once in the constructor, so OUTOF_PAPER prints as "Out of paper".
     */
    private String description;
    private PrinterResult(String description) {
        this.description = description;
    }
    public String toString() {
        return description;
    }

}
