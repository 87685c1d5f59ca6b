package com.ralvalor.multichip.process.vhsm;

import com.ralvalor.SafeKey.JNIAPI;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (stubs/) for the vhsm's native module, JNI into a native library that is not here.
 * A plain virtual chip kept in memory: InitModule makes the module of a file the one device (the
 * password and id that first open a file are kept, and another password is refused), OpenDev
 * gives a handle to it, and a handle of a module that is no longer current answers -9. Files are
 * kept by fid. SM2 keys are stored as the uncompressed point and the 32-byte private value, RSA
 * keys in their X.509 and PKCS#8 encodings. SM2Sign (SM3 with the SM2 Z value, DER signature)
 * needs VerifyPIN on the handle first. An enveloped key is the private value SM2-encrypted to the
 * container's sign public key; the module opens it with the sign private key.
 */
public class VhsmJniApi extends JNIAPI {
    private static final int ERR_NO_FILE = -6;
    private static final int ERR_BUFFER = -7;
    private static final int ERR_PARAM = -8;
    private static final int ERR_HANDLE = -9;
    private static final int ERR_PIN = -14;
    private static final int ERR_PIN_NOT_VERIFIED = -15;
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private static class Module {
        final String pwd;
        final String id;
        final Map<Integer, byte[]> files = new HashMap<>();

        Module(String pwd, String id) {
            this.pwd = pwd;
            this.id = id;
        }
    }

    private final Map<String, Module> modules = new HashMap<>();
    private final Map<Long, Module> handles = new HashMap<>();
    private final Set<Long> verified = new HashSet<>();
    private Module current;
    private long lastHandle;

    public synchronized int InitModule(byte[] path, int pathLen, byte[] pwd, int pwdLen, byte[] id, int idLen) {
        String password = new String(pwd, 0, pwdLen);
        Module module = modules.computeIfAbsent(new String(path, 0, pathLen),
                p -> new Module(password, new String(id, 0, idLen)));
        if (!module.pwd.equals(password)) {
            return ERR_PIN;
        }
        current = module;
        return 0;
    }

    @Override
    public synchronized int EnumDev(int devType, int[] devNum) {
        devNum[0] = current == null ? 0 : 1;
        return 0;
    }

    @Override
    public synchronized int OpenDev(int index, long[] handle) {
        if (current == null) {
            return NO_DEVICE;
        }
        handle[0] = ++lastHandle;
        handles.put(handle[0], current);
        return 0;
    }

    @Override
    public synchronized int VerifyPIN(long handle, byte[] pin, int pinLen) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        if (!module.pwd.equals(new String(pin, 0, pinLen))) {
            return ERR_PIN;
        }
        verified.add(handle);
        return 0;
    }

    @Override
    public synchronized int ReadFile(long handle, byte[] fid, byte[] data, int[] dataLen) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        byte[] file = module.files.get(key(fid));
        return file == null ? ERR_NO_FILE : copyOut(file, data, dataLen);
    }

    @Override
    public synchronized int WriteFile(long handle, byte[] fid, byte[] data, int dataLen) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        module.files.put(key(fid), Arrays.copyOf(data, dataLen));
        return 0;
    }

    @Override
    public synchronized int DeleteFile(long handle, byte[] fid) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        module.files.remove(key(fid));
        return 0;
    }

    @Override
    public synchronized int GenSM2KeyPair(long handle, byte[] pubFid, byte[] priFid) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        module.files.put(key(pubFid), ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false));
        module.files.put(key(priFid), BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD()));
        return 0;
    }

    @Override
    public synchronized int GenRSAKeyPair(long handle, int bits, byte[] pubFid, byte[] priFid) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            module.files.put(key(pubFid), pair.getPublic().getEncoded());
            module.files.put(key(priFid), pair.getPrivate().getEncoded());
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    @Override
    public synchronized int SM2Sign(long handle, byte[] pubFid, byte[] priFid, int hashAlg, byte[] inData,
                                    int inDataLen, byte[] outData, int[] outDataLen) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        if (!verified.contains(handle)) {
            return ERR_PIN_NOT_VERIFIED;
        }
        byte[] priKey = module.files.get(key(priFid));
        if (priKey == null) {
            return ERR_NO_FILE;
        }
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithRandom(sm2PrivateKey(priKey), new SecureRandom()));
            signer.update(inData, 0, inDataLen);
            return copyOut(signer.generateSignature(), outData, outDataLen);
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    @Override
    public synchronized int ImportEnvelopedKey(long handle, byte[] signPriFid, byte[] priFid,
                                               byte[] envelopedKey, int envelopedKeyLen) {
        Module module = device(handle);
        if (module == null) {
            return ERR_HANDLE;
        }
        byte[] signPriKey = module.files.get(key(signPriFid));
        if (signPriKey == null) {
            return ERR_NO_FILE;
        }
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(false, sm2PrivateKey(signPriKey));
            module.files.put(key(priFid), engine.processBlock(envelopedKey, 0, envelopedKeyLen));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    private Module device(long handle) {
        Module module = handles.get(handle);
        return module != null && module == current ? module : null;
    }

    private static int copyOut(byte[] result, byte[] out, int[] outLen) {
        if (result.length > out.length) {
            return ERR_BUFFER;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        outLen[0] = result.length;
        return 0;
    }

    private static int key(byte[] fid) {
        return ((fid[0] & 0xff) << 8) | (fid[1] & 0xff);
    }

    private static ECPrivateKeyParameters sm2PrivateKey(byte[] d) {
        return new ECPrivateKeyParameters(new BigInteger(1, d), SM2);
    }
}
