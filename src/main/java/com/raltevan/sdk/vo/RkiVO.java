package com.raltevan.sdk.vo;

/** Remote key injection request. */
public class RkiVO {
}
