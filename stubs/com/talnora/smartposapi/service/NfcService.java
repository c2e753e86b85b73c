// Stand-in for the SmartPOS API app's NFC service (action "nfc"): a Mifare tag lies on the reader
// (UID and keys A and B from the settings; "smartpos.nfc.uid" empty means no tag). Its data and
// its sectors read back as written, behind key A (or B for sectors when the request says so).
package com.talnora.smartposapi.service;

import static com.talnora.smartposapi.service.SmartPosApiApp.setting;

import com.talnora.smartposapi.core.aidl.nfc.INfcService;
import com.talnora.smartposapi.core.dto.cardreader.CardReadResult;
import com.talnora.smartposapi.core.dto.cardreader.CardReaderStatus;
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorRequest;
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NfcService extends INfcService.Stub {
    private static final int SECTORS = 16;
    private static final int SECTOR_HEX = 96;
    private final String uid = setting("nfc.uid", "04A2245B1C6F80");
    private final String keyA = setting("nfc.keyA", "FFFFFFFFFFFF");
    private final String keyB = setting("nfc.keyB", "D3F7D3F7D3F7");
    private final Map<Integer, String> sectors = new HashMap<>();
    private String data = "";

    @Override
    public CardReadResult readNfcUID() {
        return uid.isEmpty() ? new CardReadResult(CardReaderStatus.NO_CARD, null, null)
                : new CardReadResult(CardReaderStatus.SUCCESS, uid, null);
    }

    @Override
    public CardReadResult readNfcData(String auth) {
        CardReaderStatus refused = refusal(auth, keyA);
        return refused != null ? new CardReadResult(refused, null, null) : new CardReadResult(CardReaderStatus.SUCCESS, uid, data);
    }

    @Override
    public CardReadResult writeNfcData(String auth, String data) {
        CardReaderStatus refused = data == null ? CardReaderStatus.INVALID_REQUEST : refusal(auth, keyA);
        if (refused != null) return new CardReadResult(refused, null, null);
        this.data = data;
        return new CardReadResult(CardReaderStatus.SUCCESS, uid, data);
    }

    @Override
    public MifareSectorsResult readMifareSectors(MifareSectorRequest request) {
        CardReaderStatus refused = refusal(request, false);
        if (refused != null) return new MifareSectorsResult(refused, null, null);
        List<String> read = new ArrayList<>();
        for (MifareSectorRequest.Sector s : request.getSectors()) {
            read.add(sectors.getOrDefault(s.getIndex(), new String(new char[SECTOR_HEX]).replace('\0', '0')));
        }
        return new MifareSectorsResult(CardReaderStatus.SUCCESS, uid, read);
    }

    @Override
    public CardReadResult writeMifareSectors(MifareSectorRequest request) {
        CardReaderStatus refused = refusal(request, true);
        if (refused != null) return new CardReadResult(refused, null, null);
        StringBuilder written = new StringBuilder();
        for (MifareSectorRequest.Sector s : request.getSectors()) {
            sectors.put(s.getIndex(), s.getData().toUpperCase());
            written.append(s.getData().toUpperCase());
        }
        return new CardReadResult(CardReaderStatus.SUCCESS, uid, written.toString());
    }

    private CardReaderStatus refusal(String auth, String key) {
        if (uid.isEmpty()) return CardReaderStatus.NO_CARD;
        return key.equalsIgnoreCase(auth) ? null : CardReaderStatus.AUTH_FAILED;
    }

    private CardReaderStatus refusal(MifareSectorRequest request, boolean write) {
        if (uid.isEmpty()) return CardReaderStatus.NO_CARD;
        for (MifareSectorRequest.Sector s : request.getSectors()) {
            if (s.getIndex() < 0 || s.getIndex() >= SECTORS) return CardReaderStatus.INVALID_REQUEST;
            if (write && (s.getData() == null || !s.getData().matches("[0-9A-Fa-f]{" + SECTOR_HEX + "}"))) {
                return CardReaderStatus.INVALID_REQUEST;
            }
            if (!(request.getUseKeyB() ? keyB : keyA).equalsIgnoreCase(s.getKey())) return CardReaderStatus.AUTH_FAILED;
        }
        return null;
    }
}
