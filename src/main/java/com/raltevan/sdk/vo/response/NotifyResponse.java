package com.raltevan.sdk.vo.response;

/** Answer to an SMS / e-mail receipt request. */
public class NotifyResponse extends Response {
}
