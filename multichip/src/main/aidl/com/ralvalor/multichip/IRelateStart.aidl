package com.ralvalor.multichip;

// The service's RelateStartActivity calls back through this to say that it has started.
interface IRelateStart {
    void callback(String result);
}
