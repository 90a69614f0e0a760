// Stand-in for the ME30S reader SDK's module types: the card slots a read may open, and the one a card came through.
package com.newland.mpos.payswiff.mtype;

public enum ModuleType { COMMON_SWIPER, COMMON_ICCARDREADER }
