// Stand-in for the ME30S reader SDK's EMV module.
package com.newland.mpos.payswiff.mtype.module.common.emv;

public interface EmvModule {

    EmvTransController getEmvTransController(EmvControllerListener listener);
}
