// Stand-in for the Worldline payment solution app's information service (a Messenger service bound
// for com.talnora.payment.action.PROCESS_INFORMATION by the WPI 2.3 client): a message (what
// 895349) with the request Bundle (WPI_SERVICE_TYPE WPI_SVC_LAST_TRANSACTION, WPI_VERSION,
// WPI_SESSION_ID) is answered to its replyTo with a Bundle holding WPI_RESPONSE (PaymentSolution's
// response to the last payment, reversal or refund; none before any, or for another service type
// or a version it does not support) and the request's WPI_SESSION_ID. With setting
// worldline.info.mute=true it takes requests and answers none.
package standin.worldline;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class InformationService extends Service {
    public static final int WHAT = 895349;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != WHAT || msg.replyTo == null || Boolean.getBoolean("worldline.info.mute")) return;
            Bundle request = msg.obj instanceof Bundle ? (Bundle) msg.obj : msg.getData();
            Bundle answer = new Bundle();
            answer.putString(PaymentSolution.SERVICE_TYPE, request.getString(PaymentSolution.SERVICE_TYPE));
            answer.putString(PaymentSolution.SESSION_ID, request.getString(PaymentSolution.SESSION_ID));
            if ("WPI_SVC_LAST_TRANSACTION".equals(request.getString(PaymentSolution.SERVICE_TYPE))
                    && PaymentSolution.supports(request.getString(PaymentSolution.VERSION))) {
                answer.putString(PaymentSolution.RESPONSE, new PaymentSolution(InformationService.this).lastResponse());
            }
            try {
                msg.replyTo.send(Message.obtain(null, WHAT, answer));
            } catch (RemoteException e) {
                // the client is gone: nobody to answer
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
