package com.ralvalor.multichip.param;

/**
 * The result type that IResultCallback.onResult hands on.
 */
public class JniApiParam {
}
