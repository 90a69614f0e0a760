package com.raltevan.sdk.vo;

/** Reader file request. */
public class FileRequestVO {
}
