/*
 * Reads and writes device parameter segments in a three-step command exchange. requestSegmentInfo
 * announces the operation, segment and size and stores the size the device reports. writeSegments
 * or readSegments then transfers the data in chunks at rising offsets, and sendSegmentCommand
 * sends a closing command. Each step sends a CommandFrame through PosCommBase, waits with
 * receiveCommandWaitResult(10) and asks service.isResponseSuccess; the first failure ends the
 * sequence with false. The steps share state through configSize, readData and opMode, so one
 * instance must not run two sequences at once.
 */
package com.gardazo.xnpos;

import unnamed.CommandFrame;
import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.PosResponse;

public class CustomParamManager {

    /**
     * Each value is sent as a fixed segment code in the if-chains below (EMV_APP 00, EMV_CAPK 01,
     * CUSTOM1 02, CUSTOM2 03), not by ordinal, so a new value also needs a branch there.
     */
    public enum CustomParamSegment {
        CUSTOM_PARAM_SEG_CUSTOM1, CUSTOM_PARAM_SEG_CUSTOM2, CUSTOM_PARAM_SEG_EMV_APP, CUSTOM_PARAM_SEG_EMV_CAPK
    }

    /**
     * Sent as code 00 for READ and 01 for WRITE.
     */
    enum OpType {
        READ, WRITE
    }

    // 返回的配置大小
    private int configSize = 0;
    /**
     * Hex text of all bytes read, cleared at the start of readSegments and grown by one response
     * per chunk.
     */
    private String readData = "";
    /**
     * Set by requestSegmentInfo and sendSegmentCommand to the operation in progress.
     */
    private OpType opMode = OpType.READ;
    /**
     * Largest number of bytes asked for in one read frame.
     */
    private final static int MAX_SEG_LEN = 128;
    /**
     * Largest number of payload bytes carried by one write frame.
     */
    private final static int MAX_CHUNK_LEN = 100;
    private QPOSService service;

    protected CustomParamManager(QPOSService service) {
        this.service = service;
    }

    /**
     * customParamString is hex with two characters per byte, so 200 characters give a size of 100;
     * an odd length rounds down. An empty string skips the data frames but still sends the request
     * and closing commands.
     */
    protected boolean writeCustomParam(PosCommBase pos, CustomParamSegment customParam, int offset, String customParamString) {
        int customParamSize = customParamString.length();
        customParamSize = customParamSize / 2;
        boolean f = requestSegmentInfo(pos, OpType.WRITE, customParam, customParamSize);
        if (!f) {
            return false;
        }

        f = writeSegments(pos, OpType.WRITE, customParam, offset, customParamString);
        if (!f) {
            return false;
        }

        f = sendSegmentCommand(pos, OpType.WRITE, customParam);
        if (!f) {
            return false;
        }
        return true;
    }

    /**
     * configSize is reset so a size from an earlier sequence does not carry over. For the two EMV
     * segments, the caller's size is sent in the request but is then replaced by the size the
     * device reports.
     */
    protected boolean readCustomParam(PosCommBase pos, CustomParamSegment customParam, int offset, int customParamSize) {
        boolean f;
        configSize = 0;
        f = requestSegmentInfo(pos, OpType.READ, customParam, customParamSize);
        if (!f) {
            return f;
        }

        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK
                || customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            customParamSize = configSize;
        }
        f = readSegments(pos, OpType.READ, customParam, offset, customParamSize);
        if (!f) {
            return f;
        }

        f = sendSegmentCommand(pos, OpType.READ, customParam);
        if (!f) {
            return f;
        }
        // The result callback fires only when all three steps succeed; on failure the caller only
        // gets false.
        service.onCustomParamResult(f, readData);
        return f;
    }

    /// <summary>
    /// 写段
    /// </summary>
    /// <param name="opLogo">操作标识 0x00:读取，0x01：写入</param>
    /// <returns></returns>
    private boolean writeSegments(PosCommBase pos, OpType opLogo, CustomParamSegment customParam, int offset, String customParamString) {
        // Each frame (command 22/160/10) carries the device offset split into four values from
        // high to low, then the chunk length split into two, each converted with
        // HexUtil.intToBytes, followed by the chunk bytes. For example, 250 bytes at offset 0 go
        // out as 100 at 0, 100 at 100 and 50 at 200.
        byte[] paras = new byte[0];

        String aStr = "";

        int customParamSize = customParamString.length() / 2;
        Logger.log("offset: " + offset + ", size: " + customParamSize);
        byte[] arrs = HexUtil.hexToBytes(customParamString);
        int index = 0;

        // 每包最多 MAX_CHUNK_LEN 字节
        while (customParamSize > 0) {
            int tmp = offset;
            int hh = tmp >> 24;
            int hl = (tmp >> 16) & 0xff;
            int lh = (tmp >> 8) & 0xff;
            int ll = tmp & 0xff;
            aStr = HexUtil.bytesToHex(HexUtil.intToBytes(hh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(hl));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(lh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(ll));
            tmp = customParamSize;
            if (tmp > MAX_CHUNK_LEN) {
                tmp = MAX_CHUNK_LEN;
            }
            lh = (tmp >> 8) & 0xff;
            ll = tmp & 0xff;
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(lh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(ll));
            byte[] tmparrs = new byte[tmp];
            // index walks the local array from 0, while offset walks the device address from the
            // caller's start; both advance by the same chunk size.
            System.arraycopy(arrs, index, tmparrs, 0, tmp);
            aStr += HexUtil.bytesToHex(tmparrs);

            paras = HexUtil.hexToBytes(aStr);
            CommandFrame dc = new CommandFrame(22, 160, 10, paras);
            PosResponse uc = null;
            pos.sendCommand(dc);
            uc = pos.receiveCommandWaitResult(10);
    
            boolean f = service.isResponseSuccess(uc);
            // A failure stops mid-transfer: chunks already sent stay sent, and no closing command
            // follows.
            if (!f) {
                return false;
            }
            customParamSize = customParamSize - tmp;
            offset = offset + tmp;
            index = index + tmp;
        }
        return true;
    }

    /// <summary>
    /// 读段
    /// </summary>
    /// <param name="opLogo">操作标识 0x00:读取，0x01：写入</param>
    /// <returns></returns>
    private boolean readSegments(PosCommBase pos, OpType opLogo, CustomParamSegment customParam, int offset, int customParamSize) {
        Logger.log("start read custom param");

        Logger.log("offset: " + offset + ", size: " + customParamSize);
        byte[] paras = new byte[0];
        String aStr = "";
        readData = "";
        // 每包最多读取 MAX_SEG_LEN 字节
        while (customParamSize > 0) {
            int tmp = offset;
            int hh = tmp >> 24;
            int hl = (tmp >> 16) & 0xff;
            int lh = (tmp >> 8) & 0xff;
            int ll = tmp & 0xff;
            aStr = HexUtil.bytesToHex(HexUtil.intToBytes(hh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(hl));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(lh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(ll));
            tmp = customParamSize;
            if (tmp > MAX_SEG_LEN) {
                tmp = MAX_SEG_LEN;
            }
            lh = (tmp >> 8) & 0xff;
            ll = tmp & 0xff;
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(lh));
            aStr += HexUtil.bytesToHex(HexUtil.intToBytes(ll));

            paras = HexUtil.hexToBytes(aStr);
            CommandFrame dc = new CommandFrame(22, 161, 10, paras);
            PosResponse uc = null;
            pos.sendCommand(dc);
            uc = pos.receiveCommandWaitResult(10);
            boolean f = service.isResponseSuccess(uc);
            if (!f) {
                return false;
            }
            customParamSize = customParamSize - tmp;
            offset = offset + tmp;
            // Appends the whole data part of each response, whatever its length.
            readData += HexUtil.bytesToHex(uc.getData(0, uc.getLength()));
        }
        return true;
    }

    /**
     * Parameters are the operation code, the segment code, the size split into four values and a
     * constant 10, sent as command 22/144/10. The response data is converted with
     * HexUtil.bytesToInt into configSize.
     */
    private boolean requestSegmentInfo(PosCommBase pos, OpType opLogo, CustomParamSegment customParam, int customParamSize) {
        byte[] paras = new byte[0];

        String aStr = "";
        opMode = opLogo;
        if (opLogo == OpType.READ) {
            aStr += "00";
        } else {
            aStr += "01";
        }

        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            aStr += "00";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            aStr += "01";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            aStr += "02";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            aStr += "03";
        }

        int tmp = customParamSize;
        int hh = tmp >> 24;
        int hl = (tmp >> 16) & 0xff;
        int lh = (tmp >> 8) & 0xff;
        int ll = tmp & 0xff;
        aStr += HexUtil.bytesToHex(HexUtil.intToBytes(hh));
        aStr += HexUtil.bytesToHex(HexUtil.intToBytes(hl));
        aStr += HexUtil.bytesToHex(HexUtil.intToBytes(lh));
        aStr += HexUtil.bytesToHex(HexUtil.intToBytes(ll));
        aStr += "10";
        paras = HexUtil.hexToBytes(aStr);
        CommandFrame dc = new CommandFrame(22, 144, 10, paras);
        PosResponse uc = null;
        pos.sendCommand(dc);
        uc = pos.receiveCommandWaitResult(10);
        boolean f = service.isResponseSuccess(uc);
        if (!f) {
            return false;
        }
        byte[] arrs = uc.getData(0, uc.getLength());
        Logger.log("save custom param: " + HexUtil.bytesToHex(arrs));
        configSize = HexUtil.bytesToInt(arrs);
        Logger.log("config size: " + configSize);
        return true;
    }

    /**
     * Sends only the operation and segment codes as command 22/145/10, which ends a read or write
     * sequence.
     */
    private boolean sendSegmentCommand(PosCommBase pos, OpType opLogo, CustomParamSegment customParam) {
        byte[] paras = new byte[0];

        String aStr = "";
        opMode = opLogo;
        if (opLogo == OpType.READ) {
            aStr += "00";
        } else {
            aStr += "01";
        }

        if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_APP) {
            aStr += "00";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_EMV_CAPK) {
            aStr += "01";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM1) {
            aStr += "02";
        } else if (customParam == CustomParamSegment.CUSTOM_PARAM_SEG_CUSTOM2) {
            aStr += "03";
        }

        paras = HexUtil.hexToBytes(aStr);
        CommandFrame dc = new CommandFrame(22, 145, 10, paras);
        PosResponse uc = null;
        pos.sendCommand(dc);
        uc = pos.receiveCommandWaitResult(10);
        
        boolean f = service.isResponseSuccess(uc);
        if (!f) {
            return false;
        }
        return true;
    }
}
