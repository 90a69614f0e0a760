package com.raltevan.sdk.vo;

/** Transaction kept by the reader path. */
public class TransactionVO {
}
