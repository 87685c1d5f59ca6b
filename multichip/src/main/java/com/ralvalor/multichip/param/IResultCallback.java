/*
 * Receives async call outcomes: onResult gets results and proxy, onEnd an int code.
 */
package com.ralvalor.multichip.param;

import com.ralvalor.multichip.jniapi.JarJniApiProxy;

public interface IResultCallback {
    //异步调用结果返回码
    int RET_ON_RESULT = 1;
    int RET_ON_END = 2;

    void onResult(JniApiParam results, JarJniApiProxy jniApiProxy);
    void onEnd(int result);
}
