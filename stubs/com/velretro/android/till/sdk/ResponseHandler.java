// Stand-in for the Velretro till SDK's ResponseHandler (outside code): the till's receiver of the
// pinpad app's replies, one method per reply. ApiClient calls it on the main thread.
package com.velretro.android.till.sdk;

import com.velretro.android.till.sdk.data.CancelationResult;
import com.velretro.android.till.sdk.data.GetPinpadInformationResponse;
import com.velretro.android.till.sdk.data.ReprintReceiptResponse;
import com.velretro.android.till.sdk.data.TransactionResponse;

public abstract class ResponseHandler {

    /** Reply to checkApiServiceCompatibility: whether the pinpad's service takes this SDK, and its version. */
    public abstract void checkApiServiceCompatibilityReply(Boolean compatible, String apiServiceVersion);

    /** The pinpad's service refused a request because it does not support this SDK version. */
    public abstract void serviceApiSdkVersionNotSupportedReply(String sdkVersion);

    public abstract void authorizeTransactionReply(TransactionResponse transactionResponse);

    public abstract void cancelLastTransactionOperationReply(CancelationResult cancelationResult);

    /** Reply to getPinPadInformation. */
    public abstract void executeGetConfigInfoResponse(GetPinpadInformationResponse getPinpadInformationResponse);

    /** Reply to reprintReceipt. */
    public abstract void executeReprintReceipt(ReprintReceiptResponse reprintReceiptResponse);
}
