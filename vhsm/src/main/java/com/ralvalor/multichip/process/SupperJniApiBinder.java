/*
 * Exposes one chip's JNIAPI to clients over binder. Every device operation goes through the
 * synchronized call, including each step inside callMethod. call opens the device when no handle
 * is held and retries a failed operation once. Subclasses supply the api, the open step, the chip
 * type and whether an error code still means the device is online. callMethod picks an operation
 * by the bundle's method string and container id and always returns the code under KEY_int_ret;
 * importCert also adds "info".
 */
package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.param.ParamKeywords;

/**
 * The binder that the service hands a client for one chip. Each device call opens the device
 * first when mHandle is 0, and after a failed call asks isDevOnline and retries once when it
 * says true. callMethod dispatches on the bundle's method.
 */
public abstract class SupperJniApiBinder extends IJniApi.Stub {
    /**
     * Returned for an unknown method name and for a missing signPubFid.
     */
    public static final int RET_PARAM_ERROR = -10000;

    protected Context mContext;
    /**
     * call treats 0 as not yet open. The lambdas read this field only when they run, so they see a
     * handle set by selfOpenDev just before.
     */
    protected long mHandle;

    public SupperJniApiBinder(Context context) {
        mContext = context;
    }

    protected abstract JNIAPI getApi();

    protected abstract int selfOpenDev() throws RemoteException;

    protected abstract int getChipType();

    protected abstract boolean isDevOnline(int errCode) throws RemoteException;

    private interface DevCall {
        int run();
    }

    /**
     * Synchronized so that an open, a run and its retry from different binder threads never
     * interleave on the shared handle.
     */
    private synchronized int call(DevCall devCall) throws RemoteException {
        if (mHandle == 0) {
            // An open failure is returned as is, and the operation is not attempted.
            int ret = selfOpenDev();
            if (ret != 0) {
                return ret;
            }
        }
        int ret = devCall.run();
        // The second result is returned whatever it is. If the first run fails and isDevOnline
        // says true, a second run returning 0 makes the call return 0.
        if (ret != 0 && isDevOnline(ret)) {
            ret = devCall.run();
        }
        return ret;
    }

    @Override
    public int SM2Sign(byte[] pubFid, byte[] priFid, int hashAlg, byte[] inData, int inDataLen,
                       byte[] outData, int[] outDataLen) throws RemoteException {
        return call(() -> getApi().SM2Sign(mHandle, pubFid, priFid, hashAlg, inData, inDataLen, outData, outDataLen));
    }

    @Override
    public int VerifyPIN(int chipNo, byte[] pin, int pinLen) throws RemoteException {
        return call(() -> getApi().VerifyPIN(mHandle, pin, pinLen));
    }

    @Override
    public int ReadCert(byte[] fid, byte[] cert, int[] certLen) throws RemoteException {
        // Reads whatever file fid names, through ReadFile.
        return call(() -> getApi().ReadFile(mHandle, fid, cert, certLen));
    }

    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        // A missing method becomes "" and falls to RET_PARAM_ERROR. A missing containerId reads as
        // 0.
        String method = bundle.getString(ParamKeywords.KEY_String_method, "");
        int containerId = bundle.getInt(ParamKeywords.KEY_int_containerId);
        Bundle result = new Bundle();
        int ret;
        switch (method) {
            case ParamKeywords.KEY_METHOD_createContainer:
                // The PIN is verified as its own call first, so a wrong PIN stops before the name
                // is written.
                ret = verifyPin(bundle);
                if (ret == 0) {
                    // The name is encoded with the platform default charset; an empty or missing
                    // name writes zero bytes.
                    byte[] name = bundle.getString(ParamKeywords.KEY_containerName, "").getBytes();
                    ret = call(() -> getApi().WriteFile(mHandle,
                            Arithmetic.convertToFid(containerId, Arithmetic.CONTAINER_NAME), name, name.length));
                }
                break;
            case ParamKeywords.KEY_METHOD_genSM2KeyPair:
                ret = call(() -> getApi().GenSM2KeyPair(mHandle,
                        Arithmetic.getSignPubKeyFid(containerId), Arithmetic.getSignPriKeyFid(containerId)));
                break;
            case ParamKeywords.KEY_METHOD_genExchangeSM2KeyPair:
                ret = call(() -> getApi().GenSM2KeyPair(mHandle,
                        Arithmetic.getExchangePubKeyFid(containerId), Arithmetic.getExchangePriKeyFid(containerId)));
                break;
            case ParamKeywords.KEY_METHOD_genRSAKeyPair:
                // A missing bits value reads as 0 and is passed on unchanged.
                ret = call(() -> getApi().GenRSAKeyPair(mHandle, bundle.getInt(ParamKeywords.KEY_int_bits),
                        Arithmetic.getSignPubKeyFid(containerId), Arithmetic.getSignPriKeyFid(containerId)));
                break;
            case ParamKeywords.KEY_METHOD_genExchangeRSAKeyPair:
                ret = call(() -> getApi().GenRSAKeyPair(mHandle, bundle.getInt(ParamKeywords.KEY_int_bits),
                        Arithmetic.getExchangePubKeyFid(containerId), Arithmetic.getExchangePriKeyFid(containerId)));
                break;
            case ParamKeywords.KEY_METHOD_importCert:
                ret = importCert(bundle, result);
                break;
            case ParamKeywords.KEY_METHOD_clearContainer:
                ret = verifyPin(bundle);
                // Deletes each data type from CONTAINER_NAME up to SIGN_PRIKEY in order and stops
                // at the first nonzero code. Files already deleted before a failure stay deleted.
                for (int dataType = Arithmetic.CONTAINER_NAME; ret == 0 && dataType <= Arithmetic.SIGN_PRIKEY; dataType++) {
                    // A fresh local per pass, so the lambda captures an effectively final value.
                    byte[] fid = Arithmetic.convertToFid(containerId, dataType);
                    ret = call(() -> getApi().DeleteFile(mHandle, fid));
                }
                break;
            default:
                ret = RET_PARAM_ERROR;
        }
        // Every branch sets ret, including the PIN failure paths.
        result.putInt(ParamKeywords.KEY_int_ret, ret);
        return result;
    }

    private int verifyPin(Bundle bundle) throws RemoteException {
        // A missing pin becomes an empty array, sent with length 0.
        byte[] pin = bundle.getString(ParamKeywords.KEY_String_pin, "").getBytes();
        return call(() -> getApi().VerifyPIN(mHandle, pin, pin.length));
    }

    /**
     * The container is the one whose sign public key signPubFid names. info names the part that
     * failed.
     */
    private int importCert(Bundle bundle, Bundle result) throws RemoteException {
        // Starts as the pin key, so a failed PIN check is reported under that name.
        String info = ParamKeywords.KEY_String_pin;
        int ret = verifyPin(bundle);
        byte[] signPubFid = bundle.getByteArray("signPubFid");
        if (ret == 0 && signPubFid == null) {
            info = "signPubFid";
            ret = RET_PARAM_ERROR;
        }
        if (ret == 0) {
            // Recovers the container from the second byte of signPubFid, read as unsigned,
            // relative to container 0's sign public key fid. If container 0 has 0x10 and
            // signPubFid has 0x1E, (30 - 16) / 7 = 2. signPubFid needs at least two bytes.
            int containerId = ((signPubFid[1] & 0xff) - (Arithmetic.getSignPubKeyFid(0)[1] & 0xff)) / 7;
            byte[] signCert = bundle.getByteArray("signCert");
            byte[] encCert = bundle.getByteArray("encCert");
            byte[] envelopedKey = bundle.getByteArray("envelopedKey");
            // Each part is optional. They are applied in the order sign cert, enc cert, enveloped
            // key and stop at the first failure; info is set before each step, so it names the one
            // that failed.
            if (signCert != null) {
                info = "signCert";
                ret = call(() -> getApi().WriteFile(mHandle, Arithmetic.getSignCertFid(containerId), signCert, signCert.length));
            }
            if (ret == 0 && encCert != null) {
                info = "encCert";
                ret = call(() -> getApi().WriteFile(mHandle, Arithmetic.getExchangeCertFid(containerId), encCert, encCert.length));
            }
            if (ret == 0 && envelopedKey != null) {
                info = "envelopedKey";
                ret = call(() -> getApi().ImportEnvelopedKey(mHandle, Arithmetic.getSignPriKeyFid(containerId),
                        Arithmetic.getExchangePriKeyFid(containerId), envelopedKey, envelopedKey.length));
            }
        }
        // Empty on success, otherwise the name of the failing part.
        result.putString("info", ret == 0 ? "" : info);
        return ret;
    }
}
