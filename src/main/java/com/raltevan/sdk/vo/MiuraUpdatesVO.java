package com.raltevan.sdk.vo;

/** Device-update details from the host; handed to the app as received. */
public class MiuraUpdatesVO {
}
