// Stand-in for the GP TOM app's smartconnect model entity ClientInfoEntity (outside code): the
// client's information sent with a transaction request.
package cn.nexgo.smartconnect.model;

public class ClientInfoEntity {
    private UserContactEntity contact;

    public void setContact(UserContactEntity contact) {
        this.contact = contact;
    }
}
