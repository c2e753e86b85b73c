/*
 * Builds simulated administrative transactions whose amount is summed from the turnover they are
 * given and whose receipts are rebuilt on each request from the ECR config flags. Without a
 * turnover list the amount stays null.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.ResponseCodes;
import at.evronix.pos.ecr.TransactionType;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Simulated administrative transaction: diagnosis, batch totals or close batch. Batch totals and
 * close batch carry the turnover they report on; their amount is its total, refunds subtracted.
 */
class ZVTSimulatorAdministrativeTransaction extends ZVTSimulatorTransaction {

    private final List<ZVTSimulatorTransaction> turnOver;

    public ZVTSimulatorAdministrativeTransaction(TransactionType txType, int tracenumberFormat, ResponseCodes rc,
            int receiptNo) {
        this(txType, tracenumberFormat, rc, receiptNo, null);
    }

    public ZVTSimulatorAdministrativeTransaction(TransactionType txType, int tracenumberFormat, ResponseCodes rc,
            int receiptNo, List<ZVTSimulatorTransaction> turnOver) {
        super(txType, null, total(turnOver), 0D, null, tracenumberFormat, new Date(), rc, null, receiptNo);
        this.turnOver = turnOver;
    }

    /**
     * Adds every non-refund amount and subtracts every refund: a 20.0 sale and a 5.0 refund give
     * 15.0, and an empty list gives 0.0.
     */
    private static Double total(List<ZVTSimulatorTransaction> turnOver) {
        if (turnOver == null) {
            return null;
        }
        double sum = 0;
        for (ZVTSimulatorTransaction t : turnOver) {
            sum += t.getTransactionType() == TransactionType.REFUND ? -t.getAmount() : t.getAmount();
        }
        return sum;
    }

    @Override
    public List<String> getReceipts() {
        // Both lists are replaced on each call, so repeated calls never pile up receipts; with
        // either flag off the result is empty.
        receipts = new LinkedList<String>();
        receiptCopy = new LinkedList<String>();
        if (ConfigByte.isEcrRequestsReceipt() && ConfigByte.isEcrPrintsAdministrationReceipt()) {
            receipts.add(ReceiptGenerator.getAdministrativeReceipt(this, turnOver));
            receiptCopy.add(ReceiptGenerator.getReceiptCopy());
        }
        return receipts;
    }
}
