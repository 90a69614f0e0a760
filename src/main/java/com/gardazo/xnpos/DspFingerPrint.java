/*
 * Drives an external POS device from Android over a Bluetooth or USB CDC-ACM link. A single
 * instance owns one PosCommBase link, opens it for each operation, exchanges CommandFrame and
 * PosResponse pairs, and reports back through a DspFingerPrintListener by posting to a Handler.
 * Public requests first pass checkPosReady. Then doBusiness marks the device busy through
 * tradeFlag, stores a numeric trade status, and runs the matching work on a new thread;
 * transmitData and transmitPenetrate instead run on the caller's thread. Outgoing hex payloads get
 * a serial, a byte-swapped CRC-16 and escape pairs, are split into 2048- and 512-char pieces, and
 * multi-packet replies are gathered by polling. Callers must first get the instance with a valid
 * mode, then attach a context and set a listener.
 */
package com.gardazo.xnpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AmountInput;
import unnamed.AudioPosDriver;
import unnamed.BluetoothScanner;
import unnamed.CardTradeProcessor;
import unnamed.CommandFrame;
import unnamed.HexUtil;
import unnamed.Logger;
import unnamed.PosResponse;
import unnamed.SdkUtils;
import unnamed.UsbPosBase;
import unnamed.UsbPosDriver;

public class DspFingerPrint {
    private static final String VERSION = "1.1.2";
	/**
	 * Created lazily by getInstance and never replaced; it is the object handed to the link
	 * through setFingerPrint and to BluetoothScanner.
	 */
	private static DspFingerPrint instance;
	/**
	 * The active transport, chosen by setPosMode. It stays null until a BLUETOOTH or
	 * USB_OTG_CDC_ACM mode has been set, and many methods dereference it without a null check.
	 */
	protected PosCommBase posConnection = null;
	/**
	 * Busy marker. It is set while an operation or a connect owns the link and cleared by
	 * disconnect. A request that finds it set runs the 30020 reset path instead of its own work.
	 */
	private boolean tradeFlag = false;
	/**
	 * Set by checkAmount only for the "FFFFFFFF" amount; cleared at the start of every checkAmount
	 * call and by every disconnect.
	 */
	private boolean amountBypass = false;
	protected DspFingerPrintListener listener;
	/**
	 * When false, checkAudioRoute returns without adjusting the volume.
	 */
	private boolean volumeSet = true;
	private Context context;
	/**
	 * Hex payload handed from startCapture or getDeviceInfoField to the worker thread, together
	 * with waitTimeout; it must be stored before doBusiness starts the thread.
	 */
	private String packet = "";
	/**
	 * Whether a device is known to be present. checkPosReady tries to open the link when this is
	 * false, and checkCmdId raises TIMEOUT for a missing reply only when this is true.
	 */
	private boolean posExist = false;
    private CardTradeProcessor swipeTrade;
    private String connectedAddress = "";
    /**
     * All listener callbacks are posted here. If none was given, checkPosReady creates one on the
     * calling thread.
     */
    protected Handler handler;

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * AmountInput receives this instance; later runAmountTrade calls its requestAmount and
	 * setAmount calls its onAmountSet.
	 */
	private DspFingerPrint() {
		amountInput = new AmountInput(this);
	}

	public void setUsbDevice(final UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Falls back to the stored USB device when none is passed; with no device at all it reports
	 * onNoPosDetected and returns. The cast assumes the link is a UsbPosDriver, so the mode must
	 * be USB_OTG_CDC_ACM. A successful open reports onPosConnected. A failed open, or a null link,
	 * ends in onPosDisconnected.
	 */
	public void openUsb(UsbDevice device) {
		Logger.debug("openUsb begin--");
		if (posConnection != null) {
			boolean f = false;
			if (device == null) {
				device = getUsbDevice();
				if (device == null) {
					setPosExist(false);
					onNoPosDetected();
					return;
				}
			}
			((UsbPosDriver) posConnection).setUsbDevice(device);
			f = posConnection.open();
            Logger.info("UsbSerialPort open f: " + f);

			setPosExist(f);
			if (f) {
				onPosConnected();
				return;
			}
		}
		setPosExist(false);
		onPosDisconnected();
	}

	/**
	 * Unlike disconnect, this closes the link whatever closeOnDisconnect says, then clears
	 * posExist and reports the disconnect.
	 */
	public void disconnectPos() {
		if (posConnection != null) {
			posConnection.close();
		}
		setPosExist(false);
		onPosDisconnected();
	}

    private static BTCONNTYPE connType = BTCONNTYPE.AUTO;

	public enum BTCONNTYPE {
		AUTO, OLDAPI, NEWAPI
	}

	private HeadsetReceiver receiver = null;

	private BluetoothScanner scanner = null;

	// 连接通道方式
	private static CommunicationMode commMode ;

	private List<BluetoothDevice> devices;

	private static final boolean debug = false;

	/**
	 * Builds the singleton on the first call and then switches it to commMode. For UNKNOW it
	 * returns null, but the instance already exists and keeps its earlier link. Calling again with
	 * the current mode returns the instance without rebuilding the link.
	 */
	public static DspFingerPrint getInstance(CommunicationMode commMode) {
		if (instance == null)
			instance = new DspFingerPrint();

		boolean f = instance.setPosMode(commMode);
        Logger.debug("DspFingerPrint------:" + instance);
		if (!f)
			return null;
		return instance;
	}

	/**
	 * Hex bytes for the LCD command, built by lcdShowCustomDisplay and read by sendLcdDisplay.
	 */
	private String customDisplayStr = "";
	/**
	 * Seconds. doTrade and lcdShowCustomDisplay both write it; sendLcdDisplay also uses it as its
	 * sleep time after a successful display.
	 */
	private int timeout = 60;

	/**
	 * When true, resetPosStatus skips the reset exchange and runAmountTrade goes through
	 * tradeProcessor.
	 */
	private boolean byGood = false;

	private boolean amountSet = true;
	/**
	 * Timeout handed to the worker together with packet; also stored by transmitData.
	 */
	private int waitTimeout;
	/**
	 * Reset to 0 by doTrade and passed unchanged to the card trade processor.
	 */
	private int retryCount = 0;

	/**
	 * Nothing in this class changes it, so startTrade always takes the runAmountTrade path.
	 */
	private static boolean useAmountInput = true;

	private String cardData = "";
	private String amount = "";
	private String cashbackAmount = "";
	private String transactionType;
	private String pinBlock = "";
	private String currencyCode = "";
	private String extraParam = "";
	private String track2Data = "";

	private UsbDevice usbDevice;


	private Context appContext;

	/**
	 * disconnect moves this through DISCONNECTING to DISCONNECTED, and resetPosStatus sets UNKNOW.
	 * The waiting loops in checkPosReady and doBusiness poll it, and UNKNOW makes them give up
	 * with an UNKNOWN error.
	 */
	private ConnectionState connState = ConnectionState.UNKNOW;

	private String transmitResult;
	private String lastMessage;
	/**
	 * Sequence number carried in every framed packet. escapeAndFrame adds 1 after each frame,
	 * checkCmdId subtracts 1 for some failures, and disconnect reports and resets set it back to
	 * 0.
	 */
	private int serialCounter = 0;

	/**
	 * SdkUtils.init runs before the null check, so it also receives a null context. Passing the
	 * context already held returns true without touching the link. A different context first
	 * closes an audio link. With no mode set it returns false; otherwise the result is the link's
	 * initContext.
	 */
	public boolean attachContext(Context context) {
		appContext = context;
		SdkUtils.init(context, QPOSService.getSdkConfig());
		if (context == null) {
			return false;
		}

		if (this.context != null) {
			if (this.context.equals(context)) {
				return true;
			}
		}
		if (posConnection == null) {
			Logger.verbose("audio---pos null--------------");
			return false;
		}

		if (this.context != null && !this.context.equals(context)) {
			if (this.posConnection instanceof AudioPosDriver) {
				closeAudio();
			} else {
				Logger.verbose("setConext nnnnnnnn----------------- ");
			}
		}
		this.context = context;

		return posConnection.initContext(context);
	}

	/**
	 * Always runs disconnect. It unregisters and drops the headset receiver only when a context is
	 * set and the receiver exists.
	 */
	public void closeAudio() {
		disconnect("closeAudio");
		if (context == null) {
			return;
		}
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private boolean closeOnDisconnect = true;

	private DspState posState = DspState.INIT;

	/**
	 * For an audio link with a wired headset plugged in, it adjusts the volume, which needs
	 * context to be set first. posConnection must be non-null, because it receives the singleton
	 * through setFingerPrint.
	 */
	public void setListener(Handler handler, DspFingerPrintListener listener) {
		this.listener = listener;
		this.handler = handler;
		if (posConnection instanceof AudioPosDriver) {
		    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isPlugged = audioManager.isWiredHeadsetOn();
            if(isPlugged){
                checkAudioRoute(context);
            }
		}
		this.posConnection.setFingerPrint(instance);
	}

	protected static CommunicationMode getCommMode() {
		return commMode;
	}

	/**
	 * commMode is static, so the mode is shared across the process. It is also saved through
	 * SdkUtils.saveCommMode as the enum name.
	 */
	public void setCommMode(CommunicationMode commMode) {
		this.commMode = commMode;
		SdkUtils.saveCommMode(String.valueOf(this.commMode));
	}

	/**
	 * Repeating the current mode returns true at once. The mode is stored and saved before it is
	 * checked, so for UNKNOW the static mode already reads UNKNOW by the time false is returned.
	 */
	public boolean setPosMode(CommunicationMode commMode) {
		Logger.verbose("[DspFingerPrint]->setPosMode");
		if (getCommMode() == commMode) {
			return true;
		}

		instance.setCommMode(commMode);
		if(CommunicationMode.BLUETOOTH == commMode){
			instance.setupBluetoothPos();
		}else if (CommunicationMode.USB_OTG_CDC_ACM == commMode){
			instance.setupUsbPos();
		}else{
			return false;
		}

		boolean f = true;
		Logger.verbose(new StringBuilder().append("setPosMode: this.context: ").append(context).toString());
		return f;
	}


    /**
     * Switches to the UsbPosDriver singleton and marks no device present until openUsb succeeds.
     */
    private void setupUsbPos() {
		posConnection = UsbPosDriver.getInstance();
        setPosExist(false);
	}


    /**
     * Every branch ends with the BluetoothPosComm singleton as the link. posExist is cleared only
     * when there was no link or the old link reports not connected, so an already connected link
     * keeps its posExist.
     */
    private void setupBluetoothPos() {
		if (posConnection != null) {
			if( getBluetoothState2()){
				posConnection = null;
				posConnection = BluetoothPosComm.getInstance();
			}else{
				posConnection = BluetoothPosComm.getInstance();
				setPosExist(false);
			}
		}else{
			posConnection = BluetoothPosComm.getInstance();
			setPosExist(false);
		}
	}

	/**
	 * Worker path: status 30006 leads to fetchPosInfo, then readDeviceInfo, then onDeviceInfo.
	 */
	public void requestPosInfo() {
		if (!checkPosReady())
			return;
		doBusiness(BusinessMode.BusinessMode_GET_POS_INFO);
	}

	/**
	 * Runs synchronously on the caller's thread and picks field 1 of the product text. Each call,
	 * like getModuleNumber, repeats the whole exchange.
	 */
	public String getSerialNumber(){
		return this.getDeviceInfoField("0501002F",20, 1);
	};

	public String getModuleNumber(){
		return this.getDeviceInfoField("0501002F",20, 2);
	};
	
	/**
	 * Despite the name, it returns the current link's isConnected for any transport, and false
	 * when no link exists.
	 */
	public boolean getBluetoothState2() {
		Logger.verbose("DspFingerPrint getBluetoothState");
		if (posConnection != null) {
			boolean bl = posConnection.isConnected();
			Logger.verbose("getBluetoothState ======== " + bl);
			return bl;
		} else {
			return false;
		}
	}
	
	public boolean isVolumeSet() {
		return volumeSet;
	}

	public void setVolumeSet(boolean isSetVolume) {
		this.volumeSet = isSetVolume;
	}

	/**
	 * Every method is invoked through handler.post, so it runs on the handler's thread and never
	 * on the worker thread that produced the result.
	 */
	public interface DspFingerPrintListener {
		public void onLcdResult(boolean result);

		public void onTransmitResult(Hashtable<String, String> FingerPrintTransmit);

		public void onPosConnected();

		public void onPosDisconnected();

		public void onError3(Error errorState);

		public void onDeviceInfo(Hashtable<String, String> deviceInfoData);

		public void onNoPosDetected();

		public void onPosReady();
	}

	public void postEmptyEvent() {
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	public void notifyBluetoothDevice(final BluetoothDevice device) {
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Creates the scanner on first use, bound to the singleton. Any running scan is stopped before
	 * the new one starts, so only one scan runs. Always returns true.
	 */
	public boolean startBluetoothScan(Context context, long timeout) {
		this.context = context;
		if (scanner == null) {
			if (instance != null) {
				scanner = BluetoothScanner.getInstance(instance);
			}		
		}
		scanner.stopScan();
		scanner.startScan(context, timeout);
		return true;
	}

	public boolean isBluetoothScanning() {
	    return scanner.isScanning();
	}

	/**
	 * Returns false only when no scan was ever started, because the scanner is created by
	 * startBluetoothScan.
	 */
	private boolean stopBluetoothScan() {
		if (scanner != null) {
			scanner.stopScan();
			return true;
		}
		return false;
	}

	public boolean stopScan() {
		return stopBluetoothScan();
	}

	/**
	 * Needs startBluetoothScan to have run first, since that creates the scanner; the list is also
	 * kept in devices.
	 */
	public List<BluetoothDevice> getBondedDevices() {
		devices = scanner.getDeviceList();
		return devices;
	}

	public void checkAudioRoute(Context context) {
		if (!isVolumeSet()) {
			return;
		}
		SdkUtils.adjustVolume();
	}

	protected boolean isTradeFlag() {
		return tradeFlag;
	}

	protected void setTradeFlag(boolean tradeFlag) {
		Logger.verbose("setTradeFlag;;;;;;;;;;;;;;;;;; " + tradeFlag);
		this.tradeFlag = tradeFlag;
	}

	/**
	 * Every error except DEVICE_BUSY runs disconnect first, so the busy report does not close a
	 * link that another operation may still hold. The callback is posted and runs after this
	 * returns, and handler must be non-null.
	 */
	protected void onError(final Error errorState) {
		if (errorState != Error.DEVICE_BUSY) {
			disconnect("onError");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError3(errorState);
				}
			}
		});
	}

	/**
	 * With false, disconnect only resets flags and state and leaves the link open.
	 */
	public void setCloseOnDisconnect(boolean f) {
		closeOnDisconnect = f;
	}

	/**
	 * Forces closing back on, so this and every later disconnect close the link.
	 */
	public void closeDevice() {
		closeOnDisconnect = true;
		disconnect("closeDevice");
	}

	public void setPosExist(boolean f) {
		posExist = f;
	}

	/**
	 * DISCONNECTING makes checkPosReady and doBusiness on other threads wait, for about 2 s at
	 * most, until DISCONNECTED is set at the end. The link is closed only when closeOnDisconnect
	 * is true. Exceptions from close are swallowed so the flags are always reset. Clearing
	 * tradeFlag here is what frees the device for the next request.
	 */
	protected void disconnect(String functionname) {
		Logger.verbose("<<<<<<<<<<<<disConnect start: " + functionname);
		connState = ConnectionState.DISCONNECTING;
		try {
			if (posConnection != null) {
				if (closeOnDisconnect) {
					posConnection.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		amountBypass = false;
		setTradeFlag(false);
		Logger.verbose("disConnect end>>>>>>>>>>>");
		connState = ConnectionState.DISCONNECTED;
	}

	/**
	 * isAutoConnect and times go to the link's setAutoBond and setBondTime.
	 */
	public boolean connectBluetoothDevice(boolean isAutoConnect, int times, String mBluetoothAddress) {
		return connectBluetoothInternal(isAutoConnect, times, mBluetoothAddress);
	}

	protected void notifyRequestPos() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
                    listener.onPosReady();
				}
			}
		});
	}

	/**
	 * Resets serialCounter so the next framed packet starts at serial 00. The 500 ms sleep runs
	 * inside the posted Runnable, so it delays the callback and blocks the handler's thread for
	 * that time. With no handler, state is reset but nothing is reported.
	 */
	public void onPosDisconnected() {
		Logger.verbose("onRequestQposDisconnected");
		if (isTradeFlag()) {
			disconnect("onRequestQposDisconnected");
			setTradeFlag(false);
		}
		serialCounter = 0;
		setPosExist(false);
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			public void run() {
				if (listener != null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					listener.onPosDisconnected();
				} else {
					Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
				}
			}
		});
	}

	/**
	 * Refuses while busy and accepts only VPosBluetoothBle or BluetoothPosComm links. A null or
	 * empty address resets the link with it, reports disconnected and returns false;
	 * disconnectBluetooth goes through this path. For a real address, the link is set up again
	 * only when none is stored or it differs, so reconnecting to the same address reuses it.
	 * tradeFlag is held during the open.
	 */
	private boolean connectBluetoothInternal(boolean flag, int times, String blueToothAddress) {
		Logger.verbose("DspFingerPrint connectBT blueToothAddress: " + blueToothAddress);
		if (posConnection == null) {
			return false;
		}
		if (isTradeFlag()) {
			onError(Error.DEVICE_BUSY);
			return false;
		}
		posConnection.setAutoBond(flag);
		posConnection.setBondTime(times);

		if (!(posConnection instanceof VPosBluetoothBle || posConnection instanceof BluetoothPosComm)) {
			Logger.debug("connectBT: is not VPosBluetooth");
			onError(Error.UNKNOWN);
			setTradeFlag(false);
			return false;
		}
		if (blueToothAddress == null || "".equals(blueToothAddress)) {
			posConnection.initConnection(blueToothAddress);
			onPosDisconnected();
			return false;
		} else {
			connectedAddress = blueToothAddress;
			if (posConnection.getAddress() == null || posConnection.getAddress().equals("")) {
				Logger.info("++++++++++++++++++++++++++");
				posConnection.initConnection(blueToothAddress);
			} else {

				if (!blueToothAddress.equals(((posConnection).getAddress()))) {
					Logger.info(">>>>>>>>>>>>>two buletooth");
					posConnection.initConnection(blueToothAddress);
				}
			}
			setTradeFlag(true);
		}

		return connectBluetoothOnce();
	}

	/**
	 * tradeFlag is cleared before the result is checked, so a failed open leaves the device free.
	 * Success sets posExist and reports onPosConnected; any exception becomes UNKNOWN.
	 */
	private boolean connectBluetoothOnce() {
		try {
			boolean opened = openPos(1);
			Logger.verbose("connect bluetooth end");
			setTradeFlag(false);
			if (!opened) {
				return false;
			}

			setPosExist(true);
			onPosConnected();
			return opened;
		} catch (Exception e) {
			onError(Error.UNKNOWN);
			return false;
		}
	}

	/**
	 * Runs disconnect before posting, so tradeFlag is already clear when the listener hears the
	 * result.
	 */
	protected void onLcdShowCustomDisplay(final boolean isSuccess) {
		disconnect("onLcdShowCustomDisplay");
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onLcdResult(isSuccess);
				}
			}
		});
	}

	/**
	 * daString is null when captureFinger got a non-zero device result. The disconnect frees the
	 * busy flag left set by checkCmdId.
	 */
	protected void onFingerPrintTransmit(final Hashtable<String, String> daString) {
		disconnect("onFingerPrintTranmis");
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onTransmitResult(daString);
				}
			}
		});
	}

	protected void onFingerEnrollTransmit(String daString) {
		disconnect("onFingerErollPrintTranmis");
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	protected void onFingerPenetrate(String daString) {
		disconnect("onFingerPenetrate");
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * posExist is set before disconnect, and disconnect does not touch it, so the device still
	 * counts as present. With closeOnDisconnect true, the link is closed right after the connect
	 * report, and later operations reopen it through openPos.
	 */
	protected void onPosConnected() {
		Logger.verbose("onRequestQposConnected");
		setPosExist(true);
		disconnect("onRequestQposConnected");
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onPosConnected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}

	/**
	 * Frees a running trade, then calls initConnection with an empty address, which requires a
	 * non-null link, and reports no device found.
	 */
	protected void onNoPosDetected() {
		Logger.verbose("onRequestNoQposDetected");
		if (instance == null) {
			return;
		}
		if (isTradeFlag()) {
			disconnect("onRequestNoQposDetected");
			setTradeFlag(false);
		}
		posConnection.initConnection("");
		setPosExist(false);
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onNoPosDetected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}

	/**
	 * count is overwritten with 1, so the loop makes exactly one open attempt and the 1 s retry
	 * sleep never runs. On failure, a USB link that is still connecting and not yet opened returns
	 * false without reporting or clearing tradeFlag. Any other failure reports onNoPosDetected and
	 * clears tradeFlag.
	 */
	private boolean openPos(int count) {
		boolean f = false;
		// only a single open attempt is made
		count = 1;
		int i = 0;
		while (true) {
			try {
				if (i >= count || posConnection == null) {
					break;
				}
				f = posConnection.open();
			} catch (Exception e) {
				Logger.verbose("open exception");
				f = false;
				e.printStackTrace();
				break;
			}
			if (f) {
				break;
			}
			if (count > 1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			i++;
		}
		if (!f) {
			if (posConnection instanceof UsbPosBase && !((UsbPosBase) posConnection).isOpened() && posConnection.isConnecting()) {
				return f;
			}
			onNoPosDetected();
			Logger.verbose("bollean open false");
			setTradeFlag(f);
		}
		return f;
	}

	private String getCustomDisplayStr() {
		return customDisplayStr;
	}

	private void setCustomDisplayStr(String lcdShowCustomDisplayStr) {
		customDisplayStr = lcdShowCustomDisplayStr;
	}

	/**
	 * Worker for status 30017; the send happens only if the link opens.
	 */
	private void showCustomDisplay() {
		if (!openPos(1)) {
			return;
		}
		sendLcdDisplay(posConnection);
	}

	public void releaseScanner() {
		if (scanner != null) {
			scanner.release();
		}
	}

	/**
	 * Sends the fixed request "0501002F" through startCapture. The worker then runs status 30064,
	 * which calls captureFinger, and the result arrives through onTransmitResult.
	 */
	public void requestDeviceInfo(int timeout) {
		startCapture("0501002F", timeout);
	}

	/**
	 * The result decides whether a reply may be parsed and also becomes the new tradeFlag. So a
	 * good reply leaves the device marked busy until a later callback's disconnect clears it. A
	 * null reply disconnects and raises TIMEOUT only when not resetting and a device is known, so
	 * a reset probe fails quietly.
	 */
	protected boolean checkCmdId(PosResponse uc) {
		boolean rf = false;
		Logger.verbose("============== checkCmdID: " + uc);
		if (uc == null) {
			Logger.info("QPOSService checkCmdId disConnect() uc == null");
			disconnect("checkCmdId disConnect() uc == null");

			if (posState != DspState.RESETING) {
				if (posExist) {
					Logger.verbose("============== onError(Error.TIMEOUT);");

					onError(Error.TIMEOUT);
				}
			}
			rf = false;
		} else {
			Logger.info("uc+++++++result==" + HexUtil.bytesToInt(new byte[] { uc.getResult() }));
			// These reply ids count as success and need no further handling.
			if (uc.getCommandId() == 36 || uc.getCommandId() == 136) {
				rf = true;
			} else if (uc.getCommandId() == 65) {
				rf = true;
				if (uc.getLength() > 0) {
					uc.getByte(0);
				}

			} else if (uc.getCommandId() == 66) {
				rf = true;
			} else if (uc.getCommandId() == 67) {
				rf = true;
			} else if (uc.getCommandId() == 73) {
				rf = true;
			} else if (uc.getCommandId() == 137) {
				rf = true;
			} else if (uc.getCommandId() == 82) {
			    rf = true;
            } else {
				// Any other id is a failure: the link is dropped first, id 38 then stays silent,
				// the listed ids map to specific errors, and the rest are logged and raised as
				// UNKNOWN.
				rf = false;
				Logger.info("QPOSService checkCmdId disConnect() 22");
				disconnect("checkCmdId disConnect()222");

				if (uc.getCommandId() != 38) {
					if (uc.getCommandId() == 37) {
						onError(Error.CMD_TIMEOUT);
						// CMD_TIMEOUT, and UNKNOWN below, step serialCounter back by one. After a
						// framed send, the next frame therefore reuses the failed frame's serial.
						serialCounter--;

					} else if (uc.getCommandId() == 41) {
						onError(Error.MAC_ERROR);
					} else if (uc.getCommandId() == 53) {
						onError(Error.CMD_NOT_AVAILABLE);
					} else if (uc.getCommandId() == 0) {
						onError(Error.CMD_NOT_AVAILABLE);
					} else if (uc.getCommandId() == 32) {
						// Id 32 is treated as accepted (rf true) but still raises DEVICE_RESET,
						// whose onError disconnects; tradeFlag is then set back to true at the
						// end.
						rf = true;
						onError(Error.DEVICE_RESET);
					} else if (uc.getCommandId() == 57) {
						onError(Error.WR_DATA_ERROR);
					} else if (uc.getCommandId() == 55) {
						onError(Error.EMV_APP_CFG_ERROR);
					} else if (uc.getCommandId() == 56) {
						onError(Error.EMV_CAPK_CFG_ERROR);
					} else {
						if (uc.getCommandId() == 48) {
							Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
						} else if (uc.getCommandId() == 50) {
							Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
						} else {
							Log.i("POS_SDK", "uc command id = " + uc.getCommandId());
						}
						onError(Error.UNKNOWN);
						serialCounter--;
					}
				}
			}
		}

		Logger.verbose("checkCmdId rf = " + rf);
		setTradeFlag(rf);
		return rf;
	}

	/**
	 * Gate for public requests. It makes sure listener and handler exist, waits out a disconnect
	 * in progress, turns a busy device into the reset path, and opens the link when no device is
	 * known. It returns false, usually after an error callback, whenever the request must not run.
	 */
	private boolean checkPosReady() {
		Logger.info("QPOSService isPosExistFlag");
		if (instance == null) {
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
			onError(Error.UNKNOWN);
			return false;
		}

		if (handler == null) {
			handler = new Handler();
		}

		if (listener == null) {
			Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
			onError(Error.UNKNOWN);
			return false;
		}

		int i = 0;

		// Polls every 10 ms and stops after 201 rounds, about 2 s; finding UNKNOW, set by
		// resetPosStatus, aborts the request with UNKNOWN.
		if (connState == ConnectionState.DISCONNECTING) {
			while (true) {
				if (connState == ConnectionState.DISCONNECTED) {
					break;
				}
				if (connState == ConnectionState.UNKNOW) {
					onError(Error.UNKNOWN);
					return false;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ == 200) {
					break;
				}
			}
		}

		// A busy device is not waited for. The state becomes RESETING, the link is dropped, and a
		// worker runs 30020, which reports DEVICE_BUSY and sends a reset exchange; this request is
		// lost.
		if (isTradeFlag()) {
			posState = DspState.RESETING;
			disconnect("isPosExistFlag");
			runTradeThread(30020);
			return false;
		}

		i = 0;
		Logger.info("isTradeFlag: " + isTradeFlag());
		// tradeFlag was just found clear, so this loop spins only if another thread set it
		// meanwhile. Each round disconnects, which clears it, and about 2 s of rounds end in
		// DEVICE_BUSY.
		while (isTradeFlag()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (i++ == 200) {
				onError(Error.DEVICE_BUSY);
				return false;
			}
			Logger.info("QPOSService isPosExistFlag disConnect()");
			disconnect("isPosExistFlag");
		}

		Logger.info("posExistFlag: " + posExist);
		// An absent device gets one open attempt, unless the link already reports connected, in
		// which case it is accepted as is.
		if (!posExist) {
			boolean f = false;
			if (!getBluetoothState2()) {
				Logger.info("posExistFlag getBluetoothState(): " + getBluetoothState2());
				f = openPos(1);
				if (!f) {
					onNoPosDetected();
				}

			} else {

				f = true;
			}
			return f;

		} else {
			return true;
		}
	}


	/**
	 * Sets UNKNOW first, which makes any waiting loop in checkPosReady or doBusiness abort. With
	 * no device it returns true without any exchange. byGood skips the exchange and leaves the
	 * result false. Exceptions are swallowed, and tradeFlag and serialCounter are cleared in every
	 * case.
	 */
	public boolean resetPosStatus() {
		Logger.verbose("dpsFingerPrint resetPosStatus");
		if (instance == null) {
			return false;
		}
		boolean f = false;

		connState = ConnectionState.UNKNOW;
		posState = DspState.INIT;
		if (!posExist) {
			return true;
		}

		try {
			if (!isByGood()) {
				posState = DspState.RESETING;
				f = resetPosInternal();
				if (f) {
					serialCounter = 0;
				}
                posState = DspState.RESETED;
			}
			disconnect("resetPosStatus");
		} catch (Exception e) {
		}
		setTradeFlag(false);
		serialCounter = 0;

		return f;
	}

	protected boolean isByGood() {
		return byGood;
	}

	protected void setByGood(boolean byGood) {
		this.byGood = byGood;
	}

	/**
	 * Gives a 50 ms gap between close and reopen. The one-pass loop sends a single check. The link
	 * is disconnected at the end whether or not the check worked.
	 */
	private boolean resetPosInternal() {
		boolean f = false;
		try {
			disconnect("exit disConnect() 1");
			Thread.sleep(50);
			f = openPos(1);
			if (f) {
				for (int i = 0; i < 1; i++) {
					f = sendCommandCheck(posConnection);
					if (f) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		disconnect("exit disConnect() 2");

		return f;
	}

	/**
	 * Sends CommandFrame(32, 0, 0, 5) and waits 5 for the reply. Its result and side effects are
	 * those of checkCmdId, including TIMEOUT on no reply unless a reset is running.
	 */
	protected boolean sendCommandCheck(PosCommBase vposConnect) {
		if (!openPos(1)) {
			return false;
		}

		CommandFrame command = null;
		command = new CommandFrame(32, 0, 0, 5);
		vposConnect.sendCommand(command);

		PosResponse uc = null;
		uc = vposConnect.receiveCommandWaitResult(5);

        return checkCmdId(uc);
	}

	/**
	 * Sends the same frame. A missing reply returns false with no error or disconnect, and with f
	 * false any reply counts as success without its id being checked.
	 */
	protected boolean sendCommandVerify(PosCommBase vposConnect, boolean f) {
		if (!openPos(1)) {
			return false;
		}

		CommandFrame command = null;
		command = new CommandFrame(32, 0, 0, 5);
		vposConnect.sendCommand(command);

		PosResponse uc = null;
		uc = vposConnect.receiveCommandWaitResult(5);
		if (uc == null) {
			return false;
		}
		boolean rf = true;
		if (f) {
			rf = checkCmdId(uc);
		}
		
		return rf;
	}

	/**
	 * setTradeMode may turn COMMON into IS_DEBIT_OR_CREDIT when setDebitOrCredit(true) was called.
	 */
	public void doTrade(int timeout) {
		Logger.verbose("QPOSService doTrade: " + timeout);
		if (!checkPosReady()) {
			return;
		}
		retryCount = 0;
		this.timeout = timeout;
		setTradeMode(DoTradeMode.COMMON);
		doBusiness(BusinessMode.BusinessMode_DO_TRADE);
	}

	/**
	 * connectBluetooth(null) returns false on every path, so this always returns true (for an
	 * existing instance) and resets serialCounter.
	 */
	public boolean disconnectBluetooth() {
		Logger.verbose("DspFingerPrint disconnect buletooth");
		if (instance == null) {
			return false;
		}

		boolean disconnected = false;
		if (isTradeFlag()) {
			disconnect("disconnectBT");
			setTradeFlag(false);
		}
		boolean connected = connectBluetooth(null);
		setPosExist(false);
		if (connected) {
			disconnected = false;
		} else {
			disconnected = true;
			serialCounter = 0;
		}
		return disconnected;
	}

	/**
	 * Always turns on auto-bond with a bond time of 30.
	 */
	public boolean connectBluetooth(String blueToothAddress) {
		return connectBluetoothInternal(true, 30, blueToothAddress);
	}

	/**
	 * doBusiness maps each mode to a trade status number, and dispatchTradeStatus maps that number
	 * to the worker action.
	 */
	enum BusinessMode {
		Business_DspFingerPrint_Capture,
		BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
		BusinessMode_DO_TRADE,
		Business_GetDspFingerPrint_Info,
		Business_DspFingerPrint_Penetrate,
		BusinessMode_GET_POS_INFO,
	}

	enum ConnectionState {
		UNKNOW, DISCONNECTING, DISCONNECTED,
	}
	
	/**
	 * RESETING makes doBusiness refuse new work with DEVICE_BUSY until the 30020 worker sets
	 * RESETED or resetPosStatus sets INIT.
	 */
	enum DspState {
		INIT, RESETING, RESETED
	}

	private void doBusiness(BusinessMode businessMode) {
        Logger.verbose("BusinessMode: " + businessMode);

		int i = 0;
		if (connState == ConnectionState.DISCONNECTING) {
			while (true) {
				if (connState == ConnectionState.DISCONNECTED) {
					break;
				}
				if (connState == ConnectionState.UNKNOW) {
					onError(Error.UNKNOWN);
					serialCounter--;
					return;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (i++ == 200) {
					break;
				}
			}
		}
		// A reset in progress rejects the request. Otherwise the state goes back to INIT, which
		// also clears a finished RESETED.
		if (posState == DspState.RESETING) {
			onError(Error.DEVICE_BUSY);
			return;
		} else {
			posState = DspState.INIT;
		}

		// A busy device replaces the request with the reset path: RESETING, disconnect, and a
		// worker for 30020 that reports DEVICE_BUSY.
		if (isTradeFlag()) {
			posState = DspState.RESETING;
			disconnect("onDoTrade(DDDD)");
			runTradeThread(30020);
			return;
		}
		// tradeFlag is claimed here on the caller's thread, before the worker starts, so a second
		// request arriving in between takes the reset path.
		setTradeFlag(true);

		switch (businessMode) {
			case Business_DspFingerPrint_Capture:
                onTradeStatus(30062);
				setTradeStatus(30062);
				break;
			case BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY:
                onTradeStatus(30017);
				setTradeStatus(30017);
				break;
			case BusinessMode_DO_TRADE:
                onTradeStatus(30001);
				setTradeStatus(30001);
				break;
			case Business_GetDspFingerPrint_Info:
                onTradeStatus(30064);
				setTradeStatus(30064);
				break;
			case Business_DspFingerPrint_Penetrate:
                onTradeStatus(30065);
				setTradeStatus(30065);
				break;
			case BusinessMode_GET_POS_INFO:
                onTradeStatus(30006);
				setTradeStatus(30006);
				break;
			default:
				break;
		}
		// tradeStatus was just set by the switch; for a mode the switch does not handle it would
		// keep its previous value.
		runTradeThread(tradeStatus);
	}

    private int tradeStatus = 0;

	private void onTradeStatus(int errMsg) {
	}

	private void setTradeStatus(int tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	private Context getContext() {
		return context;
	}

    /**
     * Every call starts a new thread. Nothing orders these threads except tradeFlag and posState,
     * and results reach the app only through posted callbacks.
     */
    private void runTradeThread(final int doTradeStatus) {
        onTradeStatus(doTradeStatus);
        setTradeStatus(doTradeStatus);

		new Thread() {
			public void run() {
                dispatchTradeStatus(doTradeStatus);
			}
		}.start();
	}

    /**
     * Each case catches exceptions, so a failure on the worker becomes disconnect plus UNKNOWN
     * instead of an uncaught exception ending the thread.
     */
    private void dispatchTradeStatus(final int doTradeStatus) {
        switch (doTradeStatus) {
            case 30001: // do trade
                Logger.verbose("TradeMsg.MSG_DO_TRADE");
                try {
                    startTrade();
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30062: // finger capture
                try {
                    // Uses the packet and waitTimeout that the caller stored before doBusiness;
                    // failures are reported by receiveData's own onError calls.
                    receiveData(packet, waitTimeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30064: // finger device info
                try {
                    Logger.info("-----2----" + packet);
                    captureFinger(packet, waitTimeout);
                } catch (Exception e) {
                    disconnect("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30065: // finger penetrate
                Logger.verbose("TradeMsg.MSG_FINGER_Penetrate");
                try {
                    receiveAllData(packet, waitTimeout);
                } catch (Exception e) {
                    disconnect("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);

                }
                break;
            case 30020: // exit trade
                try {
                    // DEVICE_BUSY is reported before the reset exchange. posState becomes RESETED
                    // whether the reset worked or threw, which lets the next doBusiness go ahead.
                    onError(Error.DEVICE_BUSY);
                    resetPosInternal();
                    disconnect("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disconnect("MSG_EXIT_TRADE222");
                    onError(Error.UNKNOWN);
                }
                posState = DspState.RESETED;
                break;
            case 30006: // get pos info
                try {
                    fetchPosInfo();
                } catch (Exception e) {
                    disconnect("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);
                }
                break;
            case 30017: // lcd custom display
                try {
                    showCustomDisplay();
                } catch (Exception e) {
                    disconnect("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

	private void fetchPosInfo() {
		if (!openPos(1)) {
			return;
		}
		readDeviceInfo(posConnection);
	}

	/**
	 * The reply is a run of fields, each one length byte followed by that many bytes, read in
	 * fixed order with oft as the cursor. Example: a reply starting 03 31 2E 32 gives
	 * bootloaderVersion "1.2" and leaves oft at 4. Fields after track 3 are read only while oft is
	 * below the reply length.
	 */
	protected void readDeviceInfo(PosCommBase vp) {
		PosResponse uc = sendDeviceInfoRequest(vp);
		boolean rf = checkCmdId(uc);
		if (!rf) {
			return;
		}

		Logger.verbose("device info : " + HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
		int ucLen = uc.getLength();
		int oft = 0;
		// boot
		int blen = uc.getByte(oft++);
		String bootVersion = new String(uc.getBytes(oft, blen));
		oft += blen;

		// firmware
		int firmwareLen = uc.getByte(oft++);
		String firmwareVersion = new String(uc.getBytes(oft, firmwareLen));
		oft += firmwareLen;

		// hardware
		int hwLen = uc.getByte(oft++);
		String hwVersion = new String(uc.getBytes(oft, hwLen));

        // A hardware version longer than three characters is split: the first three become
        // hardwareVersion and the rest goes under "SUB". For example, "ABC12" gives "ABC" and
        // "12".
        String hwS = "";
        if (hwVersion.length() > 3) {
			hwS = hwVersion.substring(3, hwLen);

            hwVersion = hwVersion.substring(0, 3);
        }
        oft += hwLen;

		// battery voltage
		int batterylen = uc.getByte(oft++);
		String battery = null;
		String batteryPercentage = "";
		Logger.verbose("batteryLevelLen:" + batterylen);
		byte[] batteryArray = uc.getBytes(oft, batterylen);
		// The voltage bytes are turned into one number by HexUtil.bytesToInt and given the suffix
		// " mV".
		battery = HexUtil.bytesToInt(batteryArray) + " mV";
		oft += batterylen;

		// battery status
		int statuslen = uc.getByte(oft++);
		String charge;

		byte[] statusArray = uc.getBytes(oft, statuslen);
		String status = HexUtil.bytesToHex(statusArray);
		// Flag rule used for the following fields too: exactly "00" means false, and any other
		// value means true.
		if ("00".equals(status)) {
			charge = "false";
		} else {
			charge = "true";
		}
		oft += statuslen;

		// Usb status
		int usblen = uc.getByte(oft++);
		String usb;

		usb = HexUtil.bytesToHex(uc.getBytes(oft, usblen));
		if ("00".equals(usb)) {
			usb = "false";
		} else {
			usb = "true";
		}
		oft += usblen;

		// supportTrack1
		int supportT1len = uc.getByte(oft++);
		String supportT1;
		byte[] st1 = uc.getBytes(oft, supportT1len);
		supportT1 = HexUtil.bytesToHex(st1);
		if ("00".equals(supportT1)) {
			supportT1 = "false";
		} else {
			supportT1 = "true";
		}
		oft += supportT1len;

		// supportTrack2
		int supportT2len = uc.getByte(oft++);
		String supportT2;
		byte[] st2 = uc.getBytes(oft, supportT2len);
		supportT2 = HexUtil.bytesToHex(st2);
		if ("00".equals(supportT2)) {
			supportT2 = "false";
		} else {
			supportT2 = "true";
		}
		oft += supportT2len;

		// supportTrack3
		int supportT3len = uc.getByte(oft++);
		String supportT3;
		byte[] st3 = uc.getBytes(oft, supportT3len);
		supportT3 = HexUtil.bytesToHex(st3);
		if ("00".equals(supportT3)) {
			supportT3 = "false";
		} else {
			supportT3 = "true";
		}
		oft += supportT3len;

		// dataEncryptionMode
		int DATA_ENCRYPTION_MODE_len = 0;
		String DATA_ENCRYPTION_MODE = "";

		// The encryption mode is read only to move oft forward and to be logged; it does not go
		// into the result.
		if (oft < ucLen) {
			DATA_ENCRYPTION_MODE_len = uc.getByte(oft++);
			byte[] DATA_ENCRYPTION_MODE_Array = uc.getBytes(oft, DATA_ENCRYPTION_MODE_len);
			DATA_ENCRYPTION_MODE = HexUtil.bytesToHex(DATA_ENCRYPTION_MODE_Array);
			oft += DATA_ENCRYPTION_MODE_len;
		}
        Logger.info("dataEncryptionMode: " + DATA_ENCRYPTION_MODE);
				
		// Update work flag
		int updateWorkFlag_len = 0;
		String updateWorkFlag = "";
		if (oft < ucLen) {
			updateWorkFlag_len = uc.getByte(oft++);
			updateWorkFlag = HexUtil.bytesToHex(uc.getBytes(oft, updateWorkFlag_len));
			if ("00".equals(updateWorkFlag)) {
				updateWorkFlag = "false";
			} else {
				updateWorkFlag = "true";
			}

			oft += updateWorkFlag_len;
		}
		String keyboardflag = "";
		if (oft < ucLen) {
			int KeyboardNumberlen = uc.getByte(oft++);
			keyboardflag = HexUtil.bytesToHex(uc.getBytes(oft, KeyboardNumberlen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			oft += KeyboardNumberlen;
		}
		
		if (oft < ucLen) {
			int batteryPercentagelen = uc.getByte(oft++);
			byte[] batteryPercentageArray = uc.getBytes(oft, batteryPercentagelen);
			// The first byte is a signed Java byte, so raw values 0x80 to 0xFF come out negative
			// and clamp to 0. For example, 0x64 gives "100%" and 0xC8 gives "0%".
			int percentage = batteryPercentageArray[0];
			if (percentage > 100) {
				percentage = 100;
			} else if (percentage < 0) {
				percentage = 0;
			}
			batteryPercentage = String.valueOf(percentage);
			batteryPercentage += "%";
			oft += batteryPercentagelen;
		}
		
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("isSupportedTrack1", supportT1);
		result.put("isSupportedTrack2", supportT2);
		result.put("isSupportedTrack3", supportT3);
		result.put("bootloaderVersion", bootVersion);
		result.put("firmwareVersion", firmwareVersion);
		result.put("isUsbConnected", usb);
		result.put("isCharging", charge);
		result.put("batteryLevel", battery);
		result.put("hardwareVersion", hwVersion);
		result.put("SUB", hwS);

		result.put("updateWorkKeyFlag", updateWorkFlag);
		result.put("isKeyboard", keyboardflag);
		result.put("batteryPercentage", batteryPercentage);
		// onDeviceInfoResult disconnects before posting, which clears the busy flag that
		// checkCmdId left set.
		onDeviceInfoResult(result);
	}

	protected void onDeviceInfoResult(final Hashtable<String, String> deviceInfoData) {
        disconnect("onQposInfoResult");
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
                    listener.onDeviceInfo(deviceInfoData);
				}
			}
		});

	}

	/**
	 * Sends CommandFrame(17, 48, 5) and waits 5. A missing reply comes back as null, which
	 * checkCmdId turns into a disconnect and possibly TIMEOUT.
	 */
	private PosResponse sendDeviceInfoRequest(PosCommBase vp) {
		CommandFrame command = null;

		PosResponse uc = null;
		command = new CommandFrame(17, 48, 5);
		vp.sendCommand(command);
		uc = vp.receiveCommandWaitResult(5);

		return uc;
	}

	/**
	 * Opens the link again on the worker thread. swipeTrade and tradeProcessor both point to the
	 * same new processor, so both byGood branches in runAmountTrade call the same object.
	 */
	private void startTrade() {
		if (!openPos(1)) {
			return;
		}
		// CardTradeProcessor reports to a QPOSService: the one on this link, if the app has one.
		swipeTrade = tradeProcessor = new CardTradeProcessor(posConnection.qposService);
		if (useAmountInput) {
			runAmountTrade();
		} else {
			// This path clears accountData and trades with whatever amount, type and currency were
			// stored earlier.
			accountData = "";
			boolean f = swipeTrade.doTrade(posConnection, amount, timeout, accountData, pinBlock, extraParam, track2Data, retryCount, cardTradeMode, transactionType, currencyCode, extraData);
			if (!f) {
				return;
			}
		}
	}

	private void runAmountTrade() {
		// A false result from AmountInput drops the link without an error callback. Cashback is
		// checked only for transactionType "04", the code that transactionTypeCode gives CASHBACK.
		// A false from doTrade returns without further reporting here.
		boolean f = amountInput.requestAmount();
		Logger.verbose("set amount f = " + f);
		if (f) {
			Logger.verbose("set amount ");
			f = checkAmount(amount);
			if (f) {
				if(transactionType.equals("04")){
					f = checkCashbackAmount(cashbackAmount);
				}
				if (f){
					if (isByGood()) {
						f = tradeProcessor.doTrade(posConnection,amount,timeout, accountData, pinBlock, extraParam, track2Data, retryCount, cardTradeMode, transactionType, currencyCode, extraData);
					} else {
						f = swipeTrade.doTrade(posConnection, amount, timeout, accountData, pinBlock, extraParam, track2Data, retryCount, cardTradeMode, transactionType, currencyCode, extraData);
					}
					if (!f) {
						return;
					}
				}
			}
		} else {
			disconnect("isKeyboardTrade");
		}
	}

	private boolean checkAmount(String amount) {
		boolean f = true;
		amountBypass = false;
		// An empty amount is allowed only for transactionType "05", the INQUIRY code. "FFFFFFFF"
		// sets amountBypass and "00000000" clears the stored amount; both return true without the
		// digit checks.
		if (amount == null || "".equals(amount)) {
			if (transactionType.equals("05")) {
				f = true;
			} else {
				onError(Error.INPUT_INVALID);
				f = false;
			}
			return f;
		} else if ("FFFFFFFF".equals(amount)) {
			amountBypass = true;
			return f;
		} else if ("00000000".equals(amount)) {
			this.amount = "";
			return f;
		}
		
		// For currency 704: at most 10 characters, no leading zero, and a value from 0 to
		// 2,000,000,000. For example, "2000000001" passes the length check but raises
		// AMOUNT_OUT_OF_LIMIT.
		if (currencyCode.equals("0704") || currencyCode.equals("704")) {
			if (amount.length() > 10 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
            long amountNum;
			try {
				amountNum = Long.parseLong(amount);
				if (amountNum < 0 || amountNum > 2000000000) {
					f = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					Logger.verbose("amount out of limit");
				} else {
					f = true;
				}
			} catch (NumberFormatException e) {
				Logger.verbose("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		} else if (currencyCode.equals("0360") || currencyCode.equals("360")) {// Main
																		// card
																		// amount
																		// verification
																		// increases
																		// to
																		// the
																		// hundreds
																		// of
																		// billions(IDR)
			if (amount.length() > 10 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
            // For currency 360 the limit is 200,000,000,000. The 10-character check above already
            // caps the value at 9,999,999,999, so an 11-digit amount fails with INPUT_INVALID
            // before this point.
            long amountNum;
			try {
				amountNum = Long.parseLong(amount);
				if (amountNum < 0 || amountNum > 200000000000L) {
					f = false;
					onError(Error.AMOUNT_OUT_OF_LIMIT);
					Logger.verbose("amount out of limit");
				} else {
					f = true;
				}
			} catch (NumberFormatException e) {
				Logger.verbose("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		} else {
			// Other currencies: at most 8 characters, no leading zero, and parseable as a long,
			// with no further value check. For example, "099" raises INPUT_INVALID and "12AB"
			// raises INPUT_INVALID_FORMAT.
			if (amount.length() > 8 || amount.startsWith("0")) {
				onError(Error.INPUT_INVALID);
				f = false;
				return f;
			}
			try {
				Long.parseLong(amount);
			} catch (NumberFormatException e) {
				Logger.verbose("amount format error");
				onError(Error.INPUT_INVALID_FORMAT);
				f = false;
			}
		}

		return f;
	}
	/**
	 * Cashback is required: at most 8 characters, no leading zero, parsed as an int. Eight digits
	 * reach at most 99,999,999, which fits an int, so the parse fails only on non-numeric text.
	 */
	private boolean checkCashbackAmount(String cashbackAmount){
        boolean f = true;
        if (cashbackAmount == null || "".equals(cashbackAmount)) {
            Logger.verbose("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            f = false;
            return f;
        }
        if (cashbackAmount.length() > 8 || cashbackAmount.startsWith("0")) {
            onError(Error.INPUT_INVALID);
            f = false;
            return f;
        }
        try {
            Integer.parseInt(cashbackAmount);
        } catch (NumberFormatException e) {
            Logger.verbose("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            f = false;
        }
        return f;
    }
	
	protected boolean isAmountSet() {
		return amountSet;
	}

	protected void setAmountSet(boolean amountSet) {
		this.amountSet = amountSet;
	}

	/**
	 * Stores amount, cashback, currency and the one-byte type code as hex, then notifies
	 * amountInput through onAmountSet.
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			QPOSService.TransactionType tradeType) {
		Logger.verbose("setAmount");
		this.amount = amount;
		this.cashbackAmount = cashbackAmount;
		this.currencyCode = currencyCode;
		Logger.verbose("transactionType :" + transactionTypeCode(tradeType));
		byte tType = transactionTypeCode(tradeType);

		this.transactionType = HexUtil.bytesToHex(new byte[] { tType });
		setAmountSet(true);
        Logger.verbose("setAmount tradeType: " + this.transactionType );

        amountInput.onAmountSet();
	}

	/**
	 * Types not listed here, and null, fall back to 0x01, the same as GOODS. PBOCLOG and
	 * ECQ_INQUIRE_LOG share 0x0A, codes 0x0D to 0x0F are never produced, and UPDATE_PIN maps to
	 * 0xF0.
	 */
	private byte transactionTypeCode(QPOSService.TransactionType tradeType){
	    byte tType;

	    //根据交易类型获取当前交易类型命令标记(中位)
	    //Get the current transaction type command flag according to the transaction type (MID)
        if (tradeType == QPOSService.TransactionType.GOODS) {
            tType = 0x01;
        } else if (tradeType == QPOSService.TransactionType.SERVICES) {
            tType = 0x02;
        } else if (tradeType == QPOSService.TransactionType.CASH) {
            tType = 0x03;
        } else if (tradeType == QPOSService.TransactionType.CASHBACK) {
            tType = 0x04;
        } else if (tradeType == QPOSService.TransactionType.INQUIRY) {
            tType = 0x05;
        } else if (tradeType == QPOSService.TransactionType.TRANSFER) {
            tType = 0x06;
        } else if (tradeType == QPOSService.TransactionType.ADMIN) {
            tType = 0x07;
        } else if (tradeType == QPOSService.TransactionType.CASHDEPOSIT) {
            tType = 0x08;
        } else if (tradeType == QPOSService.TransactionType.PAYMENT) {
            tType = 0x09;
        } else if (tradeType == QPOSService.TransactionType.PBOCLOG || tradeType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
            tType = 0x0A;
        } else if (tradeType == QPOSService.TransactionType.SALE) {
            tType = 0x0B;
        } else if (tradeType == QPOSService.TransactionType.PREAUTH) {
            tType = 0x0C;
        }
		else if (tradeType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            tType = 0X10;
        } else if (tradeType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            tType = 0X11;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            tType = 0X12;
        } else if (tradeType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            tType = 0X13;
        } else if (tradeType == QPOSService.TransactionType.REFUND) {
            tType = 0X14;
        }
		else if (tradeType == QPOSService.TransactionType.UPDATE_PIN) {
            tType = (byte) 0XF0;
        } else {
            tType = 0X01;
        }
        return tType;
    }

	/**
	 * Uppercase digit table for bytesToHex, indexed by nibble value.
	 */
	static final String hexDigits = "0123456789ABCDEF";


	/**
	 * Walks the hex text two characters at a time and collapses 1B1B to 1B, 1B12 to 11 and 1B14 to
	 * 13. It lowers len so the loop follows the shrinking text. A 1B followed by any other pair,
	 * or sitting in the last pair, is kept. Example: "0A1B120C" becomes "0A110C". The input must
	 * have even length.
	 */
	public static String unescapeData(String data) {
		int len = data.length();
		final StringBuilder sa = new StringBuilder();
		sa.append(data);
		String segment = "";

		for (int i = 0; i < len; i += 2) {
			segment = sa.substring(i, i + 2);

			if (segment.equals("1B")) {
				if (i + 2 == len)
					break;
				if (sa.substring(i + 2, i + 4).equals("1B")) {
					sa.replace(i, i + 2, "1B");
					sa.replace(i + 2, i + 4, "");
					len -= 2;
					Logger.debug("1B1B->1B======" + i);
				} else if (sa.substring(i + 2, i + 4).equals("12")) {
					sa.replace(i, i + 2, "11");
					sa.replace(i + 2, i + 4, "");
					len -= 2;
					Logger.debug("1B12->11======" + i);
				} else if (sa.substring(i + 2, i + 4).equals("14")) {
					sa.replace(i, i + 2, "13");
					sa.replace(i + 2, i + 4, "");
					len -= 2;
					Logger.debug("1B14->13======" + i);
				}
			}
		}

		return sa.toString();
	}

	/**
	 * Counts escapes across all frames since the object was created; it is only logged.
	 */
	private int changeCount = 0;
	/**
	 * offset and packetIndex are the piece cursor of sendChunkedCommand and are reset at the start
	 * of each call.
	 */
	private int offset = 0;
	private int packetIndex = 0;
	private int packetCount = 0;
	/**
	 * Set by receiveData and receiveAllData whenever they return null; the transmit methods read
	 * it to stop waiting.
	 */
	private boolean errorFlag = false;

	/**
	 * Builds one frame: serial, escaped payload, CRC and the trailer "1B03". The CRC is computed
	 * over the payload bytes before escaping, with length taken as half the hex length.
	 */
	private String escapeAndFrame(String data) {
		String serialHex = toSerialHex(serialCounter);
		data = data.toUpperCase();
		Logger.verbose("data====" + data);
		int crc = crc16(HexUtil.hexToBytes(data), data.length() / 2);
		Logger.verbose("crc===:" + crc);
		// Swaps the two CRC bytes; for example, 0x1234 becomes 0x3412.
		crc = (crc & 0xff) << 8 | crc >> 8;
		String crcHex = Integer.toHexString(crc);
		// Pads to four hex digits. toHexString gives lowercase letters, so 0x0a3f appears as
		// "0a3f" while the payload was upper-cased.
		while (crcHex.length() != 4) {
			crcHex = "0" + crcHex;
		}
		Logger.debug("dataC: " + crcHex);
		StringBuilder sb = new StringBuilder();
		sb = sb.append(data);

		int len = sb.length();
		Logger.debug("len==" + len);

		// Scans byte-aligned pairs. Each inserted pair is skipped by i += 2 and len grows by 2 to
		// match, so "0011" becomes "001B12" and "1B" becomes "1B1B".
		for (int i = 0; i < len; i += 2) {
			String str = sb.substring(i, i + 2);
			if (str.equals("11")) {
				len += 2;
				sb.replace(i, i + 2, "1B");

				// "11" is escaped as "1B12"
				sb.insert(i + 2, "12");
				i += 2;

				changeCount++;

				Logger.info("11->1B12===" + changeCount);
			} else if (str.equals("13")) {
				len += 2;
				sb.replace(i, i + 2, "1B");

				// "13" is escaped as "1B14"
				sb.insert(i + 2, "14");
				i += 2;

				changeCount++;
				Logger.info("13->1B14======" + changeCount);
			}else if (str.toUpperCase().equals("1B")) {
				len += 2;
				sb.replace(i, i + 2, "1B");

				// "1B" is escaped as "1B1B"
				sb.insert(i + 2, "1B");
				i += 2;

				changeCount++;
				Logger.info("1B->1B1B======" + changeCount);
			}
		}
		Logger.info("bufChange+++" + changeCount);
		data = sb.toString();
		Logger.debug("data s: " + data);

		// The serial is escaped by toSerialHex; the CRC hex and trailer are added after the
		// escaping pass and are not escaped.
		data = serialHex + data + crcHex + "1B03";
		// Advanced after every frame; checkCmdId may step it back after certain failures.
		serialCounter++;
        Logger.debug("data e: " + data + " ===aSerial: " + serialCounter);
		return data;
	}

	/**
	 * Runs the whole exchange on the caller's thread. synchronized keeps it from overlapping
	 * transmitPenetrate on the same instance. receiveData returns null exactly when it sets
	 * errorFlag, so the wait loop ends on its first pass. It returns null when not ready, on an
	 * open failure, or after an error callback; the final disconnect frees the busy flag that
	 * checkCmdId left set.
	 */
	public synchronized String transmitData(String data, int timeout) {
		transmitResult = "";
		errorFlag = false;
		if (!checkPosReady())
			return null;
		if (!openPos(1)) {
			return null;
		}
		waitTimeout = timeout;
		setTradeMode(DoTradeMode.COMMON);
		transmitResult = receiveData(data, timeout);
		while (true) {
			if (errorFlag) {
				return null;
			}
			if (transmitResult != null) {
				break;
			}
		}

        Logger.debug("return per====" + transmitResult);
		disconnect("FingerTrasmission");

		return transmitResult;
	}

	/**
	 * Same as transmitData, but the reply is gathered by receiveAllData and waitTimeout is not
	 * stored.
	 */
	public synchronized String transmitPenetrate(String data, int timeout) {
		transmitResult = "";
		errorFlag = false;
		Logger.debug("触发透传");
		if (!checkPosReady())
			return null;
		if (!openPos(1)) {
			return null;
		}

		setTradeMode(DoTradeMode.COMMON);
		transmitResult = receiveAllData(data, timeout);
		while (true) {
			if (errorFlag) {
				return null;
			}
			if (transmitResult != null) {
				break;
			}
		}

        Logger.debug("return per====" + transmitResult);
		disconnect("onFingerPenetrate");

		return transmitResult;
	}

	/**
	 * Opens the link on the caller's thread, then stores packet and waitTimeout for the worker,
	 * and doBusiness runs status 30064 (captureFinger). Unlike requestPosInfo and doTrade it skips
	 * checkPosReady, so listener and handler must already be set.
	 */
	public void startCapture(String data, int time) {
		if (!openPos(1)) {
			return;
		}
		this.packet = data;
		Logger.info("-----1----" + data);
		this.waitTimeout = time;
        doBusiness(BusinessMode.Business_GetDspFingerPrint_Info);
	}
	/**
	 * Synchronous on the caller's thread, without checkPosReady or doBusiness, so tradeFlag is not
	 * claimed first. array 1 selects the serial and 2 the module.
	 */
	public String getDeviceInfoField(String data, int time,int array){
		if (!openPos(1)) {
			return null;
		}
		packet = data;
		waitTimeout = time;
		return getSerialOrModule(packet,time,array);
	}

	/**
	 * Passed to the card trade processors; nothing here changes it from the default.
	 */
	private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;

	/**
	 * Splits a framed hex string into pieces of 512 hex characters (256 bytes) and sends each as
	 * CommandFrame(65, 160, …). Example: 1200 characters go out as piece 0 (0–511), piece 1
	 * (512–1023), then a final 176 characters. Only the reply to the final piece is returned.
	 */
	private PosResponse sendChunkedCommand(String paramString,int timeout){
		CommandFrame command = null;
		byte[] mParams = null;
		PosResponse uc = null;
		offset = 0;
		packetIndex=0;
		// Frame timeout is 10 + timeout and the reply wait is 5 + timeout; for example, a timeout
		// of 20 gives 30 and 25.
		int sl = 10 + timeout;
		String fullParams = paramString;

		if (paramString.length() > 512) {
			while (offset <= fullParams.length() && fullParams.length() - offset > 512) {
				Logger.debug("begin sc");

				paramString = fullParams.substring(offset, offset + 512);
				// Index prefix rule: index 0 gets "00", indexes 1 to 15 get their padded digits
				// plus "0000" (index 1 gives "010000"), and indexes 16 and up get two digits with
				// no "0000".
				String pakgSerial = Integer.toHexString(packetIndex);
				if (pakgSerial.length() < 2) {
					pakgSerial = "0" + pakgSerial;
					if(!pakgSerial.equals("00")){
						paramString = "0000" + paramString;
					}
				}
				mParams = HexUtil.hexToBytes(pakgSerial + paramString);
				command = new CommandFrame(65, 160, sl, mParams);
				posConnection.sendCommand(command);
				uc = posConnection.receiveCommandWaitResult(5 + timeout);
				offset += 512;
				packetIndex++;
				Logger.debug("next sc");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			paramString = fullParams.substring(offset, fullParams.length());
			// The last piece of a split send is prefixed "FF0000", while an unsplit send below
			// gets only "FF".
			command = new CommandFrame(65, 160, sl, HexUtil.hexToBytes("FF0000" + paramString));
			posConnection.sendCommand(command);
			uc = posConnection.receiveCommandWaitResult(5 + timeout);
		} else {
			command = new CommandFrame(65, 160, sl, HexUtil.hexToBytes("FF" + paramString));
			posConnection.sendCommand(command);
			uc = posConnection.receiveCommandWaitResult(5 + timeout);
		}
		return uc;
	}

	/**
	 * Cuts the raw hex payload into 2048-character chunks and frames each with escapeAndFrame, so
	 * every chunk uses a new serial. The first chunk gets "00000241", middle chunks "00000201",
	 * the last "00000221", and a payload of 2048 characters or fewer is sent once with "00000261".
	 * Example: 4096 characters give one first chunk and one last chunk of 2048 each.
	 */
	private PosResponse sendPacketized(PosCommBase vp, String paramString, int timeout) {
		PosResponse uc = null;
		int bufC = 0;

		String fullParams = paramString;
		if (fullParams.length() > 2048) {

			while (bufC <= fullParams.length() && fullParams.length() - bufC > 2048) {

				paramString = fullParams.substring(bufC, bufC + 2048);
				if (bufC == 0) {
					paramString = "00000241" + escapeAndFrame(paramString);
				} else {
					paramString = "00000201" + escapeAndFrame(paramString);
				}
				uc = sendChunkedCommand(paramString,timeout);
				if (uc == null) {
					return null;
				}
				bufC += 2048;
				// Result 0xb5 aborts the whole send with RC_DIFFERENT. 0xad only skips the log
				// line, and any other result goes on to the next chunk.
				if (HexUtil.bytesToInt(new byte[]{uc.getResult()}) == 0xb5) {
					onError(Error.RC_DIFFERENT);
					return null;
				}
				if (HexUtil.bytesToInt(new byte[]{uc.getResult()}) == 0xad) {
					continue;
				}

				Logger.info("bufPac+++" + bufC);
			}
			paramString = fullParams.substring(bufC, fullParams.length());

			paramString = "00000221" + escapeAndFrame(paramString);

			uc = sendChunkedCommand(paramString,timeout);

		} else {

			paramString = "00000261" + escapeAndFrame(fullParams);
			uc = sendChunkedCommand(paramString,timeout);
		}

		return uc;
	}


	/**
	 * Worker for status 30064. It sends the stored packet, parses tagged product, sensor and
	 * software text from the unescaped reply, and reports it through onTransmitResult.
	 */
	private void captureFinger(String paramString, int timeout) {
		PosResponse uc = sendPacketized(posConnection, paramString, timeout);
		Logger.debug("uc: " + uc);
		boolean rf = checkCmdId(uc);
		if (!rf) {
			return;
		}
		Hashtable<String, String> FingerPrintData = new Hashtable<String, String>();
		String productname = "";
		String sensorPro = "";
		String softwarePro = "";
		//解析指静脉信息
		//Analysis of finger vein information
		String allFinger = unescapeData(HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
		// Parsing starts only when tag 29 sits at character offset 10. The four hex digits after
		// each tag, put through HexUtil.swapBytes and read in base 16, give the value length in
		// bytes, hence the doubling for hex characters. Tags 2B and 2A are then searched for in
		// what remains, so their position is not fixed.
		if (allFinger.startsWith("29", 10)) {
			int k = 10;
			int productNameKLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(k + 2, k + 6)), 16);
			productname = allFinger.substring(k + 6, k + 6 + productNameKLen * 2);
			productname = HexUtil.hexToAscii(productname);
			allFinger = allFinger.substring(k + 6 + productNameKLen * 2);

			int j = allFinger.indexOf("2B");
			int sensorLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(j + 2, j + 6)), 16);
			sensorPro = allFinger.substring(j + 6, j + 6 + sensorLen * 2);
			sensorPro = HexUtil.hexToAscii(sensorPro);
			allFinger = allFinger.substring(j + 6 + sensorLen * 2);

			int n = allFinger.indexOf("2A");
			int softwareLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(n + 2, n + 6)), 16);
			softwarePro = allFinger.substring(n + 6, n + 6 + softwareLen * 2);
			softwarePro = HexUtil.hexToAscii(softwarePro);
			FingerPrintData.put("productPro", productname);
			FingerPrintData.put("sensorPro", sensorPro);
			FingerPrintData.put("softwarePro", softwarePro);

		}

		// A non-zero device result reports null. The map is never null, so a success without tag
		// 29 reports an empty map.
		if (uc.getResult() != 0 || FingerPrintData == null) {
			onFingerPrintTransmit(null);
			return;
		} else {
			onFingerPrintTransmit(FingerPrintData);
			return;
		}
	}
	/**
	 * Does the same exchange and tag parse as captureFinger, then cuts one field out of the
	 * product text and returns it to the caller instead of a listener.
	 */
	private String getSerialOrModule(String paramString, int timeout,int array) {
		String serialNum = "";
		String moduleNumber = "";
		PosResponse uc = sendPacketized(posConnection, paramString, timeout);
		Logger.debug("uc: " + uc);
		boolean rf = checkCmdId(uc);
		if (!rf) {
			return null;
		}
		Hashtable<String, String> FingerPrintData = new Hashtable<String, String>();
		String productname = "";
		String sensorPro = "";
		String softwarePro = "";
		String allFinger = unescapeData(HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
		if (allFinger.startsWith("29", 10)) {
			int k = 10;
			int productNameKLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(k + 2, k + 6)), 16);
			productname = allFinger.substring(k + 6, k + 6 + productNameKLen * 2);
			productname = HexUtil.hexToAscii(productname);
			allFinger = allFinger.substring(k + 6 + productNameKLen * 2);

			int j = allFinger.indexOf("2B");
			int sensorLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(j + 2, j + 6)), 16);
			sensorPro = allFinger.substring(j + 6, j + 6 + sensorLen * 2);
			sensorPro = HexUtil.hexToAscii(sensorPro);
			allFinger = allFinger.substring(j + 6 + sensorLen * 2);

			int n = allFinger.indexOf("2A");
			int softwareLen = Integer.parseInt(HexUtil.swapBytes(allFinger.substring(n + 2, n + 6)), 16);
			softwarePro = allFinger.substring(n + 6, n + 6 + softwareLen * 2);
			softwarePro = HexUtil.hexToAscii(softwarePro);
			Logger.verbose("sensorPro:" + sensorPro);

			// The module runs from "Product Name:" up to "Board", and the serial from "OEM S/N:"
			// up to "OEM P/N:"; the leading label is part of each returned string.
			int productNameEnd = productname.indexOf("Product Name:");
			int productNameIdfir = productname.indexOf("Board");
			int sensorProEnd = productname.indexOf("OEM S/N:");
			int sensorProIdfir = productname.indexOf("OEM P/N:");
			moduleNumber = productname.substring(productNameEnd, productNameIdfir);
			serialNum = productname.substring(sensorProEnd, sensorProIdfir);
		}

		if (uc.getResult() != 0 || productname == null) {
			disconnect("doGetSerialAndModuleInfo");

			return null;
		} else {
		    // An array value other than 1 or 2 returns null without disconnecting, so tradeFlag
		    // stays as checkCmdId set it.
		    if (array==1){
                disconnect("doGetSerialAndModuleInfo");
                return serialNum;
            } else if(array==2){
                disconnect("doGetSerialAndModuleInfo");
                return moduleNumber;
            }else {
                return null;
            }
		}
	}
	public int getPacketCount(){
		return packetCount;
	}

	/**
	 * Sends the framed payload and returns the reply payload as unescaped hex. A multi-packet
	 * reply is gathered by polling until its last packet arrives. Every null return first sets
	 * errorFlag, and device result codes are mapped to listener errors.
	 */
	private String receiveData(String paramString, int timeOut) {

		String a = "";
		StringBuilder build = new StringBuilder();
		CommandFrame command = null;

		PosResponse uc = sendPacketized(posConnection, paramString, timeOut);
		Logger.debug("uc: " + uc);
		if (uc == null) {
			errorFlag = true;
			return null;
		}
		boolean rf = checkCmdId(uc);
		if (!rf) {
			errorFlag = true;
			return null;
		}
		a = HexUtil.bytesToHex(uc.getBytes(0, uc.getLength()));
		a = unescapeData(a);
		if (uc.getResult() == 0){
			// Characters 6–7 hold the packet marker, and the payload runs from character 10 to 8
			// characters before the end; a 30-character reply gives characters 10–21. E1 marks a
			// reply that needs no follow-up.
			if(a.substring(6, 8).equals("E1")) {
				a = a.substring(10,a.length() - 8);

			}else {
				// keep requesting until the last packet ("A1") arrives
				while (!a.substring(6, 8).equals("A1")) {
					Logger.debug("receive=====:");
					build.append(a.substring(10,a.length() - 8) );
					// Each follow-up packet is asked for with CommandFrame(34, 0, 0, 15) and a
					// wait of 10. A failed follow-up drops everything gathered so far.
					command = new CommandFrame(34, 0, 0, 15);
					posConnection.sendCommand(command);
					uc = posConnection.receiveCommandWaitResult(10);
					if (!checkCmdId(uc)) {
						errorFlag = true;
						return null;
					}
					a = unescapeData(HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
					if (a.substring(6,8).equals("A1")){
						// The final A1 payload is appended here, and the while test then ends the
						// loop.
						build.append(a.substring(10, a.length() - 8));
					}
					Logger.verbose("second:===" + a);
				}
				a =  build.toString();
			}
			Logger.verbose("build====" + build.length());
			Logger.debug("a:"+a);
			return a;

		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb5) {
			onError(Error.RC_DIFFERENT);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xfa) {
			Logger.info("========fa");
			onError(Error.TIMEOUT);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb6) {
			onError(Error.TRANSMISSION_ERROR);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb4) {
			onError(Error.RC_SAME);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xff) {
			onError(Error.ILVERR_ERROR);
		}
		errorFlag = true;
		return null;
	}

	// AES/ECB encryption of hex content
	public static byte[] aesEncrypt(String content, String strKey)
			throws Exception {

		SecretKeySpec skeySpec = buildAesKey(strKey);
		// With NoPadding, content must decode to a multiple of 16 bytes or doFinal throws. ECB
		// enciphers each 16-byte block on its own, with no IV.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(HexUtil.hexToBytes(content));
	}
	// Decryption, result returned as hex
	public static String aesDecrypt(byte[] content, String strKey)
			throws Exception {
		SecretKeySpec skeySpec = buildAesKey(strKey);
		// Same block rule as encryption; the plain bytes come back as hex through
		// HexUtil.bytesToHex.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] original = cipher.doFinal(content);
		return HexUtil.bytesToHex(original);
	}
	// The hex key is truncated or zero-padded to 16 bytes
	private static SecretKeySpec buildAesKey(String strKey) throws Exception{
		byte[] arrBTmp = HexUtil.hexToBytes(strKey);
		byte[] arrB = new byte[16]; // fixed length(16)
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}
		return new SecretKeySpec(arrB, "AES");
	}

	/**
	 * Masks each nibble before indexing so negative bytes work: -1 gives "FF" and 0x0A gives "0A".
	 * Null in gives null out.
	 */
	public static String bytesToHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(hexDigits.charAt((b & 0xF0) >> 4)).append(
					hexDigits.charAt((b & 0x0F)));
		}
		return hex.toString();

	}
	/**
	 * Appends msg to the app-private file fingerMsg.txt and shows a toast, so context must be set;
	 * errors are only printed.
	 */
	private void saveMessageToFile(String msg) {
        if (msg == null)
            return;
        BufferedWriter writer = null;
        try {
            FileOutputStream output = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
            writer = new BufferedWriter(new OutputStreamWriter(output));
            writer.write(msg);
            Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	// 解析所有指静脉透传数据
	private String receiveAllData(String paramString, int timeOut) {
		String s = "";
		errorFlag = false;
		CommandFrame command = null;
		PosResponse uc = null;
		StringBuilder build = new StringBuilder();
		uc = sendPacketized(posConnection, paramString, timeOut);
		if (uc == null) {
			errorFlag = true;
			return null;
		}
		boolean rf = checkCmdId(uc);
		if (!rf) {
			errorFlag = true;
			return null;
		}

		s = HexUtil.bytesToHex(uc.getBytes(0, uc.getLength()));
		s = unescapeData(s);
		Logger.debug("a===" + s);

		if (uc.getResult() == 0) {
			if (s.substring(6, 8).equals("E1")) {
				s = s.substring(10,s.length() - 8);
			} else {
				while (!s.substring(6, 8).equals("A1")) {
					build.append(s.substring(10, s.length() - 8));
					command = new CommandFrame(34, 0, 0, 15);
					posConnection.sendCommand(command);
					uc = posConnection.receiveCommandWaitResult(10);
					if (!checkCmdId(uc)) {
						errorFlag = true;
						return null;
					}
					s = unescapeData(HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
					if (s.substring(6,8).equals("A1")){
						build.append(s.substring(10, s.length() - 8));
					}
					Logger.verbose("second:===" + s);
				}
				s =  build.toString();
				Logger.info("all++++++"+ s);
			}

			Logger.verbose("build====" + s.length());
			return s;
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb5) {
			onError(Error.RC_DIFFERENT);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xfa) {
			onError(Error.TIMEOUT);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb6) {
			onError(Error.TRANSMISSION_ERROR);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xb4) {
			onError(Error.RC_SAME);
		} else if (HexUtil.bytesToInt(new byte[] { uc.getResult() }) == 0xff) {
			onError(Error.ILVERR_ERROR);
		}
		errorFlag = true;
		return null;
	}

	/**
	 * On success the result is posted, which disconnects, and then this worker sleeps timeout
	 * seconds before clearing tradeFlag; a timeout of 10 holds the thread for 10 s. A rejected
	 * reply gives no LCD callback, only checkCmdId's own handling.
	 */
	private void sendLcdDisplay(PosCommBase apos) {
		byte[] paras = HexUtil.hexToBytes(getCustomDisplayStr());
		CommandFrame command = new CommandFrame(65, 16, timeout, paras);
		apos.sendCommand(command);
		PosResponse uc = apos.receiveCommandWaitResult(5);
		boolean rf = checkCmdId(uc);
		if (rf) {
			onLcdShowCustomDisplay(rf);
			try {
				Thread.sleep(timeout * 1000);
				tradeFlag = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Alignment becomes "00" (left, also used for null or unknown), "20" (right) or "40" (center),
	 * and the text is align + lcdFont + "00". For example, center with "414243" gives
	 * "4041424300". An empty font leaves the text empty.
	 */
	public void lcdShowCustomDisplay(LcdModeAlign lcdModeAlign, String lcdFont, int timeout) {
		if (!checkPosReady()) {
			return;
		}
		String align = "00";
		if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
			align = "00";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
			align = "20";
		} else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
			align = "40";
		} else {
			align = "00";
		}
		String str = "";
		if (lcdFont != null && !"".equals(lcdFont)) {
			str = align + lcdFont + "00";
		}
		setCustomDisplayStr(str);
		this.timeout = timeout;
		doBusiness(BusinessMode.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
	}

	// CRC-16/XMODEM (polynomial 0x1021, initial value 0)
	private int crc16(byte[] data, int dataLen) {
		int wCPoly = 0x1021;
		byte wChar = 0;
		int index = 0;
		int wCRCin = 0;
		while (dataLen-- > 0) {
			wChar = data[index];
			// wChar is a signed byte, so for values 0x80 to 0xFF the shift also sets bits above
			// bit 15. Those bits, like the ones shifted out by << 1, never move back down, and the
			// final & 0xffff drops them, giving the same 16 bits as an unsigned read.
			wCRCin ^= wChar << 8;
			for (int i = 0; i < 8; i++) {
				if ((wCRCin & 0x8000) != 0) {
					wCRCin = wCRCin << 1 ^ wCPoly;
				} else {
					wCRCin <<= 1;
				}
			}
			index++;
		}
		return wCRCin & 0xffff;
	}

	private String accountData = "";
	private String extraData = "";

	/**
	 * Keeps only the low byte and escapes it like the payload. For example, 5 gives "05", 17
	 * (0x11) gives "1B12", 256 wraps to "00", and 171 gives lowercase "ab".
	 */
	private String toSerialHex(int aSerial) {
		String serialHex = "";
		aSerial &= 0xff;
		if (aSerial >= 0 && aSerial < 16) {
			serialHex = "0" + Integer.toHexString(aSerial);
		} else if (aSerial == 0x11) {
			serialHex = "1B12";

		} else if (aSerial == 0x1B) {
			serialHex = "1B1B";
		} else if (aSerial == 0x13) {
			serialHex = "1B14";
		} else {
			serialHex = Integer.toHexString(aSerial);
		}
		return serialHex;
	}

	/**
	 * Passed through to CardTradeProcessor.doTrade as cardTradeMode.
	 */
	public enum DspCardTradeMode {
		ONLY_INSERT_CARD,
		ONLY_SWIPE_CARD,
		SWIPE_INSERT_CARD,
		UNALLOWED_LOW_TRADE,
		SWIPE_TAP_INSERT_CARD,
		SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE,
		ONLY_TAP_CARD,
	}

	private boolean debitOrCredit = false;

	public void setDebitOrCredit(boolean debitOrCredit){
		this.debitOrCredit = debitOrCredit;
	}
	public CardTradeProcessor tradeProcessor;
	protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

	private AmountInput amountInput;

	/**
	 * debitOrCredit overrides the requested mode, so every trade and transmit uses
	 * IS_DEBIT_OR_CREDIT while it is set.
	 */
	private void setTradeMode(DoTradeMode tradeMode) {
		if (debitOrCredit) {
			this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
		} else {
			this.doTradeMode = tradeMode;
		}
	}

	/**
	 * Delivered to the app through DspFingerPrintListener.onError3; every value except DEVICE_BUSY
	 * also disconnects first.
	 */
	public enum Error {
		TIMEOUT,
		MAC_ERROR,
		CMD_TIMEOUT,
		CMD_NOT_AVAILABLE,
		DEVICE_RESET,
		UNKNOWN,
		DEVICE_BUSY,
		INPUT_OUT_OF_RANGE,
		INPUT_INVALID_FORMAT,
		INPUT_ZERO_VALUES,
		INPUT_INVALID,
		CASHBACK_NOT_SUPPORTED,
		CRC_ERROR,
		COMM_ERROR,
		WR_DATA_ERROR,
		EMV_APP_CFG_ERROR,
		EMV_CAPK_CFG_ERROR,
		APDU_ERROR,
		ICC_ONLINE_TIMEOUT,
		AMOUNT_OUT_OF_LIMIT,
		ILVERR_ERROR,
		INVALID_ID_PROTOCOL,
		ALREADY_ENROLLED,
		TRANSMISSION_ERROR,
		RC_DIFFERENT,
		RC_SAME,
		POWER_FAIL,
		AES_KEY_INVALID,
		AES_KEY_ERROR
	}

	public enum LcdModeAlign {
		LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER,
	}

	public enum CommunicationMode {
		/**
		 * Communication port is bluetooth
		 */
		BLUETOOTH,

		/**
		 * Communication port is unknow
		 */
		UNKNOW,
		/**
		 * Communication port is usb
		 */
		USB_OTG_CDC_ACM,
	}

	public enum DoTradeMode {
		COMMON, IS_DEBIT_OR_CREDIT
	}

	/**
	 * Handles the standard headset-plug "state" extra: 0 means unplugged and 1 means plugged.
	 * Unplugging with no known device reports no device. With a device it forces
	 * closeOnDisconnect, frees a running trade and reports a disconnect. Plugging in adjusts the
	 * volume and reports connected.
	 */
	class HeadsetReceiver extends BroadcastReceiver {
		private HeadsetReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            Logger.verbose("onReceive action : " + action);
			Logger.verbose("--- : android.intent.action.HEADSET_PLUG");
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                Logger.verbose("ok ok ok ok " + action);
			}
			// The state extra is acted on for any intent that carries it, not only the headset
			// action logged above.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
                    Logger.verbose("state no no: 0");

					if (!posExist) {
						onNoPosDetected();
						return;
					}
					closeOnDisconnect = true;
					if (isTradeFlag()) {
						disconnect("MyBroadcastReceiver");
						setTradeFlag(false);
					}

					setPosExist(false);
					onPosDisconnected();
				} else if (intent.getIntExtra("state", 0) == 1) {
                    Logger.verbose("state ok ok: 1");

					checkAudioRoute(getContext());
					setPosExist(true);
					onPosConnected();

				}
			}
		}
	}
}
