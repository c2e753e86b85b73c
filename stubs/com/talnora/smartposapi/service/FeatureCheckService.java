// Stand-in for the SmartPOS API app's feature check service (action "featureCheck"): the
// features of the device's hardware as the other services and the settings describe it.
package com.talnora.smartposapi.service;

import static com.talnora.smartposapi.service.SmartPosApiApp.setting;

import android.content.Context;

import com.talnora.smartposapi.core.aidl.featurecheck.IFeatureCheckService;
import com.talnora.smartposapi.core.dto.Feature;

import java.util.ArrayList;
import java.util.List;

class FeatureCheckService extends IFeatureCheckService.Stub {
    private final SmartPosApiApp app;

    FeatureCheckService(SmartPosApiApp app) {
        this.app = app;
    }

    @Override
    public List<Feature> getAvailableFeatures() {
        List<Feature> features = new ArrayList<>();
        if (app.has("printer")) features.add(Feature.PRINTER);
        if (app.has("nfc")) features.add(Feature.NFC);
        if (app.has("chipCardReader")) features.add(Feature.CHIP_CARD_READER);
        if (app.has("chipCardReader") && !setting("chip.eidCountry", SmartPosApiApp.DEFAULT_EID_COUNTRY).isEmpty()) {
            features.add(Feature.EID_READER);
        }
        if (!setting("sims", SmartPosApiApp.DEFAULT_SIMS).isEmpty()) features.add(Feature.MOBILE_DATA);
        if (app.context.getSystemService(Context.WIFI_SERVICE) != null) features.add(Feature.WIFI);
        return features;
    }

    @Override
    public boolean isFeatureAvailable(Feature feature) {
        return getAvailableFeatures().contains(feature);
    }
}
