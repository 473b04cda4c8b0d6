// Stand-in for the app store's billing service (in-app purchases), which can't be had here, for
// running the app under Robolectric. It answers every purchase unpaid.
package store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Every purchase is answered later, on the main thread, as a store answers. Only code in this
 * package (a test's own) can set it to paid.
 */
public class BillingClient {

    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean paid);
    }

    static boolean paid = false;

    public static void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(sku, paid);
            }
        });
    }
}
