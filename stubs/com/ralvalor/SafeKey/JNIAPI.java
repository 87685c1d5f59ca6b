package com.ralvalor.SafeKey;

/**
 * Stand-in (stubs/) for the security chip's native API: JNI into a chip, a device that is not
 * here. No chip is attached, so it enumerates no device and every call on a handle answers
 * NO_DEVICE. VhsmJniApi, the virtual chip, overrides these calls.
 */
public class JNIAPI {
    protected static final int NO_DEVICE = -97;

    public int EnumDev(int devType, int[] devNum) {
        devNum[0] = 0;
        return 0;
    }

    public int OpenDev(int index, long[] handle) {
        return NO_DEVICE;
    }

    public int VerifyPIN(long handle, byte[] pin, int pinLen) {
        return NO_DEVICE;
    }

    public int ReadFile(long handle, byte[] fid, byte[] data, int[] dataLen) {
        return NO_DEVICE;
    }

    public int WriteFile(long handle, byte[] fid, byte[] data, int dataLen) {
        return NO_DEVICE;
    }

    public int DeleteFile(long handle, byte[] fid) {
        return NO_DEVICE;
    }

    public int GenSM2KeyPair(long handle, byte[] pubFid, byte[] priFid) {
        return NO_DEVICE;
    }

    public int GenRSAKeyPair(long handle, int bits, byte[] pubFid, byte[] priFid) {
        return NO_DEVICE;
    }

    public int SM2Sign(long handle, byte[] pubFid, byte[] priFid, int hashAlg, byte[] inData,
                       int inDataLen, byte[] outData, int[] outDataLen) {
        return NO_DEVICE;
    }

    public int ImportEnvelopedKey(long handle, byte[] signPriFid, byte[] priFid,
                                  byte[] envelopedKey, int envelopedKeyLen) {
        return NO_DEVICE;
    }
}
