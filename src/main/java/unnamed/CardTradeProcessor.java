/*
 * Drives card transactions on a payment terminal over a PosCommBase link. It packs trade
 * parameters into byte frames of length-prefixed fields, sends them, waits for the reply, and
 * turns the reply into card data. The public doTrade, startTrade and doTradeForResult methods each
 * build and send one command. The reply then goes either to handleResponse, which reports through
 * whichever collaborator the constructor supplied, or to pollCardResult, which returns a
 * Hashtable. Replies are walked byte by byte by one of several parsers chosen from their first two
 * bytes; the second byte is kept in the encryMode field and reused by later parses. Several
 * builders read and reset one-shot flags on the QPOSService, so each call changes what the next
 * command carries.
 */
package unnamed;

import com.gardazo.xnpos.DspFingerPrint;
import com.gardazo.xnpos.PosCommBase;
import com.gardazo.xnpos.QPOSService;
import com.gardazo.xnpos.TradeController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Holds exactly one collaborator, set by whichever constructor was used; the other field stays
 * null. Reply handling checks which one is present. The command builders (except the fullest card
 * trade variant), pollCardResult, reportNfcResult and requestPin call posService directly, so they
 * need an instance built from a QPOSService.
 */
public class CardTradeProcessor {

	/**
	 * Set only by the QPOSService constructor; when non-null it takes precedence over posDevice in
	 * every either-or branch.
	 */
	private QPOSService posService;
	/**
	 * Set only by the TradeController constructor; used for checks, follow-up reads and callbacks
	 * only when posService is null.
	 */
	private TradeController posDevice;
	private final byte[] buffer = new byte[8];

	public CardTradeProcessor(QPOSService posService) {
		this.posService = posService;
	}

	public CardTradeProcessor(TradeController posDevice) {
		this.posDevice = posDevice;
	}

	/**
	 * Sends the MAC-protected card trade command for a QPOSService card trade mode, then processes
	 * the reply and any follow-up reads in handleResponse. Returns false only when an IC card is
	 * reported or trading stops during a bad-swipe retry; every other outcome, errors included,
	 * returns true.
	 */
	public boolean doTrade(PosCommBase pos, String tradeAmount, int timeout, String amountIcon,
                           String subTime, String random, String extra, int keyIndex,
                           QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
		PosResponse response = null;
		response = buildCardTradeCommand(pos, tradeAmount, timeout, amountIcon, subTime,
				random, extra, keyIndex, cardTradeMode, tradeType, currencyCode, customDisplayString);
		return handleResponse(pos,response);
	}
	/**
	 * Same flow as the other doTrade, but the mode is a DspFingerPrint.DspCardTradeMode. The
	 * command is built by the fingerprint variant, which carries no format id, batch id, decimal
	 * point, log or PAN fields.
	 */
	public boolean doTrade(PosCommBase pos, String tradeAmount, int timeout, String amountIcon,
						   String subTime, String random, String extra, int keyIndex,
						   DspFingerPrint.DspCardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
			PosResponse response = null;
			response = buildCardTradeCommand(pos, tradeAmount, timeout, amountIcon, subTime,
					random, extra, keyIndex, cardTradeMode, tradeType, currencyCode, customDisplayString);
			return handleResponse(pos,response);
		}
	
	/**
	 * Sends the card trade command without a MAC and polls the reply synchronously. Instead of a
	 * boolean, the caller gets a table whose "result" and "code" entries describe how the poll
	 * ended, plus "DoTradeResult" and "content" when card data was read.
	 */
	public Hashtable<String,Object> doTradeForResult(PosCommBase pos, String tradeAmount, int timeout, String amountIcon,
                           String subTime, String random, String extra, int keyIndex,
                           QPOSService.CardTradeMode cardTradeMode) {
		PosResponse response = null;
		response = buildCardTradeCommand(pos, tradeAmount, timeout, amountIcon, subTime,
				random, extra, keyIndex, cardTradeMode);
		return pollCardResult(pos,response);
	}

	/**
	 * Second byte of the last card reply classified by handleResponse or pollCardResult.
	 * reportSwipeResult and reportNfcResult pass it to HexUtil.parseTlv, so a parse uses whatever
	 * mode the latest reply set. This includes parses started later from outside through
	 * handleTradeResult.
	 */
	private int encryMode = 0;

	/**
	 * Mirrors handleResponse for the polling path, but always uses posService and collects
	 * outcomes into a table instead of returning a flag. "code" starts false and becomes true only
	 * when an ICC result or decoded swipe data is present. "result" is false for the ICC case and
	 * when trading stops during a bad-swipe retry, and true on every other exit. checkPollResponse
	 * also receives the table and may add entries to it.
	 */
	private Hashtable<String,Object> pollCardResult(PosCommBase pos, PosResponse response) {
		CommandFrame command = null;
		boolean flag = false;
		Hashtable<String,Object> transResultHash = new Hashtable<>();
		transResultHash.put("code",false);
		// A failed check ends the poll at once with result true and code still false.
		flag = posService.checkPollResponse(response,transResultHash);
		if (!flag) {
			transResultHash.put("result",true);
			return transResultHash;
		}
		// A reply with code 66 is followed by one more read. If that read has code 65, the next
		// block reads again, so up to two extra replies may be consumed before the status is
		// examined.
		if (response.getCode() == 66) {
			response = posService.receiveResponse(pos);
			flag = posService.checkPollResponse(response,transResultHash);
			if (!flag) {
				transResultHash.put("result",true);
				return transResultHash;
			}
		}
		if (response.getCode() == 65) {
			response = posService.receiveResponse(pos);
			flag = posService.checkPollResponse(response,transResultHash);
			if (!flag) {
				transResultHash.put("result",true);
				return transResultHash;
			}
		}
		// Status 0 means the reply carries card data; any other status is reported as a TIMEOUT
		// error through posService.
		if (response.getStatus() == 0) {
			HexUtil.bytesToHex(response.bytesAt(
					0, response.getLength()));
			Logger.debug("poll card result:"+transResultHash);
			// First data byte 0x01 marks an inserted IC card: nothing is parsed and the caller
			// gets DoTradeResult ICC with code true and result false.
			if (response.bytesAt(0, 1)[0] == (byte) 0x01) {
				transResultHash.put("DoTradeResult",QPOSService.DoTradeResult.ICC);
				transResultHash.put("code",true);
				transResultHash.put("result",false);
				return transResultHash;
			}
			// Retries while the second byte is 2. Each pass reports BAD_SWIPE through the callback
			// (even on this polling path), sends command 34 with a 30-second wait and checks the
			// new reply. The loop ends on the first reply whose second byte is not 2, and returns
			// early if the check fails or posService says trading has stopped.
			do {
				if (response.bytesAt(1, 1)[0] == 2) {// bad swipe
					reportSwipeResult(QPOSService.DoTradeResult.BAD_SWIPE,response);
					command = new CommandFrame(34, 0, 0, 30);
					pos.sendCommand(command);
					response = pos.receiveCommandWaitResult(30);
					flag = posService.checkPollResponse(response,transResultHash);
					if (!flag) {
						transResultHash.put("result",true);
						return transResultHash;
					}
				}
				else {
					break;
				}
				if (!posService.isTrading()) {
					transResultHash.put("result",false);
					return transResultHash;
				}
			} while (true);
			// The reply may have been replaced inside the retry loop, so its status and type bytes
			// are examined again.
			if (response.getStatus() == 0) {
				if (response.bytesAt(0, 1)[0] == (byte) 0x01) {// IC card
					transResultHash.put("DoTradeResult",QPOSService.DoTradeResult.ICC);
					transResultHash.put("code",true);
					transResultHash.put("result",false);
					return transResultHash;
				}
				// Second byte 3 is reported as DoTradeResult NONE through the swipe parser and
				// ends the poll with code still false.
				if (response.bytesAt(1, 1)[0] == 3) {
					reportSwipeResult(QPOSService.DoTradeResult.NONE,response);
					transResultHash.put("result",true);
					return transResultHash;
				}
				Logger.debug("uc.getBytes(1, 1)[0] error = "
						+ HexUtil.bytesToHex(response.bytesAt(1, 1)));
				// The second byte selects the parser. Modes 0x11, 0x17 and 0x01 go through MAC
				// verification and 0x20 through onCheckCardResult; both report by callback and
				// leave code false in the returned table. Any other value is decoded by
				// buildSwipeResult, whose fresh table replaces this one and carries code true with
				// the fields under "content".
				if (response!= null && response.getLength()!=0) {
					// Stored before dispatch because reportSwipeResult and reportNfcResult read
					// encryMode when decoding trailing TLV data.
					encryMode = response.bytesAt(1, 1)[0];
					Logger.debug(">>>encryMode: " + encryMode);
					if(encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01){
						reportCardWithMac(QPOSService.DoTradeResult.MCR,response);
					}
					else if (encryMode == 0x20) {
						onCheckCardResult(QPOSService.DoTradeResult.MCR, response);
					} else {
						transResultHash.put("result",true);
						return buildSwipeResult(QPOSService.DoTradeResult.MCR, response);
					}
					transResultHash.put("result",true);
				} else {
					// An empty reply yields an empty table, with neither a "code" nor a "result"
					// key.
					return new Hashtable<String,Object>();
				}
				return transResultHash;
			} else {
				// A non-zero status on the reply left after the bad-swipe retries is reported as a
				// timeout.
				Logger.debug("uc.result() error = "
						+ HexUtil
						.bytesToHex(new byte[] { response.getStatus()}));
				posService.onError(QPOSService.Error.TIMEOUT);
				transResultHash.put("result",true);
				return transResultHash;
			}
		} else {
			// Same timeout report for a non-zero status on the first reply examined.
			Logger.debug("uc.result() error = "
					+ HexUtil.bytesToHex(new byte[] { response.getStatus() }));
			posService.onError(QPOSService.Error.TIMEOUT);
		}
		transResultHash.put("result",true);
		return transResultHash;
	}

	/**
	 * Sends the start-trade frame that includes a trade type byte and processes the reply through
	 * handleResponse; the boolean follows the same rules as doTrade.
	 */
	public boolean startTrade(int tradeMode, String randomString, String tradeAmount,
							  String extraString, int timeout, String tradeType, PosCommBase pos) {
		PosResponse response = null;
		response = buildTradeCommand(tradeMode, randomString, tradeAmount, extraString, timeout ,tradeType, pos);
		return handleResponse(pos,response);
	}
	/**
	 * Same as the other startTrade, but the frame carries no trade type byte and is therefore one
	 * byte shorter.
	 */
	public boolean startTrade(int tradeMode, String randomString, String tradeAmount,
							  String extraString, int timeout, PosCommBase pos) {
		PosResponse response = null;
		response = buildTradeCommand(tradeMode, randomString, tradeAmount, extraString, timeout , pos);
		return handleResponse(pos,response);
	}
	/**
	 * Reports a stored trade record: MCR records as a swipe, contactless records as an NFC result.
	 */
	public void handleTradeResult(QPOSService.DoTradeResult doTradeResult, PosResponse response) {
		// Every type other than MCR goes to the NFC parser, ICC included; that parser starts
		// reading one byte later than the swipe parser. Both take encryMode from the last reply
		// this instance classified.
		if (doTradeResult == QPOSService.DoTradeResult.MCR) {
			reportSwipeResult(doTradeResult, response);
		} else {
			reportNfcResult(doTradeResult, response);
		}
	}

	/**
	 * Checks the reply with whichever collaborator is present, follows up to three extra reads,
	 * then classifies the card by the first data byte and decodes it. Returns false only for an IC
	 * card or when trading stops during bad-swipe retries. All other paths return true, including
	 * failed checks, empty replies and errors.
	 */
	protected boolean handleResponse(PosCommBase pos,PosResponse response) {
		CommandFrame command = null;
		boolean flag = false;
		if (posService != null) {
			flag = posService.checkResponse(response);
		}else {
			flag = posDevice.checkResponse(response);
		}

		// A failed initial check skips all handling and falls through to the final return true.
		if (flag) {
			// Codes 66, 82 and 65 are tested in that order on the current reply. Each match reads
			// the next reply and checks it again, so a chain such as 66, then 82, then 65 consumes
			// three extra replies. Any failed check returns true at once.
			if (response.getCode() == 66) {
				if (posService != null) {
					response = posService.receiveResponse(pos);
					flag = posService.checkResponse(response);
				}else {
					response = posDevice.queryPos(pos);
					flag = posDevice.checkResponse(response);
				}
				if (!flag) {
					return true;
				}
			}
			if (response.getCode() == 82) {
				if (posService != null) {
					response = posService.receiveResponse(pos);
					flag = posService.checkResponse(response);
				}else {
					response = posDevice.queryPos(pos);
					flag = posDevice.checkResponse(response);
				}
				if (!flag) {
					return true;
				}
			}
			if (response.getCode() == 65) {
				if (posService != null) {
					response = posService.receiveResponse(pos);
					flag = posService.checkResponse(response);
				}else {
					response = posDevice.queryPos(pos);
					flag = posDevice.checkResponse(response);
				}
				if (!flag) {
					return true;
				}
			}
			if (response.getStatus() == 0) {
				// The result type defaults to MCR; first bytes 3, 4 and 5 select NFC online,
				// offline and declined. These only label the result, since the parser is chosen
				// later by the second byte.
				QPOSService.DoTradeResult doTradeResultType = QPOSService.DoTradeResult.MCR;
				// An empty reply with code 32 ends quietly; any other empty reply is reported as
				// DEVICE_ERROR, and only when posService is present.
				if (response.getLength() == 0) {
					if (response.getCode() == 32) {
						return true;
					} else {
						HexUtil.parseTlv(0,new byte[0]);
						if (posService!=null){
							posService.onTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
						}
						return true;
					}
				}
				HexUtil.bytesToHex(response.bytesAt(0,
						response.getLength()));
				// First byte 0x01 is an IC card. With posService, a second byte of 4 or 5 sets the
				// ICC card type to 1 or 2 before reporting; other values leave the type unchanged.
				if (response.bytesAt(0, 1)[0] == (byte) 0x01) {// IC card
					if (posService!=null){
						if(response.bytesAt(1, 1)[0] == 4){
							posService.setIccCardType(1);
						}else if(response.bytesAt(1, 1)[0] == 5){
							posService.setIccCardType(2);
						}
						posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
					}else if (posDevice!=null){
						posDevice.onDoTradeResult(QPOSService.DoTradeResult.ICC,null);
					}
					return false;
				}else if(response.bytesAt(0, 1)[0] == (byte) 0x03){
					doTradeResultType = QPOSService.DoTradeResult.NFC_ONLINE;// nfc
				}else if(response.bytesAt(0, 1)[0] == (byte) 0x04){
					doTradeResultType = QPOSService.DoTradeResult.NFC_OFFLINE;// nfc
				}else if(response.bytesAt(0, 1)[0] == (byte) 0x05){
					doTradeResultType = QPOSService.DoTradeResult.NFC_DECLINED;// nfc
				}
				// Retries a bad swipe (second byte 2) only while the first byte is below 3, so the
				// NFC types 3 to 5 are never retried. Each pass reports BAD_SWIPE with the current
				// reply, sends command 34 with a 30-second wait and checks the result; a failed
				// check returns true. The trading check runs only with posService, so with
				// posDevice the loop lasts until a reply's second byte is not 2.
				while (response.bytesAt(1, 1)[0] == 2  && response.bytesAt(0, 1)[0] < 3) {// bad swipe
					reportSwipeResult(QPOSService.DoTradeResult.BAD_SWIPE,response);
					command = new CommandFrame(34, 0, 0, 30);
					pos.sendCommand(command);
					response = pos.receiveCommandWaitResult(30);
					if (posService!=null){
						flag = posService.checkResponse(response);
					}else {
						flag = posDevice.checkResponse(response);
					}
					if (!flag) {
						return true;
					}
					if (posService!=null && !posService.isTrading()) {
						return false;
					}
				}
				// The type bytes are read again because the retry loop may have replaced the
				// reply. A type set before the loop stays in force if the new first byte is none
				// of 1, 3, 4 or 5.
				if (response.getStatus() == 0) {
					if (response.bytesAt(0, 1)[0] == (byte) 0x01) {// IC card
						if (posService!=null){
							if(response.bytesAt(1, 1)[0] == 4){
								posService.setIccCardType(1);
							}else if(response.bytesAt(1, 1)[0] == 5){
								posService.setIccCardType(2);
							}
							posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
						}else{
							posDevice.onDoTradeResult(QPOSService.DoTradeResult.ICC,null);
						}
						return false;
					}else if(response.bytesAt(0, 1)[0] == (byte) 0x03){
						doTradeResultType = QPOSService.DoTradeResult.NFC_ONLINE;// nfc
					}else if(response.bytesAt(0, 1)[0] == (byte) 0x04){
						doTradeResultType = QPOSService.DoTradeResult.NFC_OFFLINE;// nfc
					}else if(response.bytesAt(0, 1)[0] == (byte) 0x05){
						doTradeResultType = QPOSService.DoTradeResult.NFC_DECLINED;// nfc
					}
					// Second byte 3 is reported as NONE through the swipe parser and ends
					// handling.
					if (response.bytesAt(1, 1)[0] == 3) {
						reportSwipeResult(QPOSService.DoTradeResult.NONE,response);
						return true;
					}
					// Kept in the field so the swipe parser can pass it to parseTlv. Modes 0x11,
					// 0x17 and 0x01 are decoded after MAC verification, 0x20 by onCheckCardResult,
					// and anything else by reportSwipeResult. NFC types also use these parsers
					// here; within this class reportNfcResult is reached only through
					// handleTradeResult.
					encryMode = response.bytesAt(1, 1)[0];

					if(encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01 ){
						reportCardWithMac(doTradeResultType,response);
					}
					else if (encryMode == 0x20) {
						onCheckCardResult(doTradeResultType, response);
					} else {
						reportSwipeResult(doTradeResultType, response);
					}
					return true;
				} else {
					// A non-zero status after the retries is reported as a timeout through
					// whichever collaborator is present.
					Logger.debug("uc.result() error = "
							+ HexUtil.bytesToHex(new byte[] { response
							.getStatus() }));
					if (posService!=null){
						posService.onError(QPOSService.Error.TIMEOUT);
					}else if (posDevice!=null){
						posDevice.errorMessage(TradeController.TradeError.TIMEOUT);
					}

					return true;
				}
			} else {
				// Same timeout report for a non-zero status on the first reply examined.
				Logger.debug("uc.result() error = "
						+ HexUtil.bytesToHex(new byte[] { response.getStatus() }));
				if (posService!=null){
					posService.onError(QPOSService.Error.TIMEOUT);
				}else if (posDevice!=null){
					posDevice.errorMessage(TradeController.TradeError.TIMEOUT);
				}
			}
		}
		return true;
	}


	/**
	 * Decodes a reply for mode 0x20, starting after the two type bytes. Order: a length-prefixed
	 * track block; a 10-byte POS id, 8-byte PSAM id and 8-byte MAC block; a length-prefixed PIN
	 * block; five ASCII fields with one-byte lengths (format id, masked PAN, expiry, service code,
	 * cardholder name); and optionally three track-length bytes. The strings go to whichever
	 * collaborator is present.
	 */
	private void onCheckCardResult(QPOSService.DoTradeResult doTradeResult,PosResponse uc) {

		Logger.debug("doCheckCardResult_hh");
		Hashtable<String, String> decodeData = new Hashtable<String, String>();

		int index = 0;
		int countLen = uc.getLength();
		index = 2;

		// The track block length L includes four trailing bytes that are split off as the track
		// random number. Only L-4 bytes go to "trackblock", but index skips all L. Example: L = 20
		// read at offset 2 gives a trackblock of bytes 3 to 18, a random number of bytes 19 to 22,
		// and a POS id starting at 23.
		int trackblockLen = HexUtil
				.bytesToInt(new byte[] { uc.byteAt(
						index++) });
		String trackblock = HexUtil
				.bytesToHex(uc.bytesAt(
						index, trackblockLen-4));
		index += trackblockLen;
		
		String trackRandomNumber=HexUtil.bytesToHex(uc.bytesAt(
				index-4, 4));

		int posIdLen = 10;
		String posId = HexUtil.bytesToHex(uc.bytesAt(
				index, posIdLen));
		index += posIdLen;

		int psamIdLen = 8;
		String psamId = HexUtil.bytesToHex(uc.bytesAt(
				index, psamIdLen));
		index += psamIdLen;

		int macblockLen = 8;
		String macblock = HexUtil.bytesToHex(uc.bytesAt(
				index, macblockLen));
		index += macblockLen;

		int pinblockLen = HexUtil
				.bytesToInt(new byte[] { uc.byteAt(
						index++) });
		String pinblock = HexUtil
				.bytesToHex(uc.bytesAt(
						index, pinblockLen));
		index += pinblockLen;

		// Each length here is the reply byte, a signed Java byte, widened to int. The text fields
		// are decoded with new String(byte[]), which uses the platform default charset.
		int formatIDLen = uc.byteAt(index++);
		String formatID = new String(uc.bytesAt(
				index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.byteAt(index++);
		String maskedPAN = new String(uc.bytesAt(
				index, maskedPANLen));
		index += maskedPANLen;

		int expiryDateLen = uc.byteAt(index++);
		String expiryDate = new String(uc.bytesAt(
				index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.byteAt(index++);
		String serviceCode = new String(uc.bytesAt(
				index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.byteAt(index++);
		String cardholderName = new String(uc.bytesAt(
				index, cardHolderNameLen));
		index += cardHolderNameLen;

		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		// The three track lengths are read only if bytes remain after the cardholder name;
		// otherwise the three entries stay empty strings.
		if (index < countLen) {
			int t1Len = uc.byteAt(index++);
			int t2Len = uc.byteAt(index++);
			int t3Len = uc.byteAt(index++);
			track1Length = t1Len + "";
			track2Length = t2Len + "";
			track3Length = t3Len + "";
		}


		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("serviceCode", serviceCode);
		decodeData.put("trackblock", trackblock);
		decodeData.put("psamId", psamId);
		decodeData.put("posId", posId);
		decodeData.put("pinblock", pinblock);
		decodeData.put("macblock", macblock);
		decodeData.put("track1Length", track1Length);
		decodeData.put("track2Length", track2Length);
		decodeData.put("track3Length", track3Length);
		decodeData.put("trackRandomNumber",trackRandomNumber);
		if (posService!=null){
			posService.onDoTradeResult(doTradeResult, decodeData);
		}else if (posDevice!=null){
			posDevice.onDoTradeResult(doTradeResult, decodeData);
		}

	}

	/**
	 * Checks the trailing MAC of the response before reporting the card data.
	 */
	private void reportCardWithMac(QPOSService.DoTradeResult swipeResult,PosResponse uc) {
		// The reply's last 8 bytes are its MAC. Everything before them is run through
		// MacUtil.generateMac and compared byte by byte with those 8 bytes; any mismatch reports
		// MAC_ERROR, and nothing is decoded or reported as card data.
		Hashtable<String, String> decodeData = new Hashtable<String, String>();

		int index = 0;
		int countLen = uc.getLength();
		byte[] macSrc = uc.bytesAt(
				index, uc.getLength() - 8);

		byte[] macdes = MacUtil.generateMac(macSrc, macSrc.length);
		byte[] mymac = uc.bytesAt(
				uc.getLength() - 8, 8);
		Logger.debug("my mac:" + HexUtil.bytesToHex(mymac));
		boolean isMac = true;
		for (int i = 0; i < macdes.length; i++) {
			if (mymac[i] != macdes[i]) {
				isMac = false;
				break;
			}
		}
		if (isMac == false) {
			if (posService!=null){
				posService.onError(QPOSService.Error.MAC_ERROR);
			}else if (posDevice!=null){
				posDevice.errorMessage(TradeController.TradeError.MAC_ERROR);
			}
			return;
		}
		// After the two type bytes: a length-prefixed track block, then a 12-byte PIN block,
		// 8-byte PSAM id, 10-byte POS id and 8-byte MAC block. Next come the same five
		// length-prefixed ASCII fields as the other parsers and an optional activate code. The
		// fixed fields are in a different order from onCheckCardResult.
		index = 2;

		int trackblockLen = HexUtil
				.bytesToInt(new byte[] { uc.byteAt(
						index++) });
		// Unlike onCheckCardResult, the reported track block starts one byte earlier so it
		// includes its own length byte. With a length of 20 at offset 2, "trackblock" holds bytes
		// 2 to 22 and the PIN block starts at 23.
		String trackblock = HexUtil
				.bytesToHex(uc.bytesAt(
						index - 1, trackblockLen + 1));
		index += trackblockLen;

		int pinblockLen = 12;
		String pinblock = HexUtil.bytesToHex(uc.bytesAt(
				index, pinblockLen));
		index += pinblockLen;


		int psamIdLen = 8;
		String psamId = HexUtil.bytesToHex(uc.bytesAt(
				index, psamIdLen));
		index += psamIdLen;

		int posIdLen = 10;
		String posId = HexUtil.bytesToHex(uc.bytesAt(
				index, posIdLen));
		index += posIdLen;
		
		int macblockLen=8;
		String macblock = HexUtil
				.bytesToHex(uc.bytesAt(
						index, macblockLen));
		index += macblockLen;

		int formatIDLen = uc.byteAt(index++);
		String formatID = new String(uc.bytesAt(
				index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.byteAt(index++);
		String maskedPAN = new String(uc.bytesAt(
				index, maskedPANLen));
		index += maskedPANLen;

		int expiryDateLen = uc.byteAt(index++);
		String expiryDate = new String(uc.bytesAt(
				index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.byteAt(index++);
		String serviceCode = new String(uc.bytesAt(
				index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.byteAt(index++);
		String cardholderName = new String(uc.bytesAt(
				index, cardHolderNameLen));
		index += cardHolderNameLen;

		String activateCode = "";
		Logger.debug("countLen: "+countLen+", index: "+index);
		// The activate code is read only if it starts before the trailing 8-byte MAC. Example: a
		// 100-byte reply has 92 bytes before the MAC, so with index at 92 after the cardholder
		// name nothing is read, while at 90 a length byte and that many code bytes are taken.
		if (index < countLen-8) {
			int cactivateCodeLen = uc.byteAt(index++);
			activateCode = HexUtil.bytesToHex(uc.bytesAt(
					index, cactivateCodeLen));
			index += cactivateCodeLen;
		}

		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("serviceCode", serviceCode);
		decodeData.put("trackblock", trackblock);
		decodeData.put("psamId", psamId);
		decodeData.put("posId", posId);
		decodeData.put("pinblock", pinblock);
		decodeData.put("macblock", macblock);
		decodeData.put("activateCode",activateCode);
		if (posService!=null){
			posService.onDoTradeResult(swipeResult, decodeData);
		}else if (posDevice!=null){
			posDevice.onDoTradeResult(swipeResult, decodeData);
		}
	}

	/**
	 * Decodes the same layout as reportSwipeResult but returns the data instead of calling back;
	 * pollCardResult uses its table as the whole poll result. The table always ends with result
	 * and code true, the given DoTradeResult, and the decoded strings under "content".
	 */
	private Hashtable<String, Object> buildSwipeResult(QPOSService.DoTradeResult swipeResult,PosResponse uc){
		Hashtable<String, Object> pollCardResult = new Hashtable<String, Object>();
		pollCardResult.put("code",false);

		Hashtable<String, String> decodeData = new Hashtable<String, String>();

		int index = 0;
		int countLen = uc.getLength();
		// Offsets 0 and 1 are the type and mode bytes the caller already examined, so decoding
		// starts at 2.
		index = 2;

		// Three encrypted tracks, five ASCII fields, the PIN block, track KSN and PIN KSN follow,
		// each with a one-byte length. Then optional fields are read only while bytes remain, in
		// this fixed order: track random number, PIN random number, PSAM number, three track
		// lengths, encrypted PAN.
		int encTrack1Len = uc.byteAt(index++);
		String encTrack1 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack1Len));
		index += encTrack1Len;

		int encTrack2Len = uc.byteAt(index++);
		String encTrack2 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack2Len));
		index += encTrack2Len;

		int encTrack3Len = uc.byteAt(index++);
		String encTrack3 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.byteAt(index++);
		String formatID = new String(uc.bytesAt(
				index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.byteAt(index++);
		String maskedPAN = new String(uc.bytesAt(
				index, maskedPANLen));
		index += maskedPANLen;

		int expiryDateLen = uc.byteAt(index++);
		String expiryDate = new String(uc.bytesAt(
				index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.byteAt(index++);
		String serviceCode = new String(uc.bytesAt(
				index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.byteAt(index++);
		String cardholderName = new String(uc.bytesAt(
				index, cardHolderNameLen));
		index += cardHolderNameLen;

		int pinBlockLen = uc.byteAt(index++);
		String pinBlock = HexUtil.bytesToHex(uc.bytesAt(
				index, pinBlockLen));
		index += pinBlockLen;

		int trackksnLen = uc.byteAt(index++);
		String trackksn = HexUtil.bytesToHex(uc.bytesAt(
				index, trackksnLen));
		index += trackksnLen;

		int pinKsnLen = uc.byteAt(index++);
		String pinKsn = HexUtil.bytesToHex(uc.bytesAt(
				index, pinKsnLen));
		index += pinKsnLen;

		String trackRandomNumber = "";
		String pinRandomNumber = "";
		if (index < countLen) {
			int trackRandomNumberLen = uc.byteAt(index++);
			trackRandomNumber = HexUtil
					.bytesToHex(uc.bytesAt(
							index, trackRandomNumberLen));
			index += trackRandomNumberLen;
		}

		if (index < countLen) {
			int pinRandomNumberLen = uc.byteAt(index++);
			pinRandomNumber = HexUtil
					.bytesToHex(uc.bytesAt(
							index, pinRandomNumberLen));
			index += pinRandomNumberLen;
		}

		String psamNo = "";
		if (index < countLen) {
			int psamNoLen = uc.byteAt(index++);
			psamNo = new String(uc.bytesAt(
					index, psamNoLen));
			index += psamNoLen;
		}

		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		if (index < countLen) {
			int t1Len = uc.byteAt(index++);
			int t2Len = uc.byteAt(index++);
			int t3Len = uc.byteAt(index++);
			track1Length = t1Len + "";
			track2Length = t2Len + "";
			track3Length = t3Len + "";
		}

		String encPAN = "";
		if (index < countLen) {
			int encPANLen = uc.byteAt(index++);
			encPAN = HexUtil.bytesToHex(uc.bytesAt(
					index, encPANLen));
			index += encPANLen;
		}

		// online pin block
		String newPinBlock = "";
		// The online PIN block is found by a text search on the hex of the whole reply,
		// independent of the index walk above. The 16 hex characters (8 bytes) right after the
		// last "C908" become "newPin"; if the last match is at character 40, characters 44 to 59
		// are taken.
		String newPin = HexUtil.bytesToHex(uc.bytesAt(
				0, uc.getLength()));
		if (newPin != null && newPin.contains("C908")) {
			int newIndex = newPin.lastIndexOf("C908");
			newPinBlock = newPin.substring(
					newIndex + 4, newIndex + 4 + 16);
		}
		
		// "encTracks" joins only tracks 2 and 3; track 1 is reported on its own, and
		// "partialTrack" is always an empty string.
		String encTracks = encTrack2+encTrack3;
		String partialTrack="";
		
		
		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("serviceCode", serviceCode);
		decodeData.put("track1Length", track1Length);
		decodeData.put("track2Length", track2Length);
		decodeData.put("track3Length", track3Length);
		decodeData.put("encTracks", encTracks.trim());
		decodeData.put("encTrack1", encTrack1);
		decodeData.put("encTrack2", encTrack2);
		decodeData.put("encTrack3", encTrack3);
		decodeData.put("partialTrack", partialTrack);
		decodeData.put("pinBlock", pinBlock);
		decodeData.put("pinKsn", pinKsn);
		decodeData.put("trackksn", trackksn);
		decodeData.put("trackRandomNumber", trackRandomNumber);
		decodeData.put("pinRandomNumber", pinRandomNumber);
		decodeData.put("psamNo", psamNo);
		decodeData.put("encPAN", encPAN);
		decodeData.put("newPin", newPinBlock);
		Logger.debug("SWIPE_CARD_OK, length:" + uc.getLength());
		pollCardResult.put("result",true);

		pollCardResult.put("code",true);
		pollCardResult.put("DoTradeResult",swipeResult);
		pollCardResult.put("content",decodeData);
		return pollCardResult;
	}
	
	/**
	 * Decodes a swipe-style reply from offset 2 and reports it through whichever collaborator is
	 * present. It is called for real card data, for BAD_SWIPE retries and for NONE replies, so the
	 * same layout walk runs on replies of every kind.
	 */
	private void reportSwipeResult(QPOSService.DoTradeResult swipeResult,PosResponse uc) {

		Logger.info("doCheckCardResult====="+swipeResult);

		Hashtable<String, String> decodeData = new Hashtable<String, String>();

		int index = 0;
		int countLen = uc.getLength();
		index = 2;

		int encTrack1Len=0;
		// Only the first length is corrected for sign: a byte read as negative is replaced by its
		// absolute value, so -112 gives 112. Later lengths use the signed byte as read.
		if(uc.byteAt(index)<0){
			encTrack1Len=Math.abs(uc.byteAt(index++));
		}else{
			encTrack1Len= uc.byteAt(index++);
		}

		String encTrack1 = HexUtil.bytesToHex(uc.bytesAt(index, encTrack1Len));
		index += encTrack1Len;

		int encTrack2Len = uc.byteAt(index++);
		String encTrack2 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack2Len));
		index += encTrack2Len;

		int encTrack3Len = uc.byteAt(index++);
		String encTrack3 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.byteAt(index++);
		String formatID = new String(uc.bytesAt(
				index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.byteAt(index++);
		String maskedPAN = new String(uc.bytesAt(
				index, maskedPANLen));
		index += maskedPANLen;

		int expiryDateLen = uc.byteAt(index++);
		String expiryDate = new String(uc.bytesAt(
				index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.byteAt(index++);
		String serviceCode = new String(uc.bytesAt(
				index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.byteAt(index++);
		String cardholderName = new String(uc.bytesAt(
				index, cardHolderNameLen));
		index += cardHolderNameLen;
		
		int pinBlockLen = uc.byteAt(index++);
		String pinBlock = HexUtil.bytesToHex(uc.bytesAt(
				index, pinBlockLen));
		index += pinBlockLen;

		int trackksnLen = uc.byteAt(index++);
		String trackksn = HexUtil.bytesToHex(uc.bytesAt(
				index, trackksnLen));
		index += trackksnLen;

		int pinKsnLen = uc.byteAt(index++);
		String pinKsn = HexUtil.bytesToHex(uc.bytesAt(
				index, pinKsnLen));
		index += pinKsnLen;
		
		String trackRandomNumber="";
		String pinRandomNumber="";
		// Optional trailing fields are read in a fixed order while bytes remain. A missing field
		// leaves its entry as an empty string, and each field can be present only if all earlier
		// ones are.
		if (index<countLen) {
			int trackRandomNumberLen=uc.byteAt(index++);
			trackRandomNumber=HexUtil.bytesToHex(uc.bytesAt(index, trackRandomNumberLen));
			index+=trackRandomNumberLen;
		}
		if (index<countLen) {
			int pinRandomNumberLen=uc.byteAt(index++);
			pinRandomNumber=HexUtil.bytesToHex(uc.bytesAt(index, pinRandomNumberLen));
			index+=pinRandomNumberLen;
		}
		
		String psamNo="";
		if (index<countLen) {
			int psamNoLen = uc.byteAt(index++);
			psamNo = new String(uc.bytesAt(
					index, psamNoLen));
			index+=psamNoLen;
		}
		
		
		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		if (index < countLen) {
			// The three track lengths go through HexUtil.bytesToInt here, whereas
			// onCheckCardResult and buildSwipeResult widen the raw byte directly.
			int t1Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			int t2Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			int t3Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			track1Length = t1Len + "";
			track2Length = t2Len + "";
			track3Length = t3Len + "";
		}
		
		String encPAN="";
		if (index<countLen) {
			int encPANLen=uc.byteAt(index++);
			encPAN=HexUtil.bytesToHex(uc.bytesAt(index, encPANLen));
			index+=encPANLen;
		}

		// Everything left after the encrypted PAN is passed to HexUtil.parseTlv with encryMode.
		// Only its "posID" entry is kept, and index moves to the end of the reply.
		if(index < countLen) {
			Hashtable<String, String> resHash = HexUtil.parseTlv(encryMode,uc.bytesAt(index, countLen - index));
			index += countLen - index;
			decodeData.put("posID", resHash.get("posID"));
		}

		// online pin block
		String newPinBlock = "";
		// Unlike buildSwipeResult, the PIN here is read by length from the reply bytes. The hex
		// offset of the last "C908" is halved to a byte offset; that byte is logged as the tag,
		// the next byte gives the length, and that many bytes follow. Example: a match at
		// character 40 gives byte 20 as the tag, byte 21 as the length, and with a length of 8,
		// bytes 22 to 29 as "newPin".
		String res = HexUtil.bytesToHex(uc.bytesAt(0, uc.getLength()));
		String pinTag = "";
		if(res.contains("C908")){
			index = res.lastIndexOf("C908") / 2;
			pinTag = HexUtil.bytesToHex(uc.bytesAt(
					index, 1));
			index += 1;
			Logger.info("pinTag==" + pinTag);
			int pinLen = uc.byteAt(index++);
			newPinBlock = HexUtil.bytesToHex(uc.bytesAt(
					index, pinLen));
			index += pinLen;
		}
		// As in buildSwipeResult, "encTracks" is tracks 2 and 3 joined, and "partialTrack" stays
		// empty.
		String encTracks = encTrack2+encTrack3;
		String partialTrack="";

		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("newPin", newPinBlock);
		decodeData.put("serviceCode", serviceCode);
		decodeData.put("track1Length", track1Length);
		decodeData.put("track2Length", track2Length);
		decodeData.put("track3Length", track3Length);
		decodeData.put("encTracks", encTracks.trim());
		decodeData.put("encTrack1", encTrack1);
		decodeData.put("encTrack2", encTrack2);
		decodeData.put("encTrack3", encTrack3);
		decodeData.put("partialTrack", partialTrack);
		decodeData.put("pinBlock", pinBlock);
		decodeData.put("pinKsn", pinKsn);
		decodeData.put("trackksn", trackksn);
		decodeData.put("trackRandomNumber", trackRandomNumber);
		decodeData.put("pinRandomNumber", pinRandomNumber);
		decodeData.put("psamNo", psamNo);
		decodeData.put("encPAN", encPAN);
		if (posService!=null){
			posService.onDoTradeResult(swipeResult, decodeData);
		}else if (posDevice!=null){
			posDevice.onDoTradeResult(swipeResult, decodeData);
		}


	}

	/**
	 * Set to 1 by reportNfcResult when a C0 or C2 block is found. This class only ever sets them
	 * to 1, so once set they stay set for later replies on the same instance and keep controlling
	 * whether "nfcLog" is added.
	 */
	private int nfcC0Found = 0;
	private int nfcC2Found = 0;
	/**
	 * Decodes a contactless reply and always reports through posService. Decoding starts at offset
	 * 3, one byte later than the swipe parsers, then follows the same field order. It adds a C0/C2
	 * block, a batch id and trailing TLV data.
	 */
	protected void reportNfcResult(QPOSService.DoTradeResult nfcResult,PosResponse uc) {

		Hashtable<String, String> decodeData = new Hashtable<String, String>();

		int index = 0;
		int countLen = uc.getLength();
		Logger.debug("countLen"+countLen);
		index = 3;

		int encTrack1Len= uc.byteAt(index++);
		String encTrack1 = HexUtil.bytesToHex(uc.bytesAt(index, encTrack1Len));
		index += encTrack1Len;

		int encTrack2Len = uc.byteAt(index++);
		String encTrack2 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack2Len));
		index += encTrack2Len;

		int encTrack3Len = uc.byteAt(index++);
		String encTrack3 = HexUtil.bytesToHex(uc.bytesAt(
				index, encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.byteAt(index++);
		String formatID = new String(uc.bytesAt(
				index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.byteAt(index++);
		String maskedPAN = new String(uc.bytesAt(
				index, maskedPANLen));
		index += maskedPANLen;

		int expiryDateLen = uc.byteAt(index++);
		String expiryDate = new String(uc.bytesAt(
				index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.byteAt(index++);
		String serviceCode = new String(uc.bytesAt(
				index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.byteAt(index++);
		String cardholderName = new String(uc.bytesAt(
				index, cardHolderNameLen));
		index += cardHolderNameLen;

		int pinBlockLen = uc.byteAt(index++);
		String pinBlock = HexUtil.bytesToHex(uc.bytesAt(
				index, pinBlockLen));
		index += pinBlockLen;

		int trackksnLen = uc.byteAt(index++);
		String trackksn = HexUtil.bytesToHex(uc.bytesAt(
				index, trackksnLen));
		index += trackksnLen;

		int pinKsnLen = uc.byteAt(index++);
		String pinKsn = HexUtil.bytesToHex(uc.bytesAt(
				index, pinKsnLen));
		index += pinKsnLen;

		String trackRandomNumber="";
		String pinRandomNumber="";
		if (index<countLen) {
			int trackRandomNumberLen=uc.byteAt(index++);
			trackRandomNumber=HexUtil.bytesToHex(uc.bytesAt(index, trackRandomNumberLen));
			index+=trackRandomNumberLen;
		}
		if (index<countLen) {
			int pinRandomNumberLen=uc.byteAt(index++);
			pinRandomNumber=HexUtil.bytesToHex(uc.bytesAt(index, pinRandomNumberLen));
			index+=pinRandomNumberLen;
		}

		String psamNo="";
		if (index<countLen) {
			int psamNoLen = uc.byteAt(index++);
			psamNo = new String(uc.bytesAt(
					index, psamNoLen));
			index+=psamNoLen;
		}


		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		if (index < countLen) {
			int t1Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			int t2Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			int t3Len = HexUtil.bytesToInt(new byte[] { uc.byteAt(
					index++) });
			track1Length = t1Len + "";
			track2Length = t2Len + "";
			track3Length = t3Len + "";
		}

		String encPAN="";
		if (index<countLen) {
			int encPANLen=uc.byteAt(index++);
			encPAN=HexUtil.bytesToHex(uc.bytesAt(index, encPANLen));
			index+=encPANLen;
		}

		//for nfc reports
		String ucStr = HexUtil.bytesToHex(uc.bytesAt(0, uc.getLength()));
		// The C0 and C2 blocks are located in the hex text: every byte offset is doubled to a
		// character offset, and the new position is halved back to a byte offset.
		int c0len = 0;
		int c2Len = 0;
		String nfcStr = "";
		if (index < countLen) {
			String c0Str = ucStr.substring(index * 2, index * 2 + 2);
			// A C0 block keeps everything from its tag to the end of the reply's hex as "nfcStr",
			// then skips the tag, one length byte and the value. Example: C0 at byte 50 with
			// length 0x10 moves index to (100 + 4 + 32) / 2 = 68.
			if (c0Str.equals("C0")) {
				nfcStr = ucStr.substring(index * 2, ucStr.length());
				c0len = Integer.parseInt(ucStr.substring(index * 2 + 2,
						index * 2 + 4), 16);
				index = (index * 2 + 4 + c0len * 2)/2;
				nfcC0Found = 1;
			}
		}
		if (index < countLen) {
			String c2Str = ucStr.substring(index * 2, index * 2 + 2);
			if (c2Str.equals("C2")) {
				String c2len = ucStr.substring(index * 2 + 2,
						index * 2 + 4);
				
				// C2 uses a long-form length: 81 means one length byte follows, 82 means two.
				// Example: C2 82 01 00 at byte 68 gives length 256 and index (136 + 8 + 512) / 2 =
				// 264. Any other length byte leaves index at the tag, yet C2 is still marked as
				// found.
				if (c2len.equals("81")) {
					c2Len = Integer.parseInt(ucStr.substring(index * 2 + 4,
							index * 2 + 6), 16);
					index = (index * 2 + 6 + c2Len * 2)/2;
				}else if(c2len.equals("82")){
					c2Len = Integer.parseInt(ucStr.substring(index * 2 + 4,
							index * 2 + 8), 16);
					index = (index * 2 + 8 + c2Len * 2)/2;
				}
				Logger.debug("c0ken2"+c2len);
				nfcC2Found = 1;
			}
		}
		
		// batch id
		String bachId="";
		// The batch id is a length-prefixed field; its hex is later turned into ASCII text and
		// reported under "orderId".
		if (index < countLen) {
			int batchLen = uc.byteAt(index++) ;
			Logger.debug("+++++ba:"+batchLen);
			bachId = HexUtil.bytesToHex(uc.bytesAt(
					index, batchLen));
			index += batchLen;
		}

		if(index < countLen) {
			// Any bytes still left go to parseTlv with encryMode, and only "posID" is kept, as in
			// reportSwipeResult.
			Hashtable<String, String> resHash = HexUtil.parseTlv(encryMode,uc.bytesAt(index, countLen - index));
			index += countLen - index;
			decodeData.put("posID", resHash.get("posID"));
		}

		// online pin block
		String newPinBlock = "";
		// Here everything after the last "C908" to the end of the reply's hex becomes "newPin",
		// unlike the fixed 16 characters in buildSwipeResult.
		String newPin = HexUtil.bytesToHex(uc.bytesAt(0, uc.getLength()));
		if (newPin != null && newPin.contains("C908")) {
			int newIndex = newPin.lastIndexOf("C908");
			newPinBlock = newPin.substring(newIndex + 4);
		}

		bachId = HexUtil.hexToAscii(bachId);
		String encTracks = encTrack2+encTrack3;
		String partialTrack="";
		Logger.debug("batchid====="+bachId);
		decodeData.put("orderId",bachId);
		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("newPin", newPinBlock);
		decodeData.put("serviceCode", serviceCode);
		decodeData.put("track1Length", track1Length);
		decodeData.put("track2Length", track2Length);
		decodeData.put("track3Length", track3Length);
		decodeData.put("encTracks", encTracks.trim());
		decodeData.put("encTrack1", encTrack1);
		decodeData.put("encTrack2", encTrack2);
		decodeData.put("encTrack3", encTrack3);
		decodeData.put("partialTrack", partialTrack);
		decodeData.put("pinBlock", pinBlock);
		decodeData.put("pinKsn", pinKsn);
		decodeData.put("trackksn", trackksn);
		decodeData.put("trackRandomNumber", trackRandomNumber);
		decodeData.put("pinRandomNumber", pinRandomNumber);
		decodeData.put("psamNo", psamNo);
		decodeData.put("encPAN", encPAN);
		//for nfc reports
		if (nfcC0Found == 1 && nfcC2Found == 1) {
			// Added only when both flags are set; nfcStr is whatever this reply's C0 block
			// captured, or empty if this reply had none.
			decodeData.put("nfcLog", nfcStr);
		}
		Logger.debug("SWIPE_CARD_OK, length:" + uc.getLength());
		posService.onDoTradeResult(nfcResult, decodeData);
	}

	/**
	 * Builds and sends the start-trade command with a trade type byte.
	 */
	private PosResponse buildTradeCommand(int type, String random,
										  String amountString, String extraString,
										  int timeout,String tradeType, PosCommBase pos) {
		// Frame layout: mode byte, then random, amount and extra text as length-prefixed fields,
		// the format id with its length, one trade type byte, and an 8-byte MAC over everything
		// before it.
		CommandFrame command = null;
		Logger.debug(">>>random: " + random);

		byte[] btMode = new byte[]{(byte) type};
		// random and extraString are dereferenced without a null check, so callers pass non-null
		// values; a null or empty amount contributes only a zero length byte. Text is converted
		// with the platform default charset.
		byte[] btRandom = random.getBytes();
		byte[] btAmount = new byte[0];
		byte[] btFormatId = new byte[0];
		if (amountString != null && !"".equals(amountString)) {
			btAmount = amountString.getBytes();
		}
		byte[] btExtra = extraString.getBytes();
		int len = btMode.length + btRandom.length + btAmount.length
				+ btExtra.length;
		Logger.debug("r leng: " + btRandom.length);

		int formatIDLen = 0;
		String formatID = posService.getFormatId();
		if (formatID != null && !"".equals(formatID)) {
			btFormatId = HexUtil.hexToBytes(formatID.trim());
			formatIDLen = btFormatId.length;
		}

		// Frame size is the four parameter byte counts plus 8 MAC bytes, three length bytes, the
		// format-id length byte, the trade type byte and the format id. Example: random "1234",
		// amount "100", empty extra and no format id give 8 + 8 + 3 + 1 + 1 = 21 bytes: 12 before
		// the trade type, 1 for it, and 8 for the MAC.
		int plen = len + 8 + 3 + 1 +1  + formatIDLen;
		byte[] bt = new byte[plen];
		int index = 0;
		System.arraycopy(btMode, 0, bt, index, btMode.length);
		index += btMode.length;
		bt[index] = (byte) btRandom.length;
		index += 1;
		System.arraycopy(btRandom, 0, bt, index, btRandom.length);
		index += btRandom.length;
		bt[index] = (byte) btAmount.length;
		index += 1;
		System.arraycopy(btAmount, 0, bt, index, btAmount.length);
		index += btAmount.length;
		bt[index] = (byte) btExtra.length;
		index += 1;
		System.arraycopy(btExtra, 0, bt, index, btExtra.length);
		index += btExtra.length;
		bt[index] = (byte)formatIDLen;
		index +=1;
		System.arraycopy(btFormatId, 0, bt, index, btFormatId.length);
		index+=btFormatId.length;
		// A null or empty trade type defaults to "01"; only the first byte of its
		// HexUtil.hexToBytes conversion is written.
		if(tradeType == null || "".equals(tradeType)){
			tradeType = "01";
		}
		bt[index++] = HexUtil.hexToBytes(tradeType)[0];
		Logger.debug("x 之前");
		// The MAC covers every byte but the last 8 and is copied into those 8, which start exactly
		// where index stands after the trade type.
		byte[] by = MacUtil.generateMac(bt, bt.length - 8);
		Logger.debug("x 之后");
		System.arraycopy(by, 0, bt, index, 8);
		index+=8;

		// Command 16/16 uses the caller's timeout both in the frame and in the wait for the reply.
		// onTradeStarted fires after sending and before that wait.
		command = new CommandFrame(16, 16, timeout, bt);

		pos.sendCommand(command);

		posService.onTradeStarted();

		return pos.receiveCommandWaitResult(timeout);
	}

	private PosResponse buildTradeCommand(int type, String random,
										  String amountString, String extraString,
										  int timeout, PosCommBase pos) {
		CommandFrame command = null;
		Logger.debug(">>>random: " + random);

		byte[] btMode = new byte[]{(byte) type};
		byte[] btRandom = random.getBytes();
		byte[] btAmount = new byte[0];
		byte[] btFormatId = new byte[0];
		if (amountString != null && !"".equals(amountString)) {
			btAmount = amountString.getBytes();
		}
		byte[] btExtra = extraString.getBytes();
		int len = btMode.length + btRandom.length + btAmount.length
				+ btExtra.length;
		Logger.debug("r leng: " + btRandom.length);

		int formatIDLen = 0;
		String formatID = posService.getFormatId();
		if (formatID != null && !"".equals(formatID)) {
			btFormatId = HexUtil.hexToBytes(formatID.trim());
			formatIDLen = btFormatId.length;
		}

		// No trade type byte is written, so the frame is one byte shorter than the other variant.
		// With the same example inputs it is 20 bytes, and the MAC starts at 12.
		int plen = len + 8 + 3 + 1  + formatIDLen;
		byte[] bt = new byte[plen];
		int index = 0;
		System.arraycopy(btMode, 0, bt, index, btMode.length);
		index += btMode.length;
		bt[index] = (byte) btRandom.length;
		index += 1;
		System.arraycopy(btRandom, 0, bt, index, btRandom.length);
		index += btRandom.length;
		bt[index] = (byte) btAmount.length;
		index += 1;
		System.arraycopy(btAmount, 0, bt, index, btAmount.length);
		index += btAmount.length;
		bt[index] = (byte) btExtra.length;
		index += 1;
		System.arraycopy(btExtra, 0, bt, index, btExtra.length);
		index += btExtra.length;
		bt[index] = (byte)formatIDLen;
		index +=1;
		System.arraycopy(btFormatId, 0, bt, index, btFormatId.length);
		index+=btFormatId.length;

		Logger.debug("x 之前");
		byte[] by = MacUtil.generateMac(bt, bt.length - 8);
		Logger.debug("x 之后");
		System.arraycopy(by, 0, bt, index, 8);
		index+=8;
		command = new CommandFrame(16, 16, timeout, bt);

		pos.sendCommand(command);

		posService.onTradeStarted();

		return pos.receiveCommandWaitResult(timeout);
	}

	/**
	 * Builds and sends the card trade command without MAC; the result is polled by the caller.
	 */
	private PosResponse buildCardTradeCommand(PosCommBase pos,
											  String tradeAmount, int timeout, String amountIcon,
											  String subTime, String random, String extra,
											  int keyIndex, QPOSService.CardTradeMode cardTradeMode) {
		// No MAC is appended and onTradeStarted is not called here, unlike the other builders. The
		// fallback and PIN-key flags on posService are still read and reset.
		CommandFrame command = null;
		int index = 0;
		byte[] bt = new byte[0];
		byte[] btAmountIcon = new byte[0];
		byte[] btAmount = new byte[0];
		byte[] btSubTime = new byte[0];
		byte[] btRandom = new byte[0];
		byte[] btExtra = new byte[0];
		byte[] btFormatId = new byte[0];

		int amountIconLen = 0;
		// Each optional input is skipped when null or empty and then contributes only a zero
		// length byte. Amount and extra are sent as text bytes; icon, sub time and random go
		// through HexUtil.hexToBytes.
		if (amountIcon != null && !"".equals(amountIcon)) {
			btAmountIcon = HexUtil.hexToBytes(amountIcon.trim());
			amountIconLen = btAmountIcon.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			btAmount = tradeAmount.trim().getBytes();
			amountLen = btAmount.length;
		}

		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			btSubTime = HexUtil.hexToBytes(subTime.trim());
			subTimeLen = btSubTime.length;
		}

		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			btRandom = HexUtil.hexToBytes(random.trim());
			randomLen = btRandom.length;
		}

		int formatIDLen = 0;
		String formatID = posService.getFormatId();
		if (formatID != null && !"".equals(formatID)) {
			btFormatId = HexUtil.hexToBytes(formatID.trim());
			formatIDLen = btFormatId.length;
		}

		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			btExtra = extra.trim().getBytes();
			extraLen = btExtra.length;
		}

		// The allocation counts 13 fixed bytes plus the variable fields, but the fields written
		// below use 11 fixed bytes, so the last two bytes of the frame stay zero. Example: all
		// inputs empty and no format id give a 13-byte frame in which bytes 11 and 12 are never
		// written.
		bt = new byte[1 + amountLen + 1 + 1 + amountIconLen + 1 + 1
				+ subTimeLen + 1 + randomLen + 1 + extraLen + 1
				+ 1 + 1 + 2 + 1 + formatIDLen];

		bt[index] = (byte) amountLen;
		index++;
		System.arraycopy(btAmount, 0, bt, index, amountLen);
		index += amountLen;
		// card trade mode
		if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
			// Mode bytes: insert only 1, swipe only 2, swipe/tap/insert 3, unallowed low trade 4,
			// QF tap 14. Any other mode, null included, falls back to 3.
			bt[index] = (byte) 1;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD){
			bt[index] = (byte) 2;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD){
			bt[index] = (byte) 3;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE){
			bt[index] = (byte) 4;
			index += 1;
		}else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF){
			bt[index] = (byte) 14;
			index += 1;
		} else {
			bt[index] = 3;
			index += 1;
		}

		bt[index] = (byte) amountIconLen;
		index += 1;
		System.arraycopy(btAmountIcon, 0, bt, index, amountIconLen);
		index += amountIconLen;

		// The trade-mode byte is 1 for CHECK_CARD_NO_IPNUT_PIN, 3 for IS_DEBIT_OR_CREDIT and 0
		// otherwise.
		if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
			bt[index] = 1;
			index += 1;
		} else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
			bt[index] = 3;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}

		bt[index] = (byte) subTimeLen;
		index += 1;
		System.arraycopy(btSubTime, 0, bt, index, subTimeLen);
		index += subTimeLen;

		bt[index] = (byte) randomLen;
		index += 1;
		System.arraycopy(btRandom, 0, bt, index, randomLen);
		index += randomLen;

		bt[index] = (byte) extraLen;
		index += 1;
		System.arraycopy(btExtra, 0, bt, index, extraLen);
		index += extraLen;

		bt[index] = (byte) keyIndex;
		index += 1;
		// The fallback flag is one-shot: its current value is sent and then cleared, so the next
		// command sends 0 unless it is enabled again.
		if (posService.isFallbackEnabled()) {
			bt[index] = 1;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}
		posService.setFallbackEnabled(false);

		// The PIN-key flag works the other way: it is sent and then set back to true, so disabling
		// it affects a single command.
		if (posService.isPinKeyEnabled()) {
			bt[index] = 1;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}
		posService.setPinKeyEnabled(true);

		bt[index] = (byte) formatIDLen;
		index += 1;
		System.arraycopy(btFormatId, 0, bt, index, btFormatId.length);
		command = new CommandFrame(22, 32, timeout, bt);

		pos.sendCommand(command);
		return pos.receiveCommandWaitResult(timeout);
	}


	/**
	 * Builds and sends the MAC-protected card trade command for the fingerprint trade modes.
	 */
	private PosResponse buildCardTradeCommand(PosCommBase pos,
											  String tradeAmount, int timeout, String amountIcon,
											  String subTime, String random, String extra,
											  int keyIndex, DspFingerPrint.DspCardTradeMode cardTradeMode,
											  String tradeType, String currencyCode, String customDisplayString) {
		// Frame: amount, mode, icon, trade-mode byte, sub time, random, extra, key index, fallback
		// and PIN-key flags, trade type, two currency bytes, custom display, then an 8-byte MAC
		// over everything before it. The allocated fixed count, 14 bytes plus 8, matches the bytes
		// written, so the MAC lands exactly in the last 8 bytes.
		CommandFrame command = null;
		int index = 0;
		byte[] bt = new byte[0];
		byte[] btAmountIcon = new byte[0];
		byte[] btAmount = new byte[0];
		byte[] btSubTime = new byte[0];
		byte[] btRandom = new byte[0];
		byte[] btExtra = new byte[0];
		byte[] btCustomDisplay = new byte[0];

		int amountIconLen = 0;
		if (amountIcon != null && !"".equals(amountIcon)) {
			btAmountIcon = HexUtil.hexToBytes(amountIcon.trim());
			amountIconLen = btAmountIcon.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			btAmount = tradeAmount.trim().getBytes();
			amountLen = btAmount.length;
		}

		if (subTime == null || "".equals(subTime)) {
			// An empty sub time is replaced by the current local time in the 14-digit
			// yyyyMMddHHmmss form before conversion, so this field is never empty.
			subTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		}
		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			btSubTime = HexUtil.hexToBytes(subTime.trim());
			subTimeLen = btSubTime.length;
		}

		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			btRandom = HexUtil.hexToBytes(random.trim());
			randomLen = btRandom.length;
		}

		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			btExtra = extra.trim().getBytes();
			extraLen = btExtra.length;
		}

		int customDisplayLen = 0;
		String customDisplay = customDisplayString;
		if (customDisplay != null && !"".equals(customDisplay)) {
			btCustomDisplay = HexUtil.hexToBytes(customDisplay.trim());
			customDisplayLen = btCustomDisplay.length;
		}

		int paraslen = 1 + amountLen + 1 + 1 + amountIconLen + 1 + 1
				+ subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1 + 1 + 1 + 2
				+ 1 + customDisplayLen + 8;
		bt = new byte[paraslen];

		bt[index] = (byte) amountLen;
		index++;
		System.arraycopy(btAmount, 0, bt, index, amountLen);
		index += amountLen;
		// card trade mode
		if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_INSERT_CARD) {
			// Fingerprint modes map to bytes 1 to 7; there is no QF tap mode here, and any other
			// value, null included, sends 3.
			bt[index] = (byte) 1;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_SWIPE_CARD){
			bt[index] = (byte) 2;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD){
			bt[index] = (byte) 3;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.UNALLOWED_LOW_TRADE){
			bt[index] = (byte) 4;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_INSERT_CARD){
			bt[index] = (byte) 5;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE){
			bt[index] = (byte) 6;
			index += 1;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_TAP_CARD){
			bt[index] = (byte) 7;
			index += 1;
		} else {
			bt[index] = 3;
			index += 1;
		}

		bt[index] = (byte) amountIconLen;
		index += 1;
		System.arraycopy(btAmountIcon, 0, bt, index, amountIconLen);
		index += amountIconLen;

		if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
			bt[index] = 1;
			index += 1;
		} else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
			bt[index] = 3;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}

		bt[index] = (byte) subTimeLen;
		index += 1;
		System.arraycopy(btSubTime, 0, bt, index, subTimeLen);
		index += subTimeLen;

		bt[index] = (byte) randomLen;
		index += 1;
		System.arraycopy(btRandom, 0, bt, index, randomLen);
		index += randomLen;

		bt[index] = (byte) extraLen;
		index += 1;
		System.arraycopy(btExtra, 0, bt, index, extraLen);
		index += extraLen;

		bt[index] = (byte) keyIndex;
		index += 1;
		if (posService.isFallbackEnabled()) {
			bt[index] = 1;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}
		posService.setFallbackEnabled(false);

		if (posService.isPinKeyEnabled()) {
			bt[index] = 1;
			index += 1;
		} else {
			bt[index] = 0;
			index += 1;
		}
		posService.setPinKeyEnabled(true);

		// trade type
		if(tradeType == null || "".equals(tradeType)){
			// A null or empty trade type defaults to "01" and contributes one byte.
			tradeType = "01";
		}
		bt[index++] = HexUtil.hexToBytes(tradeType)[0];
		// currency code
		if(currencyCode == null || "".equals(currencyCode)){
			// An empty currency code defaults to "0156". A 3-digit code is left-padded with "0",
			// so "123" becomes "0123", and the first two bytes of its conversion are written. A
			// code of any other length is used as given.
			currencyCode = "0156";
		}
		if(currencyCode.length()==3){
			currencyCode = "0"+currencyCode;
		}
		bt[index++] = HexUtil.hexToBytes(currencyCode)[0];
		bt[index++] = HexUtil.hexToBytes(currencyCode)[1];

		bt[index] = (byte) customDisplayLen;
		index += 1;
		System.arraycopy(btCustomDisplay, 0, bt, index, customDisplayLen);
		index += customDisplayLen;

		byte[] by = MacUtil.generateMac(bt, bt.length - 8);
		System.arraycopy(by, 0, bt, index, 8);
		index+=8;
		command = new CommandFrame(22, 32, timeout, bt);

		pos.sendCommand(command);
		posService.onTradeStarted();
		return pos.receiveCommandWaitResult(timeout);
	}

	/**
	 * Builds and sends the MAC-protected card trade command.
	 */
	private PosResponse buildCardTradeCommand(PosCommBase pos,
											  String tradeAmount, int timeout, String amountIcon,
											  String subTime, String random, String extra,
											  int keyIndex, QPOSService.CardTradeMode cardTradeMode,
											  String tradeType, String currencyCode, String customDisplayString) {
		// The fullest variant, used by the QPOSService doTrade. After the custom display it adds
		// format id, batch id, decimal point, log flag and PAN flag, each with a one-byte length.
		// With a null posService those values are empty, the log flag is "01", and the trade-mode,
		// fallback and PIN-key bytes stay zero.
		CommandFrame command = null;
		int index = 0;
		byte[] bt = new byte[0];
		byte[] btAmountIcon = new byte[0];
		byte[] btAmount = new byte[0];
		byte[] btSubTime = new byte[0];
		byte[] btRandom = new byte[0];
		byte[] btExtra = new byte[0];
		byte[] btCustomDisplay = new byte[0];
		byte[] btFormatId = new byte[0];
		byte[] btBatchId = new byte[0];
		byte[] btPointNumber = new byte[0];
		byte[] btEmvLog = new byte[0];
		byte[] btReturnPan = new byte[0];

		int amountIconLen = 0;
		if (amountIcon != null && !"".equals(amountIcon)) {
			btAmountIcon = HexUtil.hexToBytes(amountIcon.trim());
			amountIconLen = btAmountIcon.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			btAmount = tradeAmount.trim().getBytes();
			amountLen = btAmount.length;
		}

		if (subTime == null || "".equals(subTime)) {
			subTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		}
		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			btSubTime = HexUtil.hexToBytes(subTime.trim());
			subTimeLen = btSubTime.length;
		}

		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			btRandom = HexUtil.hexToBytes(random.trim());
			randomLen = btRandom.length;
		}

		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			btExtra = extra.trim().getBytes();
			extraLen = btExtra.length;
		}

		int customDisplayLen = 0;
		String customDisplay = customDisplayString;
		if (customDisplay != null && !"".equals(customDisplay)) {
			btCustomDisplay = HexUtil.hexToBytes(customDisplay.trim());
			customDisplayLen = btCustomDisplay.length;
		}

		int formatIDLen = 0;
		String formatID="";
		if (posService!=null){
			formatID = posService.getFormatId();
		}
		if (formatID != null && !"".equals(formatID)) {
			btFormatId = HexUtil.hexToBytes(formatID.trim());
			formatIDLen = btFormatId.length;
		}

		// batch id
		int batchIdLen = 0;
		String batchId = "";
		if (posService!=null){
			batchId = posService.getBatchId();
		}
		if (batchId != null && !"".equals(batchId)) {
			btBatchId = HexUtil.hexToBytes(batchId.trim());
			batchIdLen = btBatchId.length;
		}
		// decimal point
		int pointNumberlen = 0;
		String pointNumber = "";
		if (posService!=null){
			pointNumber = posService.getDecimalPoint();
		}
		if (pointNumber != null && !"".equals(pointNumber)) {
			btPointNumber = HexUtil.hexToBytes(pointNumber.trim());
			pointNumberlen = btPointNumber.length;
		}

		// save log flag
		int emvLogLen = 0;
		boolean isSavelog = false;
		if (posService!=null){
			isSavelog = posService.isSaveLog();
		}
		String emvLog = "";
		// The log flag is inverted: "01" when isSaveLog is false or posService is null, and "00"
		// when it is true. This field is therefore always present with length 1.
		if (!isSavelog) {
			emvLog = "01";
		} else {
			emvLog = "00";
		}
		if (emvLog != null && !"".equals(emvLog)) {
			btEmvLog = HexUtil.hexToBytes(emvLog.trim());
			emvLogLen = btEmvLog.length;
		}
		// return pan flag
		int panNumlen = 0;
		String panNumber = posService != null ? posService.getReturnPanFlag() : "";
		if (panNumber != null && !"".equals(panNumber)) {
			btReturnPan = HexUtil.hexToBytes(panNumber.trim());
			panNumlen = btReturnPan.length;
		}


		// The fixed part is 22 bytes (14 header and flag bytes plus 8 MAC) and five more length
		// bytes for the trailing fields. Example: empty amount, icon, random, extra and custom
		// display, a 7-byte sub time, no format id, batch id, decimal point or PAN flag, and the
		// 1-byte log flag give 27 + 7 + 1 = 35 bytes, with the MAC at 27.
		int paraslen = 1 + amountLen + 1 + 1 + amountIconLen + 1 + 1
				+ subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1 + 1 + 1 + 2
				+ 1 + customDisplayLen + 8 + 1+ formatIDLen +1+batchIdLen
				+1+pointNumberlen+1+emvLogLen+1+panNumlen;
		bt = new byte[paraslen];

		bt[index] = (byte) amountLen;
		index++;
		System.arraycopy(btAmount, 0, bt, index, amountLen);
		index += amountLen;

		// card trade mode
		if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {//only insert card
			bt[index] = (byte) 1;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD){//only swipe
			bt[index] = (byte) 2;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD){///swipe tap insert
			bt[index] = (byte) 3;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE){
			bt[index] = (byte) 4;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD){//swipe  insert
			bt[index] = (byte) 5;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE){//swipe tap insert unallowed low
			bt[index] = (byte) 6;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD){//tap card
			bt[index] = (byte) 7;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF){//QF
			bt[index] = (byte) 14;
			index += 1;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP){//swipe tap insert notup
			bt[index] = (byte) 8;
			index += 1;
		}else {
			bt[index] = 3;
			index += 1;
		}

		bt[index] = (byte) amountIconLen;
		index += 1;
		System.arraycopy(btAmountIcon, 0, bt, index, amountIconLen);
		index += amountIconLen;

		if (posService!=null){
			if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
				bt[index] = 1;
				index += 1;
			} else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {//is debit or credit
				bt[index] = 3;
				index += 1;
			} else {
				bt[index] = 0;
				index += 1;
			}
		} else {
			// Without posService the trade-mode byte is skipped and left zero; the fallback and
			// PIN-key bytes below are handled the same way.
			index += 1;
		}


		bt[index] = (byte) subTimeLen;
		index += 1;
		System.arraycopy(btSubTime, 0, bt, index, subTimeLen);
		index += subTimeLen;

		bt[index] = (byte) randomLen;
		index += 1;
		System.arraycopy(btRandom, 0, bt, index, randomLen);
		index += randomLen;

		bt[index] = (byte) extraLen;
		index += 1;
		System.arraycopy(btExtra, 0, bt, index, extraLen);
		index += extraLen;

		bt[index] = (byte) keyIndex;
		index += 1;

		if (posService!=null){
			if (posService.isFallbackEnabled()) {
				bt[index] = 1;
				index += 1;
			} else {
				bt[index] = 0;
				index += 1;
			}
			posService.setFallbackEnabled(false);
		} else {
			index += 1;
		}

		if(posService!=null){
			if (posService.isPinKeyEnabled()) {
				bt[index] = 1;
				index += 1;
			} else {
				bt[index] = 0;
				index += 1;
			}
			posService.setPinKeyEnabled(true);
		} else {
			index += 1;
		}
		// trade type
		if(tradeType == null || "".equals(tradeType)){
			tradeType = "01";
		}
		bt[index++] = HexUtil.hexToBytes(tradeType)[0];
		// currency code
		if(currencyCode == null || "".equals(currencyCode)){
			currencyCode = "0156";
		}
		if(currencyCode.length()==3){
			currencyCode = "0"+currencyCode;
		}
		bt[index++] = HexUtil.hexToBytes(currencyCode)[0];
		bt[index++] = HexUtil.hexToBytes(currencyCode)[1];

		bt[index] = (byte) customDisplayLen;
		index += 1;
		System.arraycopy(btCustomDisplay, 0, bt, index, customDisplayLen);
		index += customDisplayLen;

		// format id
		bt[index] = (byte) formatIDLen;
		// Each of the five trailing fields writes a length byte and then its bytes; a field with
		// no value writes only a zero length.
		index += 1;
		System.arraycopy(btFormatId, 0, bt, index, btFormatId.length);
		index+=formatIDLen;

		// batch id
		bt[index] = (byte) batchIdLen;
		index += 1;
		System.arraycopy(btBatchId, 0, bt, index, btBatchId.length);
		index+=batchIdLen;

		// decimal point
		bt[index] = (byte) pointNumberlen;
		index += 1;
		System.arraycopy(btPointNumber, 0, bt, index, btPointNumber.length);
		index+=pointNumberlen;

		// save log flag
		bt[index] = (byte) emvLogLen;
		index += 1;
		System.arraycopy(btEmvLog, 0, bt, index, btEmvLog.length);
		index+=emvLogLen;

		// return pan flag
		bt[index] = (byte) panNumlen;
		index += 1;
		System.arraycopy(btReturnPan, 0, bt, index, btReturnPan.length);
		index+=panNumlen;

		// The MAC covers all but the last 8 bytes. Because the allocation matches the bytes
		// written, index equals bt.length - 8 when it is copied in.
		byte[] by = MacUtil.generateMac(bt, bt.length - 8);

		System.arraycopy(by, 0, bt, index, 8);
		index+=8;

		command = new CommandFrame(22, 32, timeout, bt);

		pos.sendCommand(command);
		if (posService!=null){
			// Only the QPOSService collaborator is told that the trade started; a TradeController
			// instance gets no such notice.
			posService.onTradeStarted();
		}
		return pos.receiveCommandWaitResult(timeout);
	}

	/**
	 * Sends the PIN request and, while replies carry code 65, reads and checks the next one. The
	 * first reply with another code is decoded and delivered to onReturnPinResult. A failed check
	 * at any point ends without a callback.
	 */
	public void requestPin(PosCommBase pos, String pinTransactionData, String pinLen) {
		PosResponse response = buildPinCommand(pos, pinTransactionData, pinLen);
		boolean flag = posService.checkResponse(response);
		if (!flag) {
			return;
		}
		while (true) {
			if (response.getCode() == 65) {
				response = posService.receiveResponse(pos);
				flag = posService.checkResponse(response);
				if (flag) {
					continue;
				} else {
					return;
				}
			} else {
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				int index = 0;
				// skip the first byte
				response.byteAt(index++);
				// After the skipped first byte, a length-prefixed PIN KSN and a length-prefixed
				// PIN block follow; any further bytes are ignored.
				int pinKsnLen = response.byteAt(index++);
				String pinKsn = HexUtil.bytesToHex(response.bytesAt(
						index, pinKsnLen));
				index += pinKsnLen;
				int pinBlockLength = response.byteAt(index++);
				String pinBlock = HexUtil.bytesToHex(response.bytesAt(
						index, pinBlockLength));
				index += pinBlockLength;
				decodeData.put("pinKsn", pinKsn);
				decodeData.put("pinBlock", pinBlock);
				posService.onReturnPinResult(decodeData);
				break;
			}
		}
	}

	/**
	 * The payload is built as hex text: pinLen as given, the hex of HexUtil.intToBytes of the data
	 * length, the hex of the data's default-charset bytes, and a closing "00". It is then
	 * converted to bytes for command 16/112 with a fixed 60-second timeout. Null or empty data
	 * sends a zero length and no data bytes.
	 */
	private PosResponse buildPinCommand(PosCommBase pos, String pinTransactionData,
											String pinLen) {
		CommandFrame command = null;
		int pinTransactionDataLen = 0;
		String pin = "";
		if (pinTransactionData != null && !"".equals(pinTransactionData)) {
			pinTransactionDataLen = pinTransactionData.length();
			pin = HexUtil.bytesToHex(pinTransactionData
					.getBytes());
		}
		byte[] bLength = HexUtil.intToBytes(pinTransactionDataLen);

		String s = pinLen + HexUtil.bytesToHex(bLength) + pin
				+ "00";
		byte[] bt = HexUtil.hexToBytes(s);
		command = new CommandFrame(16, 112, 60, bt);
		pos.sendCommand(command);
		return pos.receiveCommandWaitResult(60);
	}
}
