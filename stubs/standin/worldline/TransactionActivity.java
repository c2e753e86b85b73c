// Stand-in for the Worldline payment solution app's activity for
// com.talnora.payment.action.PROCESS_TRANSACTION (started for result by the classic and the WPI 2.3
// client): answers the request in its extras (WPI_SERVICE_TYPE, WPI_REQUEST, WPI_VERSION) through
// PaymentSolution with RESULT_OK, WPI_RESPONSE and the request's WPI_SESSION_ID. With setting
// worldline.cancel=true the customer cancels at the terminal: RESULT_CANCELED with a failure
// response (WPI_ERR_COND_USER_CANCEL) and nothing booked.
package standin.worldline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TransactionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent()
                .putExtra(PaymentSolution.SERVICE_TYPE, request.getStringExtra(PaymentSolution.SERVICE_TYPE))
                .putExtra(PaymentSolution.SESSION_ID, request.getStringExtra(PaymentSolution.SESSION_ID));
        if (Boolean.getBoolean("worldline.cancel")) {
            setResult(RESULT_CANCELED, answer.putExtra(PaymentSolution.RESPONSE,
                    "{\"result\":\"WPI_RESULT_FAILURE\",\"errorCondition\":\"WPI_ERR_COND_USER_CANCEL\"}"));
        } else {
            setResult(RESULT_OK, answer.putExtra(PaymentSolution.RESPONSE, new PaymentSolution(this).answer(
                    request.getStringExtra(PaymentSolution.SERVICE_TYPE), request.getStringExtra(PaymentSolution.REQUEST),
                    request.getStringExtra(PaymentSolution.VERSION))));
        }
        finish();
    }
}
