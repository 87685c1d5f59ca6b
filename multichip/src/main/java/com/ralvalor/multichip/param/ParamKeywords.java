/*
 * Holds the shared string names for parameter entries and operations, so that every class reading
 * or writing these entries uses the same text. Every constant is a compile-time literal, so Java
 * copies its value into each class that uses it, and any class still holding the old value must be
 * rebuilt after a change. The KEY_METHOD_ strings name operations, while the other KEY_ strings
 * name argument and result entries. Nothing here ties a key to a value type or checks one.
 */
package com.ralvalor.multichip.param;

public class ParamKeywords {

    public static final String KEY_int_ret = "ret";
    public static final String KEY_String_cardId = "cardId";
    public static final String KEY_int_cardType = "cardType";
    public static final String KEY_int_status = "status";
    public static final String KEY_Binder_messenger ="messenger";
    public static final String KEY_String_method = "method";
    public static final String KEY_Binder_Binder = "Binder";
    public static final String KEY_int_role = "role";
    public static final String KEY_String_pin = "pin";
    public static final String KEY_int_containerId = "containerId";
    public static final String KEY_containerName = "containerName";
    public static final String KEY_int_bits = "bits";
    public static final String KEY_int_dataLen = "dataLen";
    public static final String KEY_byteArray_usn = "usn";
    public static final String KEY_byteArray_dataIn = "dataIn";
    public static final String KEY_byteArray_usnlockCode = "usnlockCode";
    public static final String KEY_String_newPin = "newPin";
    public static final String KEY_ParcelableArrayList_Bundle = "BundleList";
    public static final String KEY_Parcelable_JniApiParam = "JniApiParam";
    public static final String KEY_String_chipName = "chipName";
    public static final String KEY_String_value = "value";
    public static final String KEY_HashMap_map = "map";
    /**
     * KEY_boolean_flag and KEY_int_flag share the text "flag", so in one Bundle or map a put under
     * either replaces the value stored under the other.
     */
    public static final String KEY_boolean_flag = "flag";
    public static final String KEY_int_flag = "flag";
    public static final String KEY_String_stop = "stop";
    public static final String KEY_Bundle_bundle = "bundle";
    /**
     * These two values are also operation-like names but carry the KEY_String_ prefix, so search
     * by value as well as by prefix.
     */
    public static final String KEY_String_GetMultiJniApiBinder = "GetMultiJniApiBinder";
    public static final String KEY_String_GetDefaultVhsm = "GetDefaultVhsm";
    public static final String KEY_boolean_isPersistence = "isPersistence";
    public static final String KEY_byte_kID = "kID";
    public static final String KEY_byteArray_IV = "IV";
    public static final String KEY_byteArray_dataOut = "dataOut";

    /**
     * Operation names start here; renaming a constant changes nothing at runtime, but editing its
     * string changes the name that is sent and matched.
     */
    public static final String KEY_METHOD_GetJniApiBinder = "GetJniApiBinder";
    public static final String KEY_METHOD_GetBinder = "GetBinder";
    public static final String KEY_METHOD_importCert = "importCert";
    public static final String KEY_METHOD_genSM2KeyPair = "genSM2KeyPair";
    public static final String KEY_METHOD_genExchangeSM2KeyPair = "genExchangeSM2KeyPair";
    public static final String KEY_METHOD_genRSAKeyPair = "genRSAKeyPair";
    public static final String KEY_METHOD_genExchangeRSAKeyPair = "genExchangeRSAKeyPair";
    public static final String KEY_METHOD_createContainer = "createContainer";
    public static final String KEY_METHOD_UnlockPinUseUsn = "UnlockPinUseUsn";
    public static final String KEY_METHOD_registerListener = "registerListener";
    /**
     * The text sent is sendCardStatus, not the constant's name, so trace callers by this value.
     */
    public static final String KEY_METHOD_sendSafeCardStatus = "sendCardStatus";
    //获取安全卡状态的Binder对象
    public static final String KEY_METHOD_CardStatusBinder = "CardStatusBinder";
    public static final String KEY_METHOD_clearContainer = "clearContainer";
    public static final String KEY_METHOD_makeByType = "makeByType";
    public static final String KEY_METHOD_cardProcessRegister = "cardProcessRegister";
    public static final String KEY_METHOD_SPICONFIG = "SpiConfig";
    public static final String KEY_METHOD_GetAllAsync = "GetAllAsync";
    /**
     * Likewise the value is setProvideCard, and its getter's value below is getProvideCardFlag.
     */
    public static final String KEY_METHOD_setSingleChipCanUseFlag = "setProvideCard";
    public static final String KEY_METHOD_getSingleChipCanUseFlag = "getProvideCardFlag";
    public static final String KEY_METHOD_CreateDefaultVhsm = "CreateDefaultVhsm";
    public static final String KEY_METHOD_SendClientProxy = "SendClientProxy";
    public static final String KEY_METHOD_SM4 = "SM4";
    public static final String KEY_METHOD_SetCardChangeListener = "SetCardChangeListener";
    public static final String KEY_METHOD_CcSetLogFlag = "CcSetLogFlag";


    /**
     * This is an action string rather than a key, written as one underscore-joined token and
     * compared exactly as written.
     */
    public static final String ACTION_CardStatusServiceStart = "com_ralvalor_multichip_CardStatusServiceStart";

    //设置vhsm 文件地址
    public static final String KEY_METHOD_VHSM_CUSTOM_PATH = "SetvhsmCustomPath";
    public static final String KEY_VHSM_PATH = "vhsmPath";
    /**
     * VHSM_PRI_PATH lacks the KEY_ prefix yet holds a key string like its neighbours.
     */
    public static final String VHSM_PRI_PATH = "vhsmPriPath";
    public static final String KEY_String_vhsmId = "vhsmId";

    //初始化vhsm
    public static final String KEY_METHOD_INIT_VHSM="initVhsm";
    public static final String KEY_INIT_VHSM_PARAM="initVhsmParam";
    public static final String KEY_INIT_VHSM_TYPE="initVhsmType";

    //设置服务器信息
    public static final String KEY_METHOD_SET_SERVER_INFO="setServerInfo";
    public static final String KEY_SERVER_INFO="serverInfo";

    //获取vhsmid
    public static final String KEY_METHOD_GET_VHSM_VIRTUALLYID = "getVhsmVirtuallyId";

    //更新服务器信息
    public static final String KEY_METHOD_UPDATE_SERVER_INFO = "updateServerInfo";


    /**
     * Value 1 is bit 0, so it works both as a plain code and as a mask bit.
     */
    public static final int FLAG_MSG_SERVER_DEATH = 0x01;

    /**
     * These names are short lowercase entries; their prefix matches the SpiConfig method value
     * above, but nothing in this class links them.
     */
    public static final String SPICONFIG_INT0       = "int0";
    public static final String SPICONFIG_INT1       = "int1";
    public static final String SPICONFIG_POR      = "por";
    public static final String SPICONFIG_POWER      = "power";
    public static final String SPICONFIG_QWK        = "qwk";
    public static final String SPICONFIG_SPEED      = "speed";
    /**
     * Unlike the six short names above it, this value repeats the prefix inside its own text.
     */
    public static final String SPICONFIG_SUPPORT_CHIPTYPE   = "spiconfig_support_chiptype";
    /**
     * The result entry uses the same prefixed text style, so it cannot collide with the short
     * names above.
     */
    public static final String KEY_SPICONFIG_RET   = "spiconfig_ret";

}
