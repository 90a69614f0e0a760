/* Stand-in for the terminal maker's SDK type PrintContext (the N910 SDK can't be had). Print settings; only the default set is used. */
package com.newland.mtype.module.common.printer;

public class PrintContext {
    private static final PrintContext DEFAULT = new PrintContext();

    public static PrintContext defaultContext() {
        return DEFAULT;
    }
}
