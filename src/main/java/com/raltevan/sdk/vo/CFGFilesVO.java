package com.raltevan.sdk.vo;

/** Reader configuration-file request. */
public class CFGFilesVO {
}
