/* Stand-in for the terminal maker's SDK type EmvTransInfo (the N910 SDK can't be had). The transaction state the EMV kernel reports. */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.ModuleType;
import com.newland.mtype.tlv.TLVPackage;

import java.util.Map;

/** A snapshot of the running EMV transaction, handed to each callback. */
public class EmvTransInfo {
    /** One candidate application. */
    public static class AIDSelect {
        private final String name;
        private final byte[] aid;

        public AIDSelect(String name, byte[] aid) {
            this.name = name;
            this.aid = aid;
        }

        public String getName() {
            return name;
        }

        public byte[] getAid() {
            return aid;
        }
    }

    private int errorcode;
    private int emvrsltCode;
    private int executeRslt;
    private byte[] terminal_capabilities;
    private byte[] modulus;
    private byte[] exponent;
    private byte[] cvmRslt;
    private byte[] track_2_eqv_data;
    private String cardNo;
    private byte cvm;
    private EmvPinInputType emvPinInputType;
    private int offlinePwdCount;
    private Map<byte[], AIDSelect> aidSelectMap;
    private ModuleType openCardType;
    private TLVPackage externalPackage;

    /** 0, or a negative error: -5 application blocked, -9 denied, -15 see phone, -18 card blocked. */
    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    /** The kernel's outcome code (0, or the error that ended it). */
    public int getEmvrsltCode() {
        return emvrsltCode;
    }

    public void setEmvrsltCode(int emvrsltCode) {
        this.emvrsltCode = emvrsltCode;
    }

    /** The card's last cryptogram: 0 TC (approved), 1 ARQC (online), 2 AAC (declined), 255 aborted. */
    public int getExecuteRslt() {
        return executeRslt;
    }

    public void setExecuteRslt(int executeRslt) {
        this.executeRslt = executeRslt;
    }

    public byte[] getTerminal_capabilities() {
        return terminal_capabilities;
    }

    public void setTerminal_capabilities(byte[] terminal_capabilities) {
        this.terminal_capabilities = terminal_capabilities;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }

    /** Tag 9F34. */
    public byte[] getCvmRslt() {
        return cvmRslt;
    }

    public void setCvmRslt(byte[] cvmRslt) {
        this.cvmRslt = cvmRslt;
    }

    /** Tag 57. */
    public byte[] getTrack_2_eqv_data() {
        return track_2_eqv_data;
    }

    public void setTrack_2_eqv_data(byte[] track_2_eqv_data) {
        this.track_2_eqv_data = track_2_eqv_data;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /** Contactless CVM: 0 none, 2 online PIN, 32 (0x20) on the cardholder's phone. */
    public byte getCvm() {
        return cvm;
    }

    public void setCvm(byte cvm) {
        this.cvm = cvm;
    }

    public EmvPinInputType getEmvPinInputType() {
        return emvPinInputType;
    }

    public void setEmvPinInputType(EmvPinInputType emvPinInputType) {
        this.emvPinInputType = emvPinInputType;
    }

    public int getOfflinePwdCount() {
        return offlinePwdCount;
    }

    public void setOfflinePwdCount(int offlinePwdCount) {
        this.offlinePwdCount = offlinePwdCount;
    }

    public Map<byte[], AIDSelect> getAidSelectMap() {
        return aidSelectMap;
    }

    public void setAidSelectMap(Map<byte[], AIDSelect> aidSelectMap) {
        this.aidSelectMap = aidSelectMap;
    }

    public ModuleType getOpenCardType() {
        return openCardType;
    }

    public void setOpenCardType(ModuleType openCardType) {
        this.openCardType = openCardType;
    }

    /** A package the caller may add its own tags to. */
    public TLVPackage getExternalPackage() {
        return externalPackage;
    }

    public void setExternalPackage(TLVPackage externalPackage) {
        this.externalPackage = externalPackage;
    }
}
