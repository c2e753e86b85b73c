// Stand-in for the SmartPOS API app's chip card reader service (action "chipCardReader"): a chip
// card sits in the reader (UID, ATR, applications and eID country and data from the settings;
// "smartpos.chip.uid" empty means no card). Opened, it answers SELECT by AID and the GET DATA
// for its UID (FF CA 00 00) with ISO 7816 status words; closed, it refuses APDUs.
package com.talnora.smartposapi.service;

import static com.talnora.smartposapi.service.SmartPosApiApp.bytes;
import static com.talnora.smartposapi.service.SmartPosApiApp.hex;
import static com.talnora.smartposapi.service.SmartPosApiApp.setting;

import com.talnora.smartposapi.core.aidl.chipcardreader.IChipCardReaderService;
import com.talnora.smartposapi.core.dto.cardreader.ApduResponse;
import com.talnora.smartposapi.core.dto.cardreader.CardOpenResult;
import com.talnora.smartposapi.core.dto.cardreader.CardReadResult;
import com.talnora.smartposapi.core.dto.cardreader.CardReaderStatus;

import java.util.Arrays;
import java.util.List;

class ChipCardReaderService extends IChipCardReaderService.Stub {
    private final String uid = setting("chip.uid", "8A3F02C1");
    private final String atr = setting("chip.atr", "3B8F8001804F0CA000000306030001000000006A");
    private final List<String> aids = Arrays.asList(setting("chip.aids", "A0000000041010,A000000177504B43532D3135").split(","));
    private final String eidCountry = setting("chip.eidCountry", SmartPosApiApp.DEFAULT_EID_COUNTRY);
    private final String eidData = setting("chip.eidData", "surname=Peeters;givenNames=An;nationality=BEL");
    private boolean open;

    @Override
    public CardOpenResult openCardReader(long timeoutMillis) {
        if (timeoutMillis <= 0) return new CardOpenResult(CardReaderStatus.INVALID_REQUEST, null);
        if (uid.isEmpty()) return new CardOpenResult(CardReaderStatus.NO_CARD, null);
        open = true;
        return new CardOpenResult(CardReaderStatus.SUCCESS, bytes(atr));
    }

    @Override
    public ApduResponse sendAPDU(byte[] apdu, int bufferSizeResponse, boolean closeAfterResponse) {
        if (!open) return new ApduResponse(CardReaderStatus.NOT_OPEN, null);
        if (apdu.length < 4) return new ApduResponse(CardReaderStatus.INVALID_REQUEST, null);
        byte[] response = respond(apdu);
        if (closeAfterResponse) open = false;
        return response.length > bufferSizeResponse ? new ApduResponse(CardReaderStatus.BUFFER_TOO_SMALL, null)
                : new ApduResponse(CardReaderStatus.SUCCESS, response);
    }

    private byte[] respond(byte[] apdu) {
        if (apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA) return bytes(uid + "9000");
        if (apdu[1] != (byte) 0xA4 || apdu[2] != 0x04) return bytes("6D00");
        if (apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF)) return bytes("6700");
        String aid = hex(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
        return bytes(aids.contains(aid) ? "9000" : "6A82");
    }

    @Override
    public void closeCardReader() {
        open = false;
    }

    @Override
    public CardReadResult readUID() {
        return uid.isEmpty() ? new CardReadResult(CardReaderStatus.NO_CARD, null, null)
                : new CardReadResult(CardReaderStatus.SUCCESS, uid, null);
    }

    @Override
    public CardReadResult readEidData(String isoCountryCode) {
        if (uid.isEmpty()) return new CardReadResult(CardReaderStatus.NO_CARD, null, null);
        if (eidCountry.isEmpty() || !eidCountry.equalsIgnoreCase(isoCountryCode)) {
            return new CardReadResult(CardReaderStatus.INVALID_REQUEST, uid, null);
        }
        return new CardReadResult(CardReaderStatus.SUCCESS, uid, eidData);
    }
}
