// Stand-in for the GP TOM app's smartconnect model entity TransactionResultEntity (outside code):
// the V1 result of a transaction (onTransactionResult), which the plugin only logs.
package cn.nexgo.smartconnect.model;

public class TransactionResultEntity {
}
