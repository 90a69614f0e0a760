package com.raltevan.sdk.vo.request;

/** Sign-in request. */
public class Login {
}
