/*
 * Holds the transport-independent request and reply logic of a POS link, leaving open, close,
 * read, write and connection setup to subclasses such as BluetoothPosComm. A command goes out
 * through sendCommand or sendData to write. The reply is read on a short-lived ReceiveTask thread
 * while the caller polls packetReady in 1 ms steps; on timeout the caller sets the quit flag that
 * the subclass read loop watches. receiveCommandWaitResult builds on this for replies that need
 * follow-up frames. A firmware upgrade needs setUpgradeData first, after which upgradeDevice
 * replays the stored records by opening, writing, waiting and closing through the same subclass
 * methods.
 */
package com.gardazo.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

import unnamed.Logger;
import unnamed.CommandFrame;
import unnamed.PosResponse;
import unnamed.MacUtil;
import unnamed.HexUtil;

public abstract class PosCommBase {
	public enum UpgradeResult {
		SUCCESS, FAIL, LOWPOWER, PACKED_ERROR,AGAIN
	}

	/**
	 * Set by the ReceiveTask thread and polled by the waiting thread, hence volatile.
	 */
	private volatile boolean packetReady = false;
	private boolean crcError = false;
	/**
	 * Shared with the subclass loops in open and read: setting it makes them stop waiting, and the
	 * receive methods set it on timeout.
	 */
	private volatile boolean quitRequested = false;
	private int timeout = 10;
	private MacUtil packet = null;
	private boolean ready = false;
	private boolean receiver = true;
	private boolean autoBond = true;
	private int bondTime = 20;
	private Context context;
	private boolean writeMode = false;
	/**
	 * Seconds added to each wait in receiveCommandWaitResult.
	 */
	private int extraDelay = 5;
	private CommandFrame sentCommand = null;
	private boolean usb = false;
	private boolean usbUpgrade = false;

	protected int getConnectCount() {
		return connectCount;
	}
	protected void setConnectCount(int connectCount) {
		this.connectCount = connectCount;
	}
	protected int getWhatConnectCount() {
		return whatConnectCount;
	}
	protected void setWhatConnectCount(int whatConnectCount) {
		this.whatConnectCount = whatConnectCount;
	}
	private int whatConnectCount = 0;
	private int connectCount = 1;

	protected boolean isWriteMode() {
		return writeMode;
	}

	public void setWriteMode(boolean isWrite) {
		this.writeMode = isWrite;
	}

	protected Context getContext() {
		return context;
	}

	protected boolean isUsb() {
		return usb;
	}

	protected void setUsb(boolean isUsb) {
		this.usb = isUsb;
	}

	protected boolean initContext(Context context) {
		this.context = context;
		return true;
	}

	protected boolean isConnecting() { return false; }

	protected int getBondTime() {
		return bondTime;
	}

	protected void setBondTime(int bondtime) {
		this.bondTime = bondtime;
	}

	protected boolean isAutoBond() {
		return autoBond;
	}

	protected void setAutoBond(boolean autoBondBeforeConnect) {
		this.autoBond = autoBondBeforeConnect;
	}

	public boolean isReceiver() {
		return receiver;
	}

	public void setReceiver(boolean isReceiver) {
		this.receiver = isReceiver;
	}

	protected boolean isReady() {
		return ready;
	}

	protected void setReady(boolean update) {
		this.ready = update;
	}

	/**
	 * Runs before every receive so a packet, CRC flag or quit request left from an earlier
	 * exchange is not taken for the new one.
	 */
	private void resetState() {
		setQuitRequested(false);
		packet = null;
		setCrcError(false);
		packetReady = false;
		lastPacket = new byte[0];
	}

	public boolean isCrcError() {
		return crcError;
	}

	public void setCrcError(boolean crcError) {
		this.crcError = crcError;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isQuitRequested() {
		return quitRequested;
	}

	public void setQuitRequested(boolean needQuit) {
		quitRequested = needQuit;
	}

	protected boolean active = true;

	protected void setActive(boolean flag) {
		active = flag;
	}

	protected boolean isActive() {
		return active;
	}

	protected void setAddress(String address) {

	}

	protected void clearReadBuffer(){};

	protected Set<BluetoothSocket> getSockets() {
		return null;
	};

	protected void setDebug(boolean flag){};

	protected abstract boolean isConnected();

	protected abstract String getAddress();

	protected abstract void initConnection(String address);

	public abstract boolean open();

	public abstract void close();

	public abstract byte[] read();

	public abstract void write(byte[] data);

	protected abstract void release();

	private byte[] lastPacket = new byte[0];

	/**
	 * Keeps the raw bytes in lastPacket for receiveUpgradeData, which returns them unparsed.
	 */
	private MacUtil receivePacket() {
		Logger.info("receivePacket====");
		byte[] data = read();
		lastPacket = data;
		return new MacUtil(data);
	}

	private void sendPacket(byte[] data) {
		write(data);
	}

	public void sendCommand(CommandFrame frame) {
		setWriteMode(false);
		setReady(false);
		sentCommand = frame;
		sendPacket(frame.getBytes());
	}
	protected void sendData(byte[] paras) {
		setWriteMode(false);
		setReady(false);
		sendPacket(paras);
	}

	/**
	 * Runs the blocking read off the caller's thread; packetReady is set even when read returns an
	 * empty array, which the waiters treat as no result.
	 */
	class ReceiveTask implements Runnable {
		private ReceiveTask() {
		}

		@Override
		public void run() {
			try {
				packet = receivePacket();
				packetReady = true;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.info("Vpos: receivePacket Exception");
			}
		}
	}

	/**
	 * Returns a PosResponse only for a non-empty packet with a valid CRC; an invalid CRC sets
	 * crcError and gives null, as do timeout and quit.
	 */
	private PosResponse receiveCommand(int delay) {
		PosResponse retval = null;

		resetState();
		Thread receivePacket = new Thread(new ReceiveTask());
		receivePacket.start();

		// The delay in seconds becomes ticks of at least 1 ms each; e.g. delay 15 gives 15000
		// ticks.
		int tie = delay * 1000;
		while (true) {
			if (packetReady) {
				if (packet != null && packet.getBytes().length != 0) {
					if (packet.isCrcValid()) {
						retval = new PosResponse(packet);
						setCrcError(false);
					} else {
						Logger.info("Vpos: read packet crc error");
						setCrcError(true);
					}
				}
				return retval;
			}
			tie--;
			sleepMs(1);
			if (tie == 0) {
				break;
			}
			if (isQuitRequested()) {
				break;
			}
		}

		Logger.info("[Vpos] receiveCommand: timeout: "
				+ isQuitRequested() + ", tie: " + tie);
		// Setting quit makes the subclass read loop return, and the join waits for the worker to
		// end so it cannot overwrite packet or packetReady later.
		setQuitRequested(true);
		receivePacket.interrupt();
		try {
			receivePacket.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		receivePacket = null;

		return retval;
	}

	/**
	 * 
	 * @Description parse the byte to PosResponse type
	 * @param data
	 *            data from POS device
	 * @return if available return PosResponse type,else null
	 */
	protected PosResponse parseResponse(byte[] data){
		// Same CRC check as receiveCommand, applied to bytes already at hand, with no thread and
		// no wait.
		PosResponse retval = null;
		MacUtil packet = new MacUtil(data);

		if (packet != null && packet.getBytes().length != 0) {
			if (packet.isCrcValid()) {
				retval = new PosResponse(packet);
				setCrcError(false);
			} else {
				Logger.info("Vpos: read packet crc error");
				setCrcError(true);
			}
		}
		return retval;
	}
	/**
	 * read data from inputstream and own logic then return the data
	 * 
	 * @param delay
	 * @return the data that was parsed from stream
	 */
	public PosResponse receiveCommandWaitResult(int delay){
		PosResponse retval = null;
		try {
			// The first wait lasts delay plus extraDelay seconds; delay 10 with the default of 5
			// gives 15000 ticks.
			retval = receiveCommand(delay + extraDelay);
			if (null == retval) {
				// On timeout the receiver flag is set back and the buffer cleared before null is
				// returned.
				Logger.info("[Vpos] receiveCommandWaitResult time out");
				if (retval == null) {
					setReceiver(true);
					clearReadBuffer();
					Logger.verbose("receiveCommandWaitResult(1)setReceiver(true);");
					return retval;
				}
			}
			setQuitRequested(false);
			int tie = (delay + extraDelay) * 1000;
			// While the reply type is 0x23, each round sends a 0x22 frame ending in 0x0f and waits
			// 13 + extraDelay seconds; a reply restarts the check, while no reply leads to one
			// 0x22 frame ending in 0x0c whose reply within 2 seconds ends the loop; tie counts
			// rounds here.
			while (retval.getType() == 0x23) {
				tie--;
				sleepMs(1);

				if (tie == 0) {
					retval = null;
					break;
				} else if (isQuitRequested()) {
					retval = null;
					break;
				}
				CommandFrame frame = new CommandFrame(0x22, 0x00, 0x00, 0x0f);
				sendCommand(frame);
				retval = null;
				retval = receiveCommand(13 + extraDelay);
				if (retval != null) {
					continue;
				}
				frame = new CommandFrame(0x22, 0x00, 0x00, 0x0c);
				sendCommand(frame);
				retval = null;
				retval = receiveCommand(2);
				break;
			}
			// For type 0x36 each reply's data is gathered in a 20480-byte buffer, asking for the
			// next part with a 0x36 frame until a reply of another type comes; that last reply's
			// data is appended too.
			if (null != retval && retval.getType()==0x36) {
				int comdCode = retval.getCommandCode();
				int comdSubCode = retval.getSubCode();
				byte[] paras = new byte[10240*2];
				int index = 0;
				System.arraycopy(
						retval.getData(0, retval.getDataLength()),
						0,
						paras, index, retval.getDataLength());
				index += retval.getDataLength();
				tie = 15000;
				while (retval.getType() == 0x36) {
					tie--;
					sleepMs(1);
					if (tie == 0) {
						retval = null;
						break;
					} else if (isQuitRequested()) {
						retval = null;
						break;
					}
					CommandFrame frame = new CommandFrame(0x36, 0x00,
							0x00, 0x0f);
					sendCommand(frame);
					retval = null;
					retval = receiveCommand(15 + extraDelay);
					if (retval != null) {

					} else {
						break;
					}
					// A part that would overflow the buffer ends the gathering with null instead
					// of writing past it.
					if (retval.getDataLength() < 0
							|| index + retval.getDataLength() > paras.length) {
						Logger.info("Vpos: receiveCommandWaitResult data too long");
						retval = null;
						break;
					}
					System.arraycopy(
							retval.getData(0, retval.getDataLength()),
							0,
							paras, index, retval.getDataLength());
					index += retval.getDataLength();
				}
				// The gathered bytes become one packet of type 0x24 with the first reply's command
				// and sub codes; e.g. parts of 1000, 1000 and 200 bytes give a 2200-byte data
				// field.
				if (retval != null) {
					byte[] ss = new byte[index];
					System.arraycopy(paras, 0, ss, 0, index);
					packet = new MacUtil(paras.length);
					packet.setType((byte) 0x24);
					packet.setCommandCode((byte) comdCode);
					packet.setSubCode((byte) comdSubCode);
					packet.setTimeout((byte) 0x0f);
					packet.setData(ss);
					packet.pack();
					retval = new PosResponse(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("Vpos: receiveCommandWaitResult Exception");
		}
		// Reached on every path except the early timeout return, including after an exception.
		clearReadBuffer();
		setReceiver(true);
		return retval;
	}

	/**
	 * Interrupts are logged and swallowed, so a waiting loop keeps counting after one.
	 */
	private static void sleepMs(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Logger.info("Vpos sleepMs: " + e.toString());
			e.printStackTrace();
		}
	}

	// upgrade

	private byte[] upgradeData = new byte[0];
	private int upgradeIndex = 0;
	private int totalLength;
	/**
	 * The first 32 bytes are skipped and the rest is the record stream walked by upgradeProcess,
	 * with position and remaining count restarted; input under 32 bytes gives a negative array
	 * size and throws.
	 */
	public void setUpgradeData(byte[] data) {
		int len = data.length;
		int packlen = len - 32;
		upgradeData = new byte[packlen];
		System.arraycopy(data, 32, upgradeData, 0, packlen);
		totalLength = packlen;
		Logger.info("data len:" + dataLength);
		dataLength = packlen;
		upgradeIndex = 0;
	}

	private int dataLength = 0;
	/**
	 * Share consumed in percent; e.g. index 512 of 2048 bytes gives 25, and 0 before any data is
	 * set.
	 */
	protected int getUpgradeProgress() {
		if (totalLength == 0)
			return 0;
		return (int) ((((float) upgradeIndex / totalLength)) * 100);
	}

	/**
	 * Same wait as receiveCommand but returns the raw bytes without a CRC check, or an empty array
	 * on timeout or quit.
	 */
	private byte[] receiveUpgradeData(int delay) {
		byte[] retval = new byte[0];
		resetState();
		Thread receivePacket = new Thread(new ReceiveTask());
		receivePacket.start();
		int tie = delay * 1000;
		while (true) {
			if (packetReady) {
				return lastPacket;
			}
			tie--;
			sleepMs(1);
			if (tie == 0)
				break;
			else if (isQuitRequested())
				break;
		}
		Logger.info("[Vpos] receiveUpgradeData: timeout" );
		setQuitRequested(true);
		receivePacket.interrupt();
		try {
			receivePacket.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		receivePacket = null;
        Logger.info("[Vpos] receiveUpgradeData: timeout end" );
		return retval;
	}

	protected boolean isUsbUpgrade() {
		return usbUpgrade;
	}

	/**
	 * Whatever the result, the link is then closed and initConnection called with an empty
	 * address; in BluetoothPosComm that call builds nothing while a connection object is still
	 * held.
	 */
	protected UpgradeResult upgradeDevice(String deviceAddress){
		UpgradeResult retval = UpgradeResult.FAIL;
		retval = upgradeProcess(null, 0, deviceAddress);
		close();
		initConnection("");
		setReady(false);
		return retval;
	}

	private int updateTime = 10;

	public int getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(int updatetime) {
		this.updateTime = updatetime;
	}
	/**
	 * Walks records of one type byte, two length bytes and the value; each record moves
	 * upgradeIndex up and dataLength down by length + 3, so a 5-byte value moves both by 8.
	 */
	private UpgradeResult upgradeProcess(byte[] pAckFrame, int FrameLen,
								  String address){
		UpgradeResult retval = UpgradeResult.SUCCESS;
		byte[] respPacket = {};

		byte type;
		byte[] data;
		byte[] lengthBytes = new byte[2];
		int length;
		// usbUpgrade is set only here and never cleared in this class.
		if(isUsb())
			usbUpgrade = true;
		Logger.warn("Vpos UpgradeProcess" + " address: " + address);
		// Fewer than 3 remaining bytes cannot hold a record header, so the loop ends.
		while (dataLength >= 3) {
			type = upgradeData[upgradeIndex];
			lengthBytes[0] = upgradeData[upgradeIndex + 1];
			lengthBytes[1] = upgradeData[upgradeIndex + 2];
			length = HexUtil.toInt(lengthBytes);
			data = new byte[length];
			try{
				// A length running past the end of the data fails the upgrade.
				System.arraycopy(upgradeData, upgradeIndex + 3, data, 0,
						(length));
			}catch (Exception e){
				if(e instanceof ArrayIndexOutOfBoundsException){
					return UpgradeResult.FAIL;
				}
			}

			Logger.info("g_UpgPackDataIndex: " + upgradeIndex + "T: " + type
					+ " ," + "L: " + length + " ," + "V: "
					+ HexUtil.toHexString(data));
			upgradeIndex += (length + 3);
			dataLength -= (length + 3);

			Logger.info("开始升级-----------");
			switch (type) {
				// Type 3 waits 1 second, then opens the link to address up to three times with
				// 1-second pauses; three failures fail the upgrade.
				case 3:
					Logger.info("打开连接open ...");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					initConnection(address);
					boolean f = open();
					Logger.info("+++++++++++++++111111111: open f = "+f);
					if (!f) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						f = open();
						Logger.info("+++++++++++++++222222222: open f = "+f);
						if (!f) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							f = open();
							Logger.info("+++++++++++++++33333333: open f = "+f);
							if (!f) {
								Logger.warn("+++++++++++++++4444444: open f = "+f);
								return UpgradeResult.FAIL;
							}
						}
					}
					break;
				// Type 1 waits up to 5 seconds for any packet, and its content is not checked.
				case 1:
					Logger.info("升级Waitting Connection ...");
					try {
						respPacket = receiveUpgradeData(5);
					} catch (Exception e) {
						e.printStackTrace();
						return UpgradeResult.FAIL;
					}
					break;
				// Type 2 sleeps for the number of seconds held in its value.
				case 2:
					Logger.info("休眠" + "Thread.sleep(" + HexUtil.toInt(data) + ")");
					try {
						Thread.sleep((HexUtil.toInt(data)) * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Logger.info("----------->升级后");
					break;
				// Type 17 writes its value and needs a reply within 5 seconds whose byte 6 is 0;
				// no reply, a non-zero byte, or a reply too short for index 6 (caught as an
				// exception) gives FAIL.
				case 17:
					setReady(true);
					write(data);
					try {
						respPacket = receiveUpgradeData(5);
						Logger.info("Read: " + HexUtil.toHexString(respPacket)
								+ "");
						if (respPacket.length != 0) {
							if (respPacket[6] != 0x00) {
								Logger.warn("0x11升级失败");
								retval = UpgradeResult.FAIL;
								return retval;
							}
						} else {
							Logger.warn("0x11升级失败");
							retval = UpgradeResult.FAIL;
							return retval;
						}
					} catch (Exception e) {
						Logger.warn("0x11升级失败" + " ...");
						e.printStackTrace();
						return UpgradeResult.FAIL;
					}
					break;
				// Type 18 writes its value; a reply with byte 3 of 0x27 gives PACKED_ERROR and any
				// other value but 0x24 gives LOWPOWER, while an empty reply lets the upgrade go
				// on.
				case 18:
					Logger.info("开始升级");
					setReady(false) ;
					write(data);
					try {
						respPacket = receiveUpgradeData(5);
						Logger.info("Read: " + HexUtil.toHexString(respPacket)
								+ "");
						if (respPacket.length != 0) {
							if (respPacket[3] != 0x24) {
								Logger.warn("0x12电量低!");
								if (respPacket[3] == 0x27) {
									retval = UpgradeResult.PACKED_ERROR;
									return retval;
								}
								retval = UpgradeResult.LOWPOWER;
								return retval;
							} else {

							}
						}
					} catch (Exception e) {
						Logger.warn("0x12升级失败" + " ...");
						e.printStackTrace();
						return UpgradeResult.FAIL;
					}
					break;
				// Type 4 closes the link; record types not listed are consumed and skipped.
				case 4:
					Logger.info("关闭连接open ...");
					close();
					initConnection("");
					break;

			}
			if (dataLength == 0)
				break;
		}

		// SUCCESS only when every byte was consumed; 1 or 2 leftover bytes count as failure.
		if (dataLength == 0) {
			retval = UpgradeResult.SUCCESS;
			Logger.info("升级Success!");
		} else {
			retval = UpgradeResult.FAIL;
		}
		return retval;
	}

	public QPOSService qposService = null;
	public DspFingerPrint fingerPrint = null;

	public void setQposService(QPOSService listener) {
		qposService = listener;
	}
	public void setFingerPrint(DspFingerPrint listener) {
		fingerPrint = listener;
	}

	protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
	public void setBtConnType(QPOSService.BTCONNTYPE btConnType) {
		this.btConnType = btConnType;
	}

}
