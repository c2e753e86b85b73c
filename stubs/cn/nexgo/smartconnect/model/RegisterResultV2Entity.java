// Stand-in for the GP TOM app's smartconnect model entity RegisterResultV2Entity (outside code):
// the result of a registration, the JSON text handed to onRegisterV2Result (resultCode 0 =
// registered).
package cn.nexgo.smartconnect.model;

public class RegisterResultV2Entity {
    private int resultCode;
    private String transactionId;
    private String responseMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
