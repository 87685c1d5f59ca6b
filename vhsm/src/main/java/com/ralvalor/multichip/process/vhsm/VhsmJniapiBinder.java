/*
 * Caches one binder per VhsmBean and uses it to drive a native virtual-HSM module. make reuses a
 * cached binder whose bean matches on card id, id, data-file path and password, and otherwise
 * creates one and caches it in a static map. Opening a device initializes the module with the
 * bean's file path, password and id, enumerates devices, then opens device 0 and stores its handle
 * in mHandle. isDevOnline retries that open for three error codes.
 */
package com.ralvalor.multichip.process.vhsm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.process.SupperJniApiBinder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class VhsmJniapiBinder extends SupperJniApiBinder {

    /**
     * One native API object is shared by every binder, whatever its bean.
     */
    private static VhsmJniApi jniApi = new VhsmJniApi();
    private static final String TAG = "vhsm";
    private VhsmBean vhsmBean;

    private VhsmJniapiBinder(Context context, VhsmBean vhsmBean) {
        super(context);
        if (vhsmBean == null) {
            throw new NullPointerException("VhsmBean is null!");
        }
        this.vhsmBean = vhsmBean;
    }

    private static VhsmJniapiBinder instance;

    /**
     * Keyed by bean object, but lookups compare bean fields, so a new bean with the same values
     * still finds its binder.
     */
    private static HashMap<VhsmBean, VhsmJniapiBinder> mapBinder = new HashMap<>();

    public static VhsmJniapiBinder make(Context context, VhsmBean vhsmBean) throws
            VhsmBean.VhsmBeanException {
        if (context == null || vhsmBean == null) {
            return null;
        }
        // Getter exceptions from the given bean propagate to the caller.
        VhsmJniapiBinder binder = getBinderInMap(vhsmBean);
        if (binder == null) {
            binder = new VhsmJniapiBinder(context, vhsmBean);
            mapBinder.put(vhsmBean, binder);
        }
        return binder;
    }

    private static VhsmJniapiBinder getBinderInMap(VhsmBean vhsmBean) throws VhsmBean.VhsmBeanException {
        if (vhsmBean == null) {
            return null;
        }
        String cardId = vhsmBean.getCardId();
        String id = vhsmBean.getId();
        String filePath = vhsmBean.getVhsmDatFile().getAbsolutePath();
        String pwd = vhsmBean.getVhsmPwd();
        Iterator<VhsmBean> iterator = mapBinder.keySet().iterator();
        while (iterator.hasNext()) {
            VhsmBean bean = iterator.next();
            try {
                if (bean.getCardId().equals(cardId) && bean.getId().equals(id)
                        && bean.getVhsmDatFile().getAbsolutePath().equals(filePath)
                        && bean.getVhsmPwd().equals(pwd)) {
                    return mapBinder.get(bean);
                }
            } catch (VhsmBean.VhsmBeanException e) {
                // drop entries whose bean is no longer valid
                iterator.remove();
            }
        }
        return null;
    }

    @Override
    protected JNIAPI getApi() {
        return jniApi;
    }

    @Override
    protected int selfOpenDev() throws RemoteException {
        int ret = init();
        //未初始化成功每次都执行一次
        mHandle = 0;
        if (ret != 0) {
            return -97;
        }
        int[] devNum = new int[1];
        ret = getApi().EnumDev(0, devNum);
        if (ret != 0) {
            return ret;
        }
        if (devNum[0] <= 0) {
            return -97; //没有设备
        }
        long[] handle = new long[1];
        // Only index 0 is opened; mHandle is set only when this returns 0.
        ret = getApi().OpenDev(0, handle);
        if (ret == 0) {
            mHandle = handle[0];
        }
        return ret;
    }

    @Override
    protected int getChipType() {
        return 16;
    }

    @Override
    protected boolean isDevOnline(int errCode) throws RemoteException {
        // For -1, -101 or -9 the device is reopened, and it counts as online if that yields a
        // nonzero handle; other codes report offline without retrying.
        if (errCode == -1 || errCode == -101 || errCode == -9) {
            selfOpenDev();
            if (mHandle == 0)
                return false;
            else
                return true;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private int init() {
        try {
            File vhsmFile = vhsmBean.getVhsmDatFile();
            byte[] vhsmFilePath = vhsmFile.getAbsolutePath().getBytes();
            String pwd = vhsmBean.getVhsmPwd();
            String id = vhsmBean.getId();
            // Lengths come from the byte arrays, not the strings, so non-ASCII text is measured
            // correctly.
            return ((VhsmJniApi) getApi()).InitModule(vhsmFilePath, vhsmFilePath.length,
                    pwd.getBytes(), pwd.getBytes().length, id.getBytes(),
                    id.getBytes().length);
        } catch (VhsmBean.VhsmBeanException e) {
            e.printStackTrace();
            return vhsmBean.handleVhsmBeanException(e);
        }
    }

}
