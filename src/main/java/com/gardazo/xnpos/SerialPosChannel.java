/*
 * Implements PosCommBase over a serial port chosen by name from the gnu.io port list and set to
 * 115200 baud, 8 data bits, 1 stop bit and no parity. write sends and flushes the bytes and
 * records success. read only runs after such a write, then polls the input into a 2048-byte buffer
 * and passes the whole buffer to a frame parser or a short-message parser, chosen by the busy
 * flag. Parsers return empty to keep reading, return a full reply to stop, or set the quit flag to
 * give up, so failures reach callers as empty arrays. The connection-related overrides at the end
 * do nothing or return fixed values.
 */
package com.gardazo.xnpos;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import unnamed.HexUtil;
import unnamed.MacUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Serial-port channel, reached through getInstance. Replies are read by polling the input stream
 * and parsing the bytes as either "DP" frames or 'M' short messages.
 */
public class SerialPosChannel extends PosCommBase {

    /**
     * 退出代碼
     * <p>
     * <ul>
     * <li>SUCCESS - 成功</li>
     * <li>FAIL - 失敗</li>
     * <li>LOWPOWER - 低功率</li>
     * <li>PACKED_ERROR - 包錯誤</li>
     * </ul>
     */
    public enum ResultCode {
        SUCCESS, FAIL, LOWPOWER, PACKED_ERROR
    }

    /**
     * 通道对象实例
     */
    private static SerialPosChannel instance = null;

    private SerialPort serialPort = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    public InputStream rxStream = null;
    public OutputStream txStream = null;
    private boolean busy = false;
    /**
     * open matches this name exactly and case-sensitively; setPortName only affects the next open.
     */
    private String portName = "COM4";


    protected void setPortName(String name) {
        portName = name;
    }

    protected String getPortName() {
        return portName;
    }

    /**
     * 得到一个通道对象实例
     */
    public static SerialPosChannel getInstance() {
        if (instance == null) {
            instance = new SerialPosChannel();
        }
        return instance;
    }

    /**
     * 打開通道連接
     *
     * @return 連接成功返回 true，否則返回 false
     */
    @Override
    public boolean open() {

        // Walks every port identifier, and only a serial port whose name equals portName is
        // opened, with owner name "PcSDKJavaDemo" and a 2000 ms timeout. The result is false if no
        // port matches or if opening or configuring throws; the streams are stored before the
        // parameters are set, so close still releases them after a configuration failure.
        Enumeration comList = null;

        CommPortIdentifier portId = null;

        SerialPort serialPort = null;

        comList = CommPortIdentifier.getPortIdentifiers();
        while (comList.hasMoreElements()) {
            portId = (CommPortIdentifier) comList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                System.out.println("portID:" + portId.getName());
                if (portId.getName().equals(portName)) {
                    try {
                        serialPort = (SerialPort) portId.open("PcSDKJavaDemo", 2000);
                        this.serialPort = serialPort;
                        outputStream = serialPort.getOutputStream();
                        inputStream = serialPort.getInputStream();
                        serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE);// 设置串口参数
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            }
        }

        return false;

    }

    /**
     * 關閉通道連接
     */
    @Override
    public void close() {
        // Setting the quit flag first lets a readResponse loop on another thread leave its
        // polling. An IOException from closing a stream is only printed, and it skips the closes
        // after it.
        setQuitRequested(true);

        try {
            if (serialPort != null) {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                serialPort.close();
                serialPort = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 是否按帧格式（以 "DP" 开头）解析接收数据
     *
     * @retval true 按帧格式解析
     * @retval false 按短报文格式解析
     */
    @Override
    protected boolean isReady() {
        // setReady is the only writer of busy; true makes readResponse use parseFrame.
        return busy;
    }

    @Override
    protected void setReady(boolean update) {
        busy = update;
    }

    /**
     * Each reply is assembled from index 0; only receiveLength is reset between replies, not the
     * contents.
     */
    private byte[] receiveBuffer = new byte[2048];
    private int receiveLength = 0;
    private boolean stopReceive = true;
    /**
     * Buffer length seen by the previous parseShortFrame call.
     */
    private int lastLength = 0;

    /**
     * 從通道讀取原始數據
     */
    private byte[] readResponse(InputStream in) throws IOException {
        // Clearing the quit flag means a flag left by an earlier abandoned reply or by close does
        // not end this read at once.
        this.receiveLength = 0;
        this.setQuitRequested(false);
        byte[] res = new byte[0];
        int len = 0;
        stopReceive = false;
        lastLength = 0;
        // Polls available() without sleeping. It leaves only when a parser returns a complete
        // reply or the quit flag is set, either by a parser, by a full buffer or by close.
        do {
            if (stopReceive) {
                break;
            } else {
                len = in.available();
            }
            if (len != 0) {
                // A full buffer abandons the reply rather than dropping bytes.
                int space = receiveBuffer.length - receiveLength;
                if (space <= 0) {
                    setQuitRequested(true);
                    res = new byte[0];
                    break;
                }
                byte[] buffer = new byte[1024];
                // Reads at most 1024 bytes and never past the buffer's end; with 1500 bytes
                // stored, space is 548 and limits this read to 548.
                int bytes = in.read(buffer, 0, Math.min(buffer.length, space));
                if (bytes <= 0) {
                    continue;
                }
                System.arraycopy(buffer, 0, receiveBuffer, receiveLength, bytes);
                receiveLength += bytes;

                // Each pass re-parses the entire accumulated buffer from its first byte.
                if (this.isReady()) {
// 逐帧解析
                    res = this.parseFrame();
                } else {
// 解析为连续报文
                    res = this.parseMessage();
                }
                if (this.isQuitRequested()) {
                    break;
                }
                if (res != null && res.length > 0) {
                    break;
                }

            }
        } while (!this.isQuitRequested());
        return res;
    }

    @Override
    public byte[] read() {
        // Without a successful write since the last write attempt, this returns empty without
        // touching the stream; any exception during reading also yields empty.
        if (!written) {
            return new byte[0];
        }
        try {
            return readResponse(inputStream);
        } catch (Exception e) {
            return new byte[0];
        }

    }


    /**
     * Expects 0x44 0x50 in bytes 0-1, a length in bytes 4-5 read with HexUtil.bytesToInt, a total
     * size of length + 12 and a check byte at index 11. With fewer than 6 bytes, len stays 0, so
     * completion then needs 12 bytes.
     */
    private byte[] parseFrame() {
        byte data[] = new byte[0];
        try {
            byte len_bytes[] = new byte[2];
            byte crc = 0;
            int len = 0;
            if (receiveLength >= 6) {
                if (receiveBuffer[0] != 0x44) {
                    setQuitRequested(true);
                    return new byte[0];
                }
                if (receiveBuffer[1] != 0x50) {
                    setQuitRequested(true);
                    return new byte[0];
                }
                int ppos = 4;
                for (int i = 0; i < len_bytes.length; i++) {
                    if (isQuitRequested()) {
                        return new byte[0];
                    }
                    len_bytes[i] = receiveBuffer[ppos++];
                }
                len = HexUtil.bytesToInt(len_bytes);
            }
            // A frame is complete once len + 12 bytes have arrived: for example, 15 bytes for
            // len = 3; bytes after it are not part of it. Fewer bytes return empty so the caller
            // keeps reading.
            if (!((receiveLength >= 13 || len == 0) && (receiveLength >= (len + 12)))) {
                return data;
            }
            byte[] out_data = new byte[len + 12];
            System.arraycopy(receiveBuffer, 0, out_data, 0, (len + 12));
            // 第 11 字节为其余字节的异或校验
            for (int i = 0; i < out_data.length; i++) {
                if (i != 11) {
                    crc ^= out_data[i];
                }
            }
            // A bad check byte abandons the whole reply instead of waiting for more bytes.
            if (crc != out_data[11]) {
                setQuitRequested(true);
                return new byte[0];
            }
            return out_data;
        } catch (Exception e) {
            setQuitRequested(true);
            data = new byte[0];
            e.printStackTrace();
            return data;
        }

    }

    /**
     * Turns any quit request set while parsing into an empty result, so the caller stops with
     * nothing.
     */
    private byte[] parseMessage() {
        byte data[] = new byte[0];
        data = this.parseShortFrame();
        if (isQuitRequested()) {
            return new byte[0];
        }
        return data;
    }

    /**
     * Expects MacUtil.HEAD in byte 0 and a length in bytes 1-2, with a total of length + 4. For
     * example, 0x00 0x05 needs 9 bytes: 8 bytes wait, exactly 9 returns them, and 10 abandons the
     * reply.
     */
    private byte[] parseShortFrame() {

        byte data[] = new byte[0];
        try {
            int need_read_len = 0;
            int len = receiveLength;
            if (len > 0 && len != lastLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(receiveBuffer, 0, prbuf, 0, len);
            }
            lastLength = len;
            if (len <= 3) {
                return data;
            }
            if (receiveBuffer[0] != MacUtil.HEAD) {
                setQuitRequested(true);
                return new byte[0];
            }
            need_read_len = receiveBuffer[2];
            if (need_read_len < 0) {
                // Java bytes are signed, so 0xC8 reads as -56 and becomes 200 here.
                need_read_len += 256;
            }
            need_read_len += receiveBuffer[1] * 256;
            need_read_len += 4;
            if (need_read_len == len) {
                data = new byte[len];
                System.arraycopy(receiveBuffer, 0, data, 0, len);
                return data;
            }
            if (need_read_len < len) {
                setQuitRequested(true);
                return new byte[0];
            }
            return data;
        } catch (Exception e) {
            data = new byte[0];
            setQuitRequested(true);
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Set by write and setWriteMode; read returns empty while it is false.
     */
    private boolean written = false;

    /**
     * 設置通道的寫入狀態
     *
     * @param isWrite 寫入成功為 true，否則為 false
     */
    @Override
    public void setWriteMode(boolean isWrite) {
        written = isWrite;
    }

    /**
     * 將原始數據寫入通道
     *
     * @param data 準備寫入的數據
     */
    @Override
    public void write(byte[] data) {
        // Cleared before sending so a failed write leaves read returning empty; the IOException is
        // dropped, so callers only see the failure as an empty read.
        written = false;
        this.setWriteMode(false);
        try {
            outputStream.write(data);
            outputStream.flush();
            written = true;
            this.setWriteMode(true);
        } catch (IOException e) {
        }
    }

    @Override
    protected void initConnection(String address) {

    }

    protected void receivePacket() {

    }

    @Override
    protected void release() {

    }

    @Override
    protected boolean isConnected() {
        // Always false, even while the port is open.
        return false;
    }

    @Override
    protected String getAddress() {
        // Always null; the port is found by portName instead.
        return null;
    }

}
