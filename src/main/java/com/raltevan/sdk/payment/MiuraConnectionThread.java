/*
 * Runs one reader configuration on a worker thread. It opens a Bluetooth socket to the reader,
 * wraps its streams in a ResponseManager, and steps through power-on, P2PE status, version
 * comparison, host downloads, upload, install and reset in that order, checking each reader step
 * before the next. hostVersions supplies the host's versions, and download fills one shared list
 * that the upload loop sends in os, mpi, cfg order. Every outcome reaches the caller only as a
 * Handler message, and an opened socket is always closed.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.miura.response.TerminalInfo;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.FileRequestVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppLogger;
import unnamed.BluetoothConnection;
import unnamed.HttpServiceClient;
import unnamed.PaymentLogger;
import unnamed.PaymentApi;
import unnamed.PaymentServiceRequests;

/**
 * Configures the Miura card reader: reports its P2PE status, then brings its OS, MPI and
 * configuration up to the versions the host holds (download, send to the reader, install,
 * reboot). Reports reach the handler: 1013 P2PE initialised or 1014 its status otherwise,
 * 1027 nothing to update, 1028 and 1026 a download started and completed, 1015 a download failed,
 * 1031 upload started, 1017 a file sent, 1024 the percentage sent, 1016 the reader refused a file,
 * 1025 install, 1029 reboot, 1030 install completed, 1008 no Bluetooth connection, -1 any other
 * error. When no socket is obtained the run ends without a message.
 */
public class MiuraConnectionThread implements PaymentTransactionConstants, PaymentApi, Runnable {

	private final Context context;
	private final Handler handler;
	private final String address;
	private static PaymentLogger logger = new AppLogger(MiuraConnectionThread.class);

	/** The host's answers on reader software: its versions, one file, or the configuration files. */
	static class ReaderSoftware {
		String osVersion;
		String mpiVersion;
		String cfgVersion;
		String fileName;
		byte[] fileData;
		/**
		 * When set, download adds these entries instead of the answer itself, so each entry must
		 * carry its own fileName and fileData.
		 */
		List<ReaderSoftware> files;
	}

	public MiuraConnectionThread(Context context, Handler handler, String address) {
		this.context = context;
		this.handler = handler;
		this.address = address;
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;
		try {
			socket = new BluetoothConnection(context, address, true).connect();
			// With no socket there is nothing to close, so the finally block skips the close.
			if (socket == null) {
				return;
			}
			// The manager reads and writes the socket streams for every reader command below, and
			// its last message is what check and isError inspect after each command.
			ResponseManager manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), null, false);
			// Each reader command is followed by check: a reply of message type "11" becomes a
			// MiuraException, and the run jumps to ERROR_MESSAGE before the next command is sent.
			manager.C_readPowerON();
			check(manager);
			int p2peStatus = manager.C_getp2peStatus();
			check(manager);
			// A status of 2 or more counts as initialised. For example, 1 sends PED_STATUS
			// carrying 1, while 3 sends P2PE_STATUS_INITIALISED carrying 3. The update check runs
			// in either case.
			handler.sendMessage(Message.obtain(handler, p2peStatus >= 2 ? P2PE_STATUS_INITIALISED : PED_STATUS, p2peStatus));

			ReaderSoftware host = hostVersions();
			TerminalInfo reader = manager.getTerminalInfo();
			List<ReaderSoftware> files = new ArrayList<ReaderSoftware>();
			// The || chain short-circuits. A part is downloaded only when newer finds that its
			// host version differs, and the first failed download ends the run so later parts are
			// never tried; download has already sent FILE_READING_ERROR. Successful parts append
			// their files in os, mpi, cfg order.
			if ((newer(host.osVersion, reader.getOsVersion()) && !download(files, "os", MIURA_OS_UPGRADE_SERVICEPATH))
					|| (newer(host.mpiVersion, reader.getMpiVersion()) && !download(files, "mpi", MIURA_MPI_UPGRADE_SERVICEPATH))
					|| (newer(host.cfgVersion, reader.getConfigVersion()) && !download(files, "cfg", MIURA_CFG_UPGRADE_SERVICEPATH))) {
				return;
			}
			// The list is empty when no host version differed, or when every download answered
			// with an empty files list.
			if (files.isEmpty()) {
				handler.sendMessage(Message.obtain(handler, NO_UPDATES, "No updates"));
				return;
			}

			handler.sendMessage(Message.obtain(handler, UPLOAD, UP_LOADING));
			// Files are sent one at a time in list order. The first refusal ends the run, so
			// install and reset are never reached.
			for (int i = 0; i < files.size(); i++) {
				manager.uploadFile(files.get(i).fileName, files.get(i).fileData);
				if (isError(manager)) {
					handler.sendMessage(Message.obtain(handler, FILE_SENDING_ERROR, manager.getMessage().getMessage()));
					return;
				}
				handler.sendMessage(Message.obtain(handler, FILE_STATUS, files.get(i).fileName));
				// The percentage uses integer division: with three files it reports 33, 66, then
				// 100, and the last file always gives 100.
				handler.sendMessage(Message.obtain(handler, PROGRESS_UPDATE, (i + 1) * 100 / files.size()));
			}
			// Install and reset run only after every file was accepted. A failure in either goes
			// through check to ERROR_MESSAGE, so INSTALL_COMPLETED is sent only after the reset
			// came back clean.
			handler.sendMessage(Message.obtain(handler, INSTALL, DEVICE_EMV_KEYS_UPDATE));
			manager.installFiles();
			check(manager);
			handler.sendMessage(Message.obtain(handler, DEVICE_REBOOT, "Card reader rebooting"));
			manager.resetDevice();
			check(manager);
			handler.sendMessage(Message.obtain(handler, INSTALL_COMPLETED, DEVICE_EMV_KEYS_UPDATE_SUCCESS));
			logger.logEvent(Thread.currentThread().getStackTrace()[2], null, "Reader updated", "Device Update");

		} catch (DeviceException e) {
			// A DeviceException from any step is reported as SOCKET_NOT_CONNECTED, carrying its
			// text.
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));
		} catch (IOException | MiuraException | ServiceCallException e) {
			// Host-call failures, reader refusals and stream errors all end as ERROR_MESSAGE,
			// carrying the exception text.
			Log.e(MIURA_THREAD, "" + e.getMessage());
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));
		} finally {
			// The close runs after every outcome. A failed close sends a further ERROR_MESSAGE,
			// which can follow a message the run has already sent.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, BLUETOOTH_SOCKET_CONNECTION_EXCEPTION));
			}
		}
	}

	/** The reader software versions the host holds. */
	private ReaderSoftware hostVersions() throws ServiceCallException {
		// The user id is looked up from the current login id, and the token is stored under that
		// user id followed by "token". Both go in the request body together with the merchant id.
		SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
		BaseVO baseVO = new BaseVO();
		baseVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		baseVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
		baseVO.setMerchantId(prefs.getMerchantId());
		HttpServiceClient service = PaymentServiceRequests.postBaseVoQuietly(context, baseVO,
				UtilManager.getHostURL() + MIURA_VERSION_UPGRADE_SERVICEPATH);
		byte[] response = service.getResponseBody();
		// A non-200 status or an empty body throws, so run reports ERROR_MESSAGE and no version is
		// compared.
		if (service.getStatusCode() != 200 || response == null) {
			throw new ServiceCallException(UtilManager.errorMessage(response));
		}
		return (ReaderSoftware) ObjectMapperUtil.convertJSONToObject(response, new ReaderSoftware());
	}

	/** Downloads one part's files into the list; false (after 1015) when the host gives none. */
	private boolean download(List<ReaderSoftware> files, String part, String path) throws ServiceCallException {
		handler.sendMessage(Message.obtain(handler, DOWNLOAD_STARTED, part));
		String url = UtilManager.getHostURL() + path;
		// Only the cfg part uses the configuration-files request. The os and mpi parts both use
		// the single-file request and differ only in the path passed in.
		HttpServiceClient service = "cfg".equals(part) ? PaymentServiceRequests.postConfigFiles(context, new CFGFilesVO(), url)
				: PaymentServiceRequests.postFile(context, new FileRequestVO(), url);
		byte[] response = service.getResponseBody();
		if (service.getStatusCode() != 200 || response == null) {
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR, UtilManager.errorMessage(response)));
			return false;
		}
		ReaderSoftware answer = (ReaderSoftware) ObjectMapperUtil.convertJSONToObject(response, new ReaderSoftware());
		// A files list, even an empty one, is taken as it is. Without one, the answer itself is
		// added as a single file.
		files.addAll(answer.files != null ? answer.files : Collections.singletonList(answer));
		handler.sendMessage(Message.obtain(handler, DOWNLOAD_COMPLETED, part));
		return true;
	}

	/**
	 * Any difference counts, not only a higher version: host "2.1" against reader "2.3" returns
	 * true, as does a host version against a null reader version. A null host version means no
	 * update for that part.
	 */
	private static boolean newer(String hostVersion, String readerVersion) {
		return hostVersion != null && !hostVersion.equals(readerVersion);
	}

	private static boolean isError(ResponseManager manager) {
		// A null message counts as success; only a message of type "11" is treated as an error.
		return manager.getMessage() != null && "11".equals(manager.getMessage().getMessageType());
	}

	private static void check(ResponseManager manager) throws MiuraException {
		if (isError(manager)) {
			// The reader's own message text and the manager's logs go into the exception, so run
			// reports that text.
			throw new MiuraException(MIURA_THREAD, MIURA_RUN, manager.getMessage().getMessage(), null, manager.getLogs());
		}
	}
}
