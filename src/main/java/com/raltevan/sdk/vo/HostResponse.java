package com.raltevan.sdk.vo;

/** Host answer kept by the reader path. */
public class HostResponse {
}
