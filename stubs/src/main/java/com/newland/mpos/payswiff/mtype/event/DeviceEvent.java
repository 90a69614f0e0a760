// Stand-in for the ME30S reader SDK's device event: something the reader reports back (a card read, a PIN entry,
// the link closing), ending in success or failure.
package com.newland.mpos.payswiff.mtype.event;

public interface DeviceEvent {

    boolean isSuccess();

    boolean isFailed();
}
