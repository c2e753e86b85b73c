// Stand-in for the SmartPOS API app's security service (action "security"): the ciphers the
// device's security providers offer.
package com.talnora.smartposapi.service;

import com.talnora.smartposapi.core.aidl.security.ISecurityService;

import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SecurityService extends ISecurityService.Stub {
    @Override
    public List<String> requestSupportedCiphers() {
        List<String> ciphers = new ArrayList<>(Security.getAlgorithms("Cipher"));
        Collections.sort(ciphers);
        return ciphers;
    }
}
