package com.ralvalor.multichip;

import android.os.Bundle;

// The binder that the service hands a client for one chip; JarJniApiProxy wraps it.
interface IJniApi {
    int SM2Sign(in byte[] pubFid, in byte[] priFid, int hashAlg, in byte[] inData, int inDataLen, out byte[] outData, out int[] outDataLen);
    int VerifyPIN(int chipNo, in byte[] pin, int pinLen);
    int ReadCert(in byte[] fid, out byte[] cert, out int[] certLen);
    Bundle callMethod(in Bundle bundle);
}
