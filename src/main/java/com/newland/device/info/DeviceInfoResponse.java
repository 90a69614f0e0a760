/*
 * Defines a device command with code 0x11 0x01 that sends one reserved byte and names
 * DeviceInfoBlock as the class for its reply, whose fields carry CommandField annotations giving
 * serializer, index and length. getDeviceInfo wraps a parsed block in an anonymous DeviceInfo
 * view. In that view, key-load flags come from personalizationState bits and capability flags from
 * deviceState bits through hasCapability. Peripheral flags are two-character slices of the
 * platform hardware config string, and the PID bytes are mapped to a DeviceType by PidSerializer.
 */
package com.newland.device.info;

import android.newland.os.NlBuild;

import com.newland.device.protocol.converter.BytesConverter;
import com.newland.device.protocol.converter.ByteConverter;
import com.newland.device.protocol.converter.IntegerConverter;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.common.Const;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.protocol.AbstractResponseBody;
import com.newland.mtypex.protocol.CommandEntity;
import com.newland.mtypex.protocol.CommandField;
import com.newland.mtypex.protocol.ResponseEntity;
import com.newland.mtypex.serializer.Serializer;

import java.lang.reflect.Method;
import java.util.Arrays;

@CommandEntity(code = { 0x11, 0x01 }, responseClass = DeviceInfoResponse.DeviceInfoBlock.class)
public class DeviceInfoResponse extends AbstractCommand {
	private static DeviceLogger logger = DeviceLoggerFactory.getLogger(DeviceInfoResponse.class);
	// The single request field has fixedLen 1, so the caller is expected to pass a one-byte array.
	@CommandField(serializer = BytesConverter.class, description = "预留", maxLen = 1, index = 0, fixedLen = 1)
	byte[] data;

	public DeviceInfoResponse(byte[] data) {
		this.data = data;
	}

	/**
	 * 设备信息块
	 */
	@ResponseEntity
	public static class DeviceInfoBlock extends AbstractResponseBody {
		/**
		 * 设备个人化状态
		 * <li>FF: 出厂模式
		 * <li>bit0: 主密钥已装载
		 * <li>bit1: 工作密钥已装载
		 * <li>bit2: DUKPT密钥已装载
		 */
		@CommandField(serializer = ByteConverter.class, description = "设备个人化状态", fixedLen = 1, maxLen = 1, index = 0)
		private byte personalizationState;

		/**
		 * 应用版本号
		 */
		@CommandField(serializer = ByteConverter.class, description = "应用版本", fixedLen = 1, maxLen = 1, index = 1)
		private byte appVersion;

		/**
		 * 设备状态,根据能力集区分
		 */
		@CommandField(serializer = IntegerConverter.class, description = "设备状态", fixedLen = 1, maxLen = 1, index = 2)
		private Integer deviceState;
		/**
		 * 客户序列号
		 */
		@CommandField(serializer = BytesConverter.class, description = "客户序列号（CSN）", maxLen = 24, index = 3)
		private byte[] csn;
		/**
		 * 密钥序列号
		 */
		@CommandField(serializer = BytesConverter.class, description = "密钥序列号（KSN）", maxLen = 40, index = 4)
		private byte[] ksn;
		/**
		 * 产品ID
		 */
		@CommandField(serializer = BytesConverter.class, description = "产品ID", fixedLen = 2, maxLen = 2, index = 5)
		private byte[] pid;
		/**
		 * 附加信息域
		 */
		@CommandField(serializer = BytesConverter.class, description = "附加信息域", maxLen = (40), index = 6)
		private byte[] extInfo;
		
		/**
		 * Kept per block and used only by getPID to turn the two PID bytes into a DeviceType.
		 */
		private final PidSerializer deviceTypeSerializer = new PidSerializer();
		
		/**
		 * Read once when the class is initialized; the isSupport* methods cut two-character slices
		 * at fixed offsets, and fall back to a per-method default when the string is null or too
		 * short.
		 */
		private static String CONFIG = NlBuild.VERSION.NL_HARDWARE_CONFIG;

		/**
		 * The anonymous view reads the enclosing block's fields each time a method is called, so
		 * it reflects the block's current state rather than a copy taken here.
		 */
		public DeviceInfo getDeviceInfo() {
			return new DeviceInfo() {
				@Override
				public String getBootVersion() {
					return "";
				}

				@Override
				public String getSN() {
					return "";
				}

				@Override
				public boolean isFactoryModel() {
					// The cast matters because personalizationState is a signed byte: 0xFF is
					// stored as -1, and comparing against the int 0xFF would never match.
					return personalizationState == (byte) 0xFF;
				}

				@Override
				public boolean isMainkeyLoaded() {
					// Factory mode 0xFF has every bit set, so the factory check stops it reporting
					// keys; e.g. state 0x03 gives main and working keys true and DUKPT false.
					return (personalizationState & 0x01) != 0
							&& !isFactoryModel();
				}

				@Override
				public boolean isWorkingkeyLoaded() {
					return (personalizationState & 0x02) != 0
							&& !isFactoryModel();
				}

				@Override
				public boolean isDUKPTkeyLoaded() {
					return (personalizationState & 0x04) != 0
							&& !isFactoryModel();
				}

				@Override
				public String getUdid() {
					return "";
				}

				@Override
				public String getFirmwareVer() {
					return "";
				}

				@Override
				public String getAppVer() {
					// Formats the byte as two unsigned hex digits, e.g. 0x1A gives "1A" and
					// (byte)0x9C gives "9C", not a negative number.
					return String.format("%02X", appVersion);
				}

				@Override
				public boolean isSupportOffLine() {
					return hasCapability(3);
				}

				@Override
				public String getCSN() {
					// Hex text of the raw bytes, or null when the field was not filled.
					return null == csn ? null : ISOUtils.hexString(csn);
				}

				@Override
				public String getKSN() {
					return null == ksn ? null : ISOUtils.hexString(ksn);
				}

				@Override
				public DeviceType getPID() {
					// A missing PID, or any exception from the serializer, both end in
					// DeviceType.UNKNOWN.
					if(pid == null){
						return DeviceType.UNKNOWN;
					}
					try {
						return (DeviceType)deviceTypeSerializer.deserialize(pid, 0, 2);
					} catch (Exception e) {
						// Ignore exception.
					}
					return DeviceType.UNKNOWN;
				}

				@Override
				public String getVID() {
					// 暂无此内容
					return "";
				}
				
				@Override
				public String toString() {
					// Because this calls the capability getters, it throws
					// UnsupportedOperationException when deviceState was not parsed.
					StringBuilder sb = new StringBuilder();
					sb.append("deviceInfo:[");
					sb.append("sn:" + getSN() + ",");
					sb.append("isFactoryModel:" + isFactoryModel() + ",");
					sb.append("isMainkeyLoaded:" + isMainkeyLoaded() + ",");
					sb.append("isWorkingkeyLoaded:" + isWorkingkeyLoaded()
							+ ",");
					sb.append("isDUKPTkeyLoaded" + isDUKPTkeyLoaded() + ",");
					sb.append("udid:" + getUdid() + ",");
					sb.append("appVer:" + getAppVer() + ",");
					sb.append("csn:" + getCSN() + ",");
					sb.append("ksn:" + getKSN() + ",");
					sb.append("pid:" + getPID() + ",");
					sb.append("model:" + getModel() + ",");
					sb.append("vid:" + getVID() + ",");
					sb.append("customSN:" + getCustomSN() + ",");
					sb.append("isSupportAudio:" + isSupportAudio() + ",");
					sb.append("isSupportBlueTooth:" + isSupportBlueTooth()
							+ ",");
					sb.append("isSupportUSB:" + isSupportUSB() + ",");
					sb.append("isSupportMagCard:" + isSupportMagCard() + ",");
					sb.append("isSupportICCard:" + isSupportICCard() + ",");
					sb.append("isSupportQuickPass:" + isSupportQuickPass()
							+ ",");
					sb.append("isSupportPrint:" + isSupportPrint() + ",");
					sb.append("isSupportLCD:" + isSupportLCD() + ",");
					sb.append("firmwareVer:" + getFirmwareVer() + "]");
					return sb.toString();
				}

				@Override
				public boolean isSupportAudio() {
					return hasCapability(1);
				}

				@Override
				public boolean isSupportBlueTooth() {
					return hasCapability(2);
				}

				@Override
				public boolean isSupportMagCard() {
					return hasCapability(4);
				}

				@Override
				public boolean isSupportICCard() {
					return hasCapability(5);
				}

				@Override
				public boolean isSupportQuickPass() {
					return hasCapability(6);
				}

				@Override
				public boolean isSupportPrint() {
					return hasCapability(7);
				}

				@Override
				public boolean isSupportLCD() {
					return hasCapability(8);
				}

				@Override
				public String getModel() {
					// Taken from the platform build, not from the device response.
					return NlBuild.VERSION.MODEL;
				}
				
				@Override
				public byte[] getPIDNums() {
					// Returns the block's own array reference, so changes by the caller show up in
					// the block.
					return pid;
				}

				@Override
				public byte[] getCSNData() {
					return csn;
				}

				@Override
				public byte[] getKSNData() {
					return ksn;
				}

				@Override
				public String getCustomSN() {
					return null;
				}

				@Override
				public boolean isSupportUSB() {
					// Characters 30–31 equal to "FF" mark the port as absent; missing or short
					// config defaults to supported.
					if (CONFIG != null && CONFIG.length() >= 32) {
						return !("FF".equals(CONFIG.substring(30, 32)));
					}
					return true;
				}

				@Override
				public boolean isSupportGPS() {
					if (CONFIG != null && CONFIG.length() >= 12) {
						// Unlike the other slices, GPS treats "00" rather than "FF" as absent.
						return !("00".equals(CONFIG.substring(10, 12)));
					}
					return true;
				}

				@Override
				public boolean isSupportEthernet() {
					if (CONFIG != null && CONFIG.length() >= 24) {
						return !("FF".equals(CONFIG.substring(22, 24)));
					}
					return true;
				}

				@Override
				public boolean isSupportCashBox() {
					if (CONFIG != null && CONFIG.length() >= 26) {
						// Only an exact "01" counts, and the default is false, the reverse of most
						// other checks.
						return "01".equals(CONFIG.substring(24, 26));
					}
					return false;
				}

				@Override
				public boolean isSupportCamera() {
					if (CONFIG != null && CONFIG.length() >= 16) {
						return !("FF".equals(CONFIG.substring(14, 16)));
					}
					return true;
				}

				@Override
				public boolean isSupportSam() {
					if (CONFIG != null && CONFIG.length() >= 28) {
						return !("FF".equals(CONFIG.substring(26, 28)));
					}
					return true;
				}

				@Override
				public boolean isSupport232Port() {
					if (CONFIG != null && CONFIG.length() >= 30) {
						// Characters 28–29 are shared with isSupportPinpadPort: "01" means RS-232
						// only, "02" pinpad only, and "03" both.
						String portType = CONFIG.substring(28, 30);
						if ("01".equals(portType) || "03".equals(portType)) {
							return true;
						}
					}
					return false;
				}

				@Override
				public boolean isSupportPinpadPort() {
					if (CONFIG != null && CONFIG.length() >= 30) {
						String portType = CONFIG.substring(28, 30);
						if ("02".equals(portType) || "03".equals(portType)) {
							return true;
						}
					}
					return false;
				}
				
				@Override
				public String getCustomerID() {
					// Calls the static SystemProperties.get(key, default) by reflection; the class
					// object passed as receiver is ignored for a static method. On any failure the
					// error is logged and the default string is returned.
					String temp = "unkonwn";
					String customerIDString = temp;
					try {
						String SYSTEM_CUSTOMER_ID = "ro.build.customer_id";
						Class mSysPropClass = Class
								.forName("android.os.SystemProperties");
						Method mGetMethod = mSysPropClass.getMethod("get",
								new Class[] { String.class, String.class });
						customerIDString = (String) mGetMethod.invoke(
								mSysPropClass, new Object[] {SYSTEM_CUSTOMER_ID,
										temp });
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("fetch customer_id failed!"+e.getMessage());
					}
					return customerIDString;
				}

			};
		}

		/**
		 * Bits are numbered from the top of the low byte: bit 1 is 0x80 and bit 8 is 0x01. E.g.
		 * deviceState 0xA0 gives bit 1 true, bit 2 false and bit 3 true. A null deviceState throws
		 * instead of answering false.
		 */
		private boolean hasCapability(int bit) {
			if (null == deviceState) {
				throw new UnsupportedOperationException(
						"hardware not support this method yet!");
			}
			int dv = 8;
			return ((deviceState.intValue() >> (dv - bit)) & 0x01) == 1;
		}

	}
	
	// Only the deserialize direction is supported; serialize always throws.
	public static class PidSerializer implements Serializer {

		@Override
		public byte[] serialize(Object object) throws Exception {
			throw new UnsupportedOperationException("not support this method!");
		}

		@Override
		public Object deserialize(byte[] data, int offset, int count)
				throws Exception {
			// The whole array is compared and offset and count are ignored, so extra or missing
			// bytes never match. Lists are checked in this order, the first equal one wins, and no
			// match gives UNKNOWN.
			if (Arrays.equals(Const.PidLists.ME30, data)) {
				return DeviceType.ME30;
			}
			if (Arrays.equals(Const.PidLists.ME31, data)) {
				return DeviceType.ME31;
			}
			if (Arrays.equals(Const.PidLists.ME11, data)) {
				return DeviceType.ME11;
			}
			if (Arrays.equals(Const.PidLists.IM81, data)) {
				return DeviceType.IM81;
			}
			if (Arrays.equals(Const.PidLists.ME30C, data)) {
				return DeviceType.ME30C;
			}
			if (Arrays.equals(Const.PidLists.ME30S, data)) {
				return DeviceType.ME30S;
			}
			if (Arrays.equals(Const.PidLists.ME31_NEW, data)) {
				return DeviceType.ME31_NEW;
			}
			return DeviceType.UNKNOWN;
		}
		
	}
}
