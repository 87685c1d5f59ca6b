/*
 * Wraps the IJniApi binder that the service's content provider hands out, so a client needs one
 * provider call and can then sign, verify a PIN, read a slot or send a Bundle-encoded method. get
 * packs the card id, vhsm path, vhsm id and PIN into the call's extras and builds a proxy only
 * when the answer carries a binder. Every other method forwards to that one IJniApi and turns a
 * RemoteException into an error value instead of throwing it.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.param.ParamKeywords;

/**
 * The client's proxy of the binder that the service hands out for one chip. A failed call answers
 * -10001, and callMethod answers null.
 */
public class JarJniApiProxy {
    /**
     * Set once in the constructor and never replaced, so talking to another binder needs a new
     * proxy.
     */
    private final IJniApi mJniApi;

    public JarJniApiProxy(IBinder binder) {
        mJniApi = IJniApi.Stub.asInterface(binder);
    }

    /**
     * Asks the service's provider at proxyUri for the binder of the caller's vhsm. Returns null
     * when the provider answers no binder.
     */
    public static JarJniApiProxy get(Context context, Uri proxyUri, String cardId, String vhsmPath,
                                     String vhsmId, String pwd) {
        Bundle extras = new Bundle();
        extras.putString(ParamKeywords.KEY_String_cardId, cardId);
        extras.putString(ParamKeywords.KEY_VHSM_PATH, vhsmPath);
        extras.putString(ParamKeywords.KEY_String_vhsmId, vhsmId);
        extras.putString(ParamKeywords.KEY_String_pin, pwd);
        Bundle result = context.getContentResolver().call(proxyUri,
                ParamKeywords.KEY_METHOD_GetJniApiBinder, null, extras);
        // A null Bundle and a Bundle without KEY_Binder_Binder both end in a null proxy on the
        // next line.
        IBinder binder = result == null ? null : result.getBinder(ParamKeywords.KEY_Binder_Binder);
        return binder == null ? null : new JarJniApiProxy(binder);
    }

    public int SM2Sign(byte[] pubFid, byte[] priFid, int hashAlg, byte[] inData, int inDataLen,
                       byte[] outData, int[] outDataLen) {
        try {
            // The remote side fills outData and outDataLen; callers such as ClientExample read the
            // signature length from outDataLen[0].
            return mJniApi.SM2Sign(pubFid, priFid, hashAlg, inData, inDataLen, outData, outDataLen);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10001;
        }
    }

    public int VerifyPIN(int chipNo, byte[] pin, int pinLen) {
        try {
            return mJniApi.VerifyPIN(chipNo, pin, pinLen);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10001;
        }
    }

    public int ReadCert(byte[] fid, byte[] cert, int[] certLen) {
        try {
            return mJniApi.ReadCert(fid, cert, certLen);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -10001;
        }
    }

    public Bundle callMethod(Bundle bundle) {
        try {
            // The caller names the method inside the Bundle and reads the result code from the
            // returned Bundle, so null here is the only sign of a transport failure.
            return mJniApi.callMethod(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
