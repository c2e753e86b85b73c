// Stand-in for the GP TOM app's smartconnect model entity RegisterEntity (outside code): a
// registration request, sent to transactionRegisterV2 as the JSON of its fields; the plugin sends
// it without values.
package cn.nexgo.smartconnect.model;

public class RegisterEntity {
}
