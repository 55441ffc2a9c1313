package unnamed;

/**
 * Stands in for the purchase check of the store that sells the application (its billing service),
 * which does not exist here: the application always counts as unpaid, so the activation page asks
 * for an activation code. Nothing in the program changes that; only a test may set the answer.
 */
final class Licence {

    private static boolean paid;

    /**
     * No instances; the class is used through its statics.
     */
    private Licence() {
    }

    /** True only when the application has been bought. */
    static boolean isPaid() {
        return paid;
    }

    /** For tests only: nothing in the program calls it. */
    static void setPaidForTest(boolean value) {
        paid = value;
    }
}
