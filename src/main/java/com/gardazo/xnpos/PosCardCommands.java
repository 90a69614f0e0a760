/*
 * Builds NFC card commands and sends them to the reader over a PosCommBase link, then decodes each
 * reply into a callback on the QPOSService. handleResponse is the entry point. It passes the hex
 * command string to sendCommand, which appends fields chosen by the command's two-character
 * prefix, pads short data and frames the result. The reply is then parsed by the same prefix. A
 * poll reply (prefix 01) stores the UID length and UID in fields, and the 02 command appends them
 * later, so a poll must come before a 02 command. buildWriteData builds the 16-byte payload that
 * 04 sends when the service's data is all digits.
 */
package com.gardazo.xnpos;

import java.util.ArrayList;
import java.util.Hashtable;

import unnamed.Logger;
import unnamed.CommandFrame;
import unnamed.PosResponse;
import unnamed.HexUtil;

/**
 * Keeps the status, card type and UID from earlier replies between calls, so one instance carries
 * state from one command to the next.
 */
public class PosCardCommands {

	/**
	 * Supplies the block address, the NFC data and its length, and receives every result callback
	 * and input error.
	 */
	private QPOSService mPos;

	public enum NfcCardType {
		NFC_CARD_BEGIN,
		NFC_CARD_MIFARE_DESFIRE_CL1,
		NFC_CARD_MIFARE_DESFIRE_CL2,
		NFC_CARD_MIFARE_ULTRALIGHT,
		NFC_CARD_MIFARE_MINI,
		NFC_CARD_MIFARE_MINI_CL2,
		NFC_CARD_MIFARE_CLASSIC_1K,
		NFC_CARD_MIFARE_CLASSIC_4K,
		NFC_CARD_MIFARE_CLASSIC_1K_CL2,
		NFC_CARD_MIFARE_CLASSIC_4K_CL2,
		NFC_CARD_MIFARE_PLUS_2K,
		NFC_CARD_MIFARE_PLUS_4K,
		NFC_CARD_MIFARE_PLUS_CL2_2K,
		NFC_CARD_MIFARE_PLUS_CL2_4K,
		NFC_CARD_MIFARE_SMART_MX_1K,
		NFC_CARD_MIFARE_SMART_MX_4K,
		NFC_CARD_MIFARE_SMART_MX_CL2,
		NFC_CARD_MIFARE_TNP3xxx,
		NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K,
		NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K,
		NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
		NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K,
		NFC_CARD_QUICK_PASS,
		NFC_CARD_END,
	}
	/**
	 * Two-character hex status from the most recent reply, compared against "00" to choose success
	 * or failure.
	 */
	private String status = "";
	private String cardType = "";
	/**
	 * UID byte count from the last poll (01) reply, written into the 02 command as its length
	 * field.
	 */
	private int uidLen = 0;
	private String cardUid = "";
	private String cardData="";
	private ArrayList<String> entries = new ArrayList<>();
	protected PosCardCommands(QPOSService qPOSService) {
		mPos = qPOSService;
	}


	/**
	 * Builds a value block: value, inverted value, value (each little-endian),
	 * followed by address, inverted address, address, inverted address.
	 */
	public String buildWriteData(String data) {
		// The input is parsed as decimal, so "100" gives 0x64 and is padded to "00000064";
		// non-decimal text throws NumberFormatException.
		int da=Integer.parseInt(data);
		String valueO=Integer.toHexString(da);
		int len=valueO.length();
		if(valueO.length()<8) {
			for (int i = 0; i < (8 - len); i++) {
				valueO = "0" + valueO;
			}
		}
		Logger.debug("valueO:"+valueO);

		// Flips all 32 bits, so for a non-negative value toHexString already returns eight digits;
		// for example, 100 gives ffffff9b.
		int invertedValue=~da;
		String valueS=Integer.toHexString(invertedValue);
		len=valueS.length();
		if(valueS.length()<8) {
			for (int i = 0; i < (8 - len); i++) {
				valueS = "0" + valueS;
			}
		}
		Logger.debug("valueS:"+valueS);

		String blockadd= mPos.getBlockAddress();
		int a=Integer.parseInt(blockadd,16);
		Logger.info("a:"+a);

		int invertedAddress=~a;
		Logger.debug("addr2:"+invertedAddress);
		// Keeps only the low byte of the flipped address, so address 05 gives ~5 = -6, masked to
		// 0xfa, written as "fa".
		invertedAddress=invertedAddress&0xff;
		String addValue=Integer.toHexString(invertedAddress);
		Logger.debug("addr2:"+invertedAddress);
		len=addValue.length();
		if(len<2){
			for (int i = 0; i < (2 - len); i++) {
				addValue = "0" + addValue;
			}
		}
		String parData="";
		// Uses the address string exactly as the service returns it, so it must already be two hex
		// digits for the block to be 16 bytes. For example, value 100 at address 05 gives 64000000
		// 9bffffff 64000000 05fa05fa.
		String addrBlo=mPos.getBlockAddress()+addValue+mPos.getBlockAddress()+addValue;
		String[] valueOArr= HexUtil.splitBytes(valueO);
		String[] reverseArr=HexUtil.reverse(valueOArr);
		String[] valueSArr=HexUtil.splitBytes(valueS);
		String[] reverseInvertedArr=HexUtil.reverse(valueSArr);
		for (int i = 0; i < reverseArr.length; i++) {
			parData+=reverseArr[i];
		}
		for (int x = 0; x < reverseInvertedArr.length; x++) {
			parData+=reverseInvertedArr[x];
		}
		for (int i = 0; i < reverseArr.length; i++) {
			parData+=reverseArr[i];
		}
		parData+=addrBlo;
		return parData;
	}

	/**
	 * Returns null after reporting INPUT_INVALID when the address or data fails a length check;
	 * otherwise it returns the reply to the framed command.
	 */
	private PosResponse sendCommand(PosCommBase mposComm, String paras, int timeout) {

		CommandFrame dc = null;
		PosResponse uc=null;
		String data= mPos.getNfcData();
		// The block address must fit in one byte, which is at most two hex characters.
		if (mPos.getBlockAddress().length()>2) {
			mPos.onError(QPOSService.Error.INPUT_INVALID);
			return null;
		}
		if(paras.startsWith("02")){
			// Data longer than 12 hex characters is rejected. Shorter data is padded with
			// lowercase 'f', so "ffff" (a = 4) gets eight more characters.
			if(data.length()>12) {
				mPos.onError(QPOSService.Error.INPUT_INVALID);
				return null;
			}else{
				int a=data.length()%12;
				if(a!=0) {
					for (int i = 0; i < (12 - a); i++) {
						data = data.toLowerCase() + "F".toLowerCase();
						Logger.debug("da:"+data);
					}
				}
			}
			// For lengths 1 to 15 the length is written as one hex digit after a "0", so 7 gives
			// "07" and 10 gives "0a"; outside that range the decimal value is appended instead.
			if(uidLen>=16 || uidLen<=0){
				paras += mPos.getBlockAddress()+"0"+uidLen+cardUid+data;
			}else{
				paras += mPos.getBlockAddress()+"0"+Integer.toHexString(uidLen)+cardUid+data;
			}
			Logger.debug("pa2:"+paras);
		}else if(paras.startsWith("03")){
			paras+= mPos.getBlockAddress();
			Logger.debug("pa3:"+paras);
		}else if(paras.startsWith("04")){
			Logger.debug("04");
			String parData="";
			Logger.debug("04 data:"+data);
			// All-digit data becomes a value block through buildWriteData. Other data is padded
			// with 'f' to 32 hex characters when it is shorter, and sent unchanged when it is
			// longer.
			if(HexUtil.isNumeric(data)){
				Logger.debug("04 data1:"+data);
				parData=buildWriteData(data);
				paras+= mPos.getBlockAddress()+parData;
			}else{
				Logger.debug("04 data2:"+data);
				int a=data.length()%32;
				if(data.length()<32) {
					if(a!=0) {
						for (int i = 0; i < (32 - a); i++) {
							data = data.toLowerCase() + "F".toLowerCase();
							Logger.debug("da:" + data);
						}
					}
				}
				paras+= mPos.getBlockAddress()+data;
			}
			Logger.debug("parData:"+parData);
			Logger.debug("pa4:"+paras);
		}else if(paras.startsWith("05")){
			Logger.debug("05 data:"+data);
			paras+= mPos.getBlockAddress()+data;
		}else if(paras.startsWith("07")){
			paras+= mPos.getBlockAddress();
		}else if(paras.startsWith("08")){
			// Unlike the other commands, the data comes before the block address here.
			paras+= mPos.getNfcData()+ mPos.getBlockAddress();
		}else if(paras.startsWith("0B")){
			// Data shorter than eight hex characters is padded with 'f' up to eight before the
			// address is added.
			if(data.length()<8) {
				int a = data.length() % 8;
				for (int i = 0; i < (8 - a); i++) {
					data = data.toLowerCase() + "F".toLowerCase();
					Logger.debug("da:" + data);
				}
			}
			paras+= mPos.getBlockAddress()+data;
		}else if(paras.startsWith("0D")){
			// No block address is added for 0D; the data is limited to eight hex characters and
			// padded with 'f' up to that length.
			if(data.length()>8) {
				mPos.onError(QPOSService.Error.INPUT_INVALID);
				return null;
			}else{
				if(data.length()<8) {
					int a=data.length()%8;
					for (int i = 0; i < (8 - a); i++) {
						data = data.toLowerCase() + "F".toLowerCase();
						Logger.debug("da:" + data);
					}
				}
			}
			paras+= data;
		}else if(paras.startsWith("0F")){
			// The data length becomes an eight-digit hex field: 300 gives "12c", padded to
			// "0000012c", then passed through toLittleEndian to match the little-endian length
			// read back from the reply.
			String strlen= Integer.toHexString(mPos.getNfcDataLength());
			int len=strlen.length();
			if(len<8){
				for(int i=0;i<8-len;i++){
					strlen="0"+strlen;
				}
			}else if((len-8)>0){
				mPos.onError(QPOSService.Error.INPUT_INVALID);
				return null;
			}
			strlen=HexUtil.toLittleEndian(strlen);
			paras+= strlen+ mPos.getNfcData();
		}
		// The receive wait is fixed at 30 no matter what timeout was passed to the frame.
		dc = new CommandFrame(23, 0x80, timeout, HexUtil.hexStringToBytes(paras));
		mposComm.sendCommand(dc);
		uc = mposComm.receiveCommandWaitResult(30);
		return uc;
	}

	/**
	 * The reply is parsed only when checkResponse accepts it. Fields start at offset 1, and each
	 * branch first turns the status byte into a string such as "00".
	 */
	protected void handleResponse(PosCommBase mposComm, String paras, int timeout) {
		PosResponse uc = sendCommand(mposComm, paras, timeout);
		Logger.info(
				"---->" + HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())));
		boolean f = mPos.checkResponse(uc);
		if (!f) {
			return;
		}
		int index = 1;

		// Poll reply layout: status, card type, two ATQA bytes, one SAK byte, UID length, UID, ATS
		// length, ATS. For a 4-byte UID, the UID occupies offsets 6 to 9 and the ATS length sits
		// at offset 10.
		if(paras.startsWith("01")){
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				cardType = Integer.toHexString(uc.getByte(index++));
				String atqa = HexUtil.bytesToHex(uc.getBytes(index, 2));
				index += 2;
				String SAK = HexUtil.bytesToHex(uc.getBytes(index, 1));
				Logger.debug("status+:" +status+"type:" + cardType+"atqa"+atqa+"sak:" + SAK);
				index++;
				// These fields are kept because the 02 command sends this length and UID back to
				// the reader.
				uidLen = uc.getByte(index++);
				cardUid = HexUtil.bytesToHex(uc.getBytes(index, uidLen));
				index += uidLen;
				int cardAtsLen = uc.getByte(index++);
				String cardAts = "";
				if (cardAtsLen != 0) {
					cardAts = HexUtil.bytesToHex(uc.getBytes(index, cardAtsLen));
				}

				Logger.debug("cardlen:" + uidLen+" cad:" + cardUid);

				Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
				if(status.equals("00")){
					deviceInfoData.put("status", "poll card success!");
				}else{
					deviceInfoData.put("status", "poll card fail!");
				}
				deviceInfoData.put("cardType", cardType);
				deviceInfoData.put("ATQA", atqa);
				deviceInfoData.put("SAK", SAK);
				deviceInfoData.put("cardUidLen", uidLen+"");
				deviceInfoData.put("cardUid", cardUid);
				// Both branches store the same keys, so a card without an ATS reports cardAtsLen
				// "0" and an empty cardAts.
				if (cardAtsLen != 0) {
					deviceInfoData.put("cardAtsLen", cardAtsLen+"");
					deviceInfoData.put("cardAts", cardAts);
				}else if(cardAtsLen == 0){
					deviceInfoData.put("cardAtsLen", cardAtsLen+"");
					deviceInfoData.put("cardAts", cardAts);
				}
				mPos.onPollCardResult(deviceInfoData);
			} else {
				mPos.onPollCardResult(null);
			}
		}else if(paras.startsWith("0E")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					mPos.onFinishCardResult(true);
				}else{
					mPos.onFinishCardResult(false);
				}
			} else {
				mPos.onFinishCardResult(false);
			}
		}else if(paras.startsWith("02")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					mPos.onVerifyCardResult(true);
				}else{
					mPos.onVerifyCardResult(false);
				}
			} else {
				mPos.onVerifyCardResult(false);
			}
		}else if(paras.startsWith("03")){
			String addr="";
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					addr = HexUtil.bytesToHex(uc.getBytes(index, 1));
					// Reads the address, length and data at fixed offsets from index without
					// advancing it, so the data starts two bytes after the status.
					int cardDataLen = uc.getByte(index + 1);
					cardData = HexUtil.bytesToHex(uc.getBytes(index + 2, cardDataLen));
					Logger.debug("cardDa:" + cardData);
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("addr", addr);
					data.put("cardDataLen", (cardDataLen+"") );
					data.put("cardData", cardData);
					mPos.onReadCardResult(data);
				}else{
					mPos.onReadCardResult(null);
				}
			} else {
				mPos.onReadCardResult(null);
			}
		}else if(paras.startsWith("04")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if (status.equals("00")) {
					mPos.onWriteCardResult(true);
				} else {
					mPos.onWriteCardResult(false);
				}
			} else {
				mPos.onWriteCardResult(false);
			}
		}else if(paras.startsWith("05")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				String cmd = "";
				String block = "";
				if(status.equals("00")) {
					cmd= HexUtil.bytesToHex(uc.getBytes(index, 1));
					Logger.debug("05 cmd2:" +cmd);
					index++;
					block= HexUtil.bytesToHex(uc.getBytes(index, 1));
					Logger.debug("05 block:" +block);

					Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
					deviceInfo.put("Cmd",cmd );
					deviceInfo.put("blockAddr",block );
					mPos.onOperateCardResult(deviceInfo);
				}else{
					mPos.onOperateCardResult(null);
				}
			} else {
				mPos.onOperateCardResult(null);
			}
		}else if(paras.startsWith("06")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					// A length byte is followed by that many version bytes, and both are reported
					// as strings.
					int versionLen = uc.getByte(index++);
					String cardVersion = HexUtil.bytesToHex(uc.getBytes(index, versionLen));

					Hashtable<String, String> ULInfo = new Hashtable<String, String>();
					ULInfo.put("versionLen", versionLen + "");
					ULInfo.put("cardVersion", cardVersion);
					mPos.onGetCardVersionResult(ULInfo);
				}else{
					mPos.onGetCardVersionResult(null);
				}
			} else {
				mPos.onGetCardVersionResult(null);
			}

		}else if(paras.startsWith("07")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					String blockAddr = HexUtil.bytesToHex(uc.getBytes(index,1));
					index++;
					int  dataLen = uc.getByte(index++);
					String cardData =HexUtil.bytesToHex(uc.getBytes(index, dataLen));

					Hashtable<String, String> ULInfo = new Hashtable<String, String>();
					ULInfo.put("blockAddr", blockAddr);
					ULInfo.put("dataLen", dataLen+"");
					ULInfo.put("cardData", cardData);
					mPos.onReadUlCardResult(ULInfo);
				}else{
					mPos.onReadUlCardResult(null);
				}
			} else {
				mPos.onReadUlCardResult(null);
			}
		}else if(paras.startsWith("08")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					// The fast read reply carries a start address, an end address, a length byte
					// and then the data.
					String startAddr = HexUtil.bytesToHex(uc.getBytes(index++,1));
					String endAddr = HexUtil.bytesToHex(uc.getBytes(index++,1));
					int  dataLen = uc.getByte(index++);
					String cardData =HexUtil.bytesToHex(uc.getBytes(index, dataLen));

					Hashtable<String, String> ULInfo = new Hashtable<String, String>();
					ULInfo.put("startAddr", startAddr);
					ULInfo.put("endAddr", endAddr);
					ULInfo.put("dataLen", dataLen+"");
					ULInfo.put("cardData", cardData);
					mPos.onFastReadUlResult(ULInfo);
				}else{
					mPos.onFastReadUlResult(null);
				}
			} else {
				mPos.onFastReadUlResult(null);
			}
		}else if(paras.startsWith("0B")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					String addr = HexUtil.bytesToHex(uc.getBytes(index,1));
					mPos.onWriteUlResult(addr);
				}else{
					mPos.onWriteUlResult(null);
				}
			} else {
				mPos.onWriteUlResult(null);
			}
		}else if(paras.startsWith("0D")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					int  dataLen = uc.getByte(index++);
					String pack = HexUtil.bytesToHex(uc.getBytes(index,dataLen));

					Hashtable<String, String> data = new Hashtable<String, String>();
					// The length is appended in decimal after a "0x" prefix, so a length of 16 is
					// reported as "0x16".
					data.put("dataLen", "0x"+dataLen);
					data.put("pack", pack);
					mPos.onCardPackResult(data);
				}else{
					mPos.onCardPackResult(null);
				}
			} else {
				mPos.onCardPackResult(null);
			}
		}else if(paras.startsWith("0F")) {
			if (uc.getResultCode() == 0) {
				status = "0" + Integer.toHexString(uc.getByte(index++));
				if(status.equals("00")) {
					byte[] result=uc.getBytes(index,4);
					Logger.debug("result:"+HexUtil.bytesToHex(result)+"=="+result.length);

					// little-endian 4-byte length
					int a = (result[3]&0xff) << 24;
					int b = (result[2]&0xff) << 16;
					int c = (result[1]&0xff) << 8;
					int d = (result[0]&0xff);
					// Combines the four bytes with the lowest byte first, so 2c 01 00 00 gives
					// 0x0000012c = 300.
					int e = a &0xFF000000|b &0x00FF0000|c &0x0000FF00|d &0x000000FF;
					int responseLen =e;
					Logger.debug("0f=========responseLen:"+responseLen);
					index+=4;
					// Skips 12 hex characters, which are the offset-0 byte, the status and the
					// four length bytes, so responseData holds only the bytes after the length.
					String responseData=HexUtil.bytesToHex(uc.getBytes(0, uc.getLength())).substring(12);
					mPos.onTransceiveApduResult( "len:"+ responseLen +"\ndata:"+responseData);
				}else{
					mPos.onTransceiveApduResult(null);
				}
			} else {
				mPos.onTransceiveApduResult(null);
			}
		}
	}
}
