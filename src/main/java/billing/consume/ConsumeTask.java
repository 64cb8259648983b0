/*
 * Runnable that reports a failed purchase consume. It logs the stored exception under the
 * "BillingClient" tag, then tells the listener that consuming the stored token ended with
 * BillingResponse.ERROR.
 */
package billing.consume;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResponse;
import com.android.billingclient.api.ConsumeListener;

public final class ConsumeTask implements Runnable {

  public final Exception exception;
  public final ConsumeListener listener;
  public final String purchaseToken;

  @Override
  public final void run() {
    // String.valueOf turns a null exception into "null", so the length call and the log line still
    // work.
    String exceptionText = String.valueOf(exception);
    // The capacity is the 30-character prefix plus the exception text, so the builder never has to
    // grow.
    Log.w("BillingClient", new StringBuilder(exceptionText.length() + 30).append("Error consuming purchase; ex: ").append(exceptionText).toString());
    listener.onConsumeResponse(BillingResponse.ERROR, purchaseToken);
  }

  public ConsumeTask(BillingClient client, Exception exception,
      ConsumeListener listener, String purchaseToken) {
    this.exception = exception;
    this.listener = listener;
    this.purchaseToken = purchaseToken;
  }
}
