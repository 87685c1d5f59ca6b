/*
 * Carries one vhsm's card id, id, dat file and password in final fields. The file and password
 * getters check their value on every read and throw VhsmBeanException with RET_FILE_NOT_FOUND or
 * RET_NO_PWD. handleVhsmBeanException turns that exception back into the int code.
 */
package com.ralvalor.multichip.process.vhsm;

import java.io.File;

/**
 * One vhsm: the card it serves, its id, its dat file and its password. The file and password
 * getters throw VhsmBeanException once the bean is no longer valid.
 */
public class VhsmBean {
    public static final int RET_FILE_NOT_FOUND = -98;
    public static final int RET_NO_PWD = -99;

    private final String cardId;
    private final String id;
    private final File vhsmDatFile;
    private final String vhsmPwd;

    public VhsmBean(String cardId, String id, File vhsmDatFile, String vhsmPwd) {
        this.cardId = cardId;
        this.id = id;
        this.vhsmDatFile = vhsmDatFile;
        this.vhsmPwd = vhsmPwd;
    }

    public String getCardId() {
        return cardId;
    }

    public String getId() {
        return id;
    }

    public File getVhsmDatFile() throws VhsmBeanException {
        // Checked at each call, so a file deleted after construction, or a path naming a
        // directory, fails here.
        if (vhsmDatFile == null || !vhsmDatFile.isFile()) {
            throw new VhsmBeanException(RET_FILE_NOT_FOUND, "vhsm file not found: " + vhsmDatFile);
        }
        return vhsmDatFile;
    }

    public String getVhsmPwd() throws VhsmBeanException {
        // A null and an empty password both give RET_NO_PWD.
        if (vhsmPwd == null || vhsmPwd.isEmpty()) {
            throw new VhsmBeanException(RET_NO_PWD, "vhsm has no password");
        }
        return vhsmPwd;
    }

    public int handleVhsmBeanException(VhsmBeanException e) {
        // Returns only the exception's code; the bean's own fields play no part.
        return e.code;
    }

    public static class VhsmBeanException extends Exception {
        private final int code;

        public VhsmBeanException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
