/*
 * Maps bonus point transaction types to two-byte values, written as four hex digits.
 */
package at.evronix.pos.ecr.zvt;

//***************************************************************************************
//bonus points transaction types
// Bonuspunktetransaktionstypen
enum BonusPointsTransactionType
{
    CARD_TOPUP(0x474C),
    COLLECT_BONUS_POINTS(0x4D45),
    REDEEM_BONUS_POINTS(0x4D53),
    ENQUIRE_BONUS_POINTS(0x4D55),
    CREDIT_BONUS_POINTS(0x4D57);
    protected final int INSTR;
    private BonusPointsTransactionType(int val)
    {
        this.INSTR = val;
    }
    @Override
    public String toString()
    {
        // REDEEM_BONUS_POINTS 0x4D53 becomes "4D53". ApplicationLayer passes this string to
        // calcLength, so the length written for it is "02".
        return String.format("%04X", this.INSTR);
    }
}
