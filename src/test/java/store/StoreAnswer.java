package store;

/** A test's own way to make the billing stand-in answer paid (its flag is package-private). */
public class StoreAnswer {

    public static void paid(boolean paid) {
        BillingClient.paid = paid;
    }
}
