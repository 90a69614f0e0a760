/*
 * Provides the Bluetooth transport for PosCommBase as a single shared object. Setup runs
 * initContext first, which creates the BluetoothBridge and registers this object for its
 * callbacks. Then initConnection runs, then open, which starts a connect and polls connectState
 * until onConnected or onConnectFailed sets it. Incoming bytes from onDataReceived pile up in
 * readBuffer. write clears that buffer and marks a send as pending, and read then spins until the
 * buffer holds one complete frame. The base class's quit flag is the shared signal that cuts short
 * both open and read.
 */
package com.gardazo.xnpos;

import android.content.Context;

import com.gardazo.xnpos.bt2mode.dbridge4.BluetoothConnection;

import unnamed.BluetoothBridge;
import unnamed.Logger;
import unnamed.MacUtil;

public class BluetoothPosComm extends PosCommBase implements
		BluetoothBridge.Listener, BluetoothBridge.Callback {

	/**
	 * Progress of the current connect attempt: open sets connecting, the bridge callbacks set
	 * success or fail, and noconnect is not assigned in this class.
	 */
	enum ConnectState {
		noconnect,connecting,fail,success;
	}
	/**
	 * Single object handed out by getInstance and dropped by releaseInstance.
	 */
	private static BluetoothPosComm instance = null;

	@Override
	protected String getAddress() {
		return address;
	}


	private BluetoothConnection connection;
	private BluetoothBridge bluetooth;
	private String address = "";

	/**
	 * @Fields connected : The vairables equals true when bluetooth device is
	 *         connected, else the vairables equals false
	 */
	private static boolean connected = false;

	/**
	 * Set by write only when the bytes were passed to the bridge; while it is false readPacket
	 * returns an empty array at once, so a read without a prior write does not wait.
	 */
	private boolean sentPending = false;
	private Object lock = new Object();
	/**
	 * Written by onConnected and onConnectFailed and polled by the loop in open, so volatile lets
	 * that loop see the change.
	 */
	private volatile ConnectState connectState = ConnectState.connecting;
	public static final String TAG = "VPosBluetooth_4mod";

	/**
	 * Received bytes accumulate here from offset 0 until clearReadBuffer resets readLength; a
	 * chunk that would pass 10240 bytes is dropped by onDataReceived.
	 */
	private static final int BUFFER_SIZE = 1024 * 10;
	private byte[] readBuffer = new byte[BUFFER_SIZE];
	private volatile int readLength = 0;

	@Override
	protected boolean isConnected() {
		return connected;
	}

	@Override
	protected void initConnection(String address) {

		// The connection is built only once; calls with another address are ignored until
		// disconnectBt sets it back to null.
		if (connection == null) {
			connection = BluetoothConnection.fromAddress(address);
		}
	}

	@Override
	protected void clearReadBuffer() {
		// Resetting the length alone hides old bytes from readPacket; zeroing bytes 0 to 3 also
		// wipes the header and the two length bytes.
		readLength = 0;
		for (int i = 0; i < 4; i++) {
			readBuffer[i] = 0;
		}
	}

    protected void releaseInstance(){
		instance = null;
	};
	/**
	 * Created on the first call; later calls return the same object until releaseInstance clears
	 * it.
	 */
	public static BluetoothPosComm getInstance() {
		if (null == instance) {
			instance = new BluetoothPosComm();
		}
		return instance;
	}
	private BluetoothPosComm() {
		super();
	}

	@Override
	public boolean open(){
		// Cleared first so a quit flag left by an earlier close or timeout does not abort this
		// wait; initConnection must have run before, as connection is used without a null check.
		setQuitRequested(false);
		Logger.debug("open +++++++++++++++++++++++++++=");
		if(connection.isConnected())
		{
			Logger.debug("true+++++++++++++++++++++++++++=");
			return true;
		}
		// Reset before connecting so the outcome of a previous attempt is not read as this one's.
		connectState = ConnectState.connecting;
		boolean isValid = bluetooth.connect(connection);
		if(isValid){
			int i=0;
			// Polls in 1 ms sleeps; 30000 rounds mean at least about 30 seconds before giving up
			// with false, and a quit request ends the wait sooner.
			while (true) {
				if(connectState == ConnectState.success)
				{
					connected = true;
					Logger.debug("success :connectstate+++++++++++++++++++++++++++=");
					return connected;
				}
				else if(connectState == ConnectState.fail)
				{
					Logger.debug("fail :connectstate+++++++++++++++++++++++++++=");
					connected = false;
					return connected;
				}

				if(this.isQuitRequested()){
					connected = false;
					break;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if(i>30000){
					connected = false;
					break;
				}
			}
		}
		else{
			Logger.info("Please Enable Bluetooth or InValid Bluetooth address");
			connected = false;
		}


		return connected;
	}

	@Override
	public void close(){

		// The quit flag stops any waiting loop in open or readPacket; the Bluetooth link itself
		// stays until release calls disconnectBt.
		setQuitRequested(true);

		if (connected) {
			synchronized (lock) {
				connected = false;
			}
		}
	}

	/**
	 * disconnect from the VPOS device
	 * @param  None
	 * @return None
	 */
	private void disconnectBt(){
		Logger.info(">>>>>>>>>>>>disconnectbt");
		if (null == this.bluetooth) {
			return;
		}
		// Pauses 100 ms before and 300 ms after disconnecting; nulling connection lets the next
		// initConnection build a new one.
		if (this.connection != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.bluetooth.disconnect(this.connection);
			Logger.info("disconnect bt success ");
			this.connection = null;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public byte[] read() {
	return readPacket();
	}

	/**
	 * read a packet and filter the packet that doesn't conform to the
	 * communication protocol.
	 * 
	 * @param None
	 * @return if the inputstream is available, return the data that meet the
	 *         communication protocol,else return empty byte string
	 */
	private byte[] readPacket() {
		byte[] data1 = {};
		int needReadLen = 0;
		int oldLen = 0;
		try {
				if (!this.sentPending) 
					return data1;

				// Spins without sleeping until the buffer holds exactly one whole frame, a wrong
				// header or surplus bytes show up, or quit is requested.
				while (true) {
					if(bluetooth == null)
					{
						Logger.info("[VPosBluetooth_4mode--]read >> is not connected");
						return data1;
					}
					int len = readLength;

					if (len > 0 && len != oldLen) {
						byte[] prbuf = new byte[len];
						System.arraycopy(readBuffer, 0, prbuf, 0, len);
					}
					oldLen = len;

					if (len > 3) {

						// A frame must begin with MacUtil.HEAD; any other first byte makes the
						// read return empty.
						if (readBuffer[0] != MacUtil.HEAD)
							return data1;

						needReadLen = 0;
						// Frame size is byte 1 times 256 plus unsigned byte 2, plus 4; e.g. bytes
						// 0x01 and 0x90 (-112 signed, 144 after adding 0x100) give 256 + 144 + 4 =
						// 404.
						needReadLen = readBuffer[2];

						if (needReadLen < 0)
							needReadLen += 0x100;
						needReadLen += readBuffer[1] * 0x100;
						needReadLen += 4;

						// An exact match returns a copy; more bytes than the frame needs returns
						// empty; fewer keeps the loop waiting.
						if (needReadLen == len) {
							data1 = new byte[len];
							System.arraycopy(readBuffer, 0, data1, 0, len);
							return data1;
						} else if (needReadLen < len) {
							return data1;
						}
					}

					if (this.isQuitRequested()) {
						Logger.warn("[VPosBluetooth_4mode--]read >> isNeedQuit");
						data1 = new byte[0];
						break;
					}
				}
		} catch (Exception e) {
			data1 = new byte[0];
			e.printStackTrace();
		}
		return data1;
	}

	@Override
	public void write(byte[] msgArr){
		Logger.info("Write: " + msgArr.length + " bytes");
			Logger.debug(TAG+": read_buf(Write: "+msgArr.length+" bytes");
		// Clearing before sending means only bytes arriving after this write are parsed;
		// sentPending stays false when the bridge or connection is missing, so the next read
		// returns empty at once.
		clearReadBuffer();
		this.sentPending = false;
		if (this.bluetooth ==null || connection == null) {
		} else {
			this.sentPending = true;
			this.bluetooth.write(this.connection, msgArr, msgArr.length);
		}
	}

	@Override
	protected boolean initContext(Context context) {
		if (bluetooth == null) {
			bluetooth = new BluetoothBridge(context);
		}
		// Registers this object under both bridge interfaces; the bridge is created once and kept
		// until release.
		bluetooth.addListener((BluetoothBridge.Callback) this);
		bluetooth.addListener((BluetoothBridge.Listener) this);
		return true;
	}

	@Override
	protected void release() {
		// Disconnects first, then unregisters and frees the bridge; bridge errors are ignored and
		// the field is nulled in every case, so a later readPacket returns empty.
		disconnectBt();
		if (bluetooth != null) {
			try {
				bluetooth.removeListener((BluetoothBridge.Listener) this);
				bluetooth.removeListener((BluetoothBridge.Callback) this);
				bluetooth.release();
			} catch (Exception e) {
				//keep null
			}
		}
		bluetooth = null;
	}

	@Override
	public void onConnectFailed(BluetoothConnection connection, String message) {
		connectState = ConnectState.fail;		
	}

	@Override
	public void onConnected(BluetoothConnection connection) {
		connectState = ConnectState.success;	
	}

	@Override
	public void onStatusMessage(BluetoothConnection connection, String message) {
		
	}

	@Override
	public void onStatusChanged(BluetoothConnection connection) {

	}

	@Override
	public void onEvent() {

	}

	@Override
	public void onWriteFailed(BluetoothConnection connection, String message) {
				Logger.debug(TAG+": onWriteFailed");		
	}

	@Override
	public void onDataReceived(BluetoothConnection connection, byte[] readBuf, int len) {
		Logger.debug(TAG+": read_buf(" + BUFFER_SIZE +") index out size: " + (readLength + len));
		// A chunk that would overflow the 10240-byte buffer is dropped whole, leaving the earlier
		// bytes untouched.
		if ((readLength + len) <= BUFFER_SIZE) {
			System.arraycopy(readBuf, 0, readBuffer, readLength, len);
			readLength += len;
			Logger.info("MESSAGE_READ" + readLength);
		}
	}

}
