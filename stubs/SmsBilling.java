/**
 * Stands in for the carrier's SMS billing, which the phone sends a purchase SMS through. There is
 * no SMS here: every purchase answers unpaid, unless a test sets paid.
 */
public final class SmsBilling {
    // Only a test sets this; then every purchase answers paid.
    public static boolean paid = false;

    /**
     * Answers 1 when paid, 0 when unpaid. item is the message asking (17, 18 or 19).
     */
    public static int pay(final int item) {
        return paid ? 1 : 0;
    }
}
