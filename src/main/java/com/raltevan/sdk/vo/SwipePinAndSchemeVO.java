package com.raltevan.sdk.vo;

/** PIN and card-scheme result of a swipe. */
public class SwipePinAndSchemeVO {
}
