// Stand-in for the GP TOM app's smartconnect model entity ReceiptType (outside code): how the GP
// TOM app hands out the receipt of a transaction.
package cn.nexgo.smartconnect.model;

public enum ReceiptType {
    PRINT
}
