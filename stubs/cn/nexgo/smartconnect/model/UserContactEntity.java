// Stand-in for the GP TOM app's smartconnect model entity UserContactEntity (outside code): the
// customer's contact for a receipt sent to them; the plugin sends it without values.
package cn.nexgo.smartconnect.model;

public class UserContactEntity {
}
