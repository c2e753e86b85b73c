// Stand-in for the GP TOM app's smartconnect model entity TransactionRequestRedirectInfoEntity
// (outside code): the activity the GP TOM app returns to after a transaction (package and class
// name).
package cn.nexgo.smartconnect.model;

public class TransactionRequestRedirectInfoEntity {
    private String packageName;
    private String clazz;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
}
