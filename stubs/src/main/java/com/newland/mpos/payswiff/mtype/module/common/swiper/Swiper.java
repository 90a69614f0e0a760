// Stand-in for the ME30S reader SDK's magnetic stripe module.
package com.newland.mpos.payswiff.mtype.module.common.swiper;

public interface Swiper {

    /** The tracks of the card just swiped, encrypted on the reader, with the account data in clear. */
    SwipResult readEncryptResult();
}
