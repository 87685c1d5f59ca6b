/*
 * Carries the parameters for importing certificates (two certificate byte arrays, an enveloped
 * key, a file id, a role and a PIN) between processes, either as a Parcel or flattened into a
 * Bundle. The Parcel constructor must read the fields in the same order that writeToParcel writes
 * them.
 */
package com.ralvalor.multichip.param;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ImportCertBean implements Parcelable {
    public byte[] signCert;
    public byte[] encCert;
    public byte[] envelopedKey;
    public byte[] signPubFid;
    /**
     * Until a caller assigns the public fields directly, role defaults to -1 and pin to the empty
     * string.
     */
    public int role = -1;
    public String pin = "";

    public ImportCertBean() {

    }

    /**
     * Moving a read here, or a write in writeToParcel, shifts every later field.
     */
    protected ImportCertBean(Parcel in) {
        signCert = in.createByteArray();
        encCert = in.createByteArray();
        envelopedKey = in.createByteArray();
        signPubFid = in.createByteArray();
        role = in.readInt();
        pin = in.readString();
    }

    public static final Creator<ImportCertBean> CREATOR = new Creator<ImportCertBean>() {
        @Override
        public ImportCertBean createFromParcel(Parcel in) {
            return new ImportCertBean(in);
        }

        @Override
        public ImportCertBean[] newArray(int size) {
            return new ImportCertBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
            // A null array is written with a null marker, so createByteArray gives null back, not
            // an empty array.
            dest.writeByteArray(signCert);
            dest.writeByteArray(encCert);
            dest.writeByteArray(envelopedKey);
            dest.writeByteArray(signPubFid);
            dest.writeInt(role);
            dest.writeString(pin);
    }

    /**
     * Each field under its own name, as the service's importCert reads them.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("signCert", signCert);
        bundle.putByteArray("encCert", encCert);
        bundle.putByteArray("envelopedKey", envelopedKey);
        bundle.putByteArray("signPubFid", signPubFid);
        // Role and pin take their keys from ParamKeywords, while the arrays use literal names.
        bundle.putInt(ParamKeywords.KEY_int_role, role);
        bundle.putString(ParamKeywords.KEY_String_pin, pin);
        return bundle;
    }


}
