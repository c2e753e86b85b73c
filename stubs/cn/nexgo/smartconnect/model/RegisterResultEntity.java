// Stand-in for the GP TOM app's smartconnect model entity RegisterResultEntity (outside code): the
// V1 result of a registration (onRegisterResult), which the plugin ignores.
package cn.nexgo.smartconnect.model;

public class RegisterResultEntity {
}
