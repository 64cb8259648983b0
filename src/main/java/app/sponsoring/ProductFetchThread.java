/*
 * Loads the server's product list on a worker thread and hands it to the main thread. run fetches
 * JSON through ApiClient2, and parseProducts turns its products array into Product records. The
 * result or any failure is posted through a main-looper Handler, so the callbacks run on the UI
 * thread. A Product only pairs a SKU with its points and active flag.
 */
package app.sponsoring;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient2;
import app.api.ErrorListener;
import app.api.JsonResponse;
import app.api.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFetchThread extends Thread  {

    public final Context context;
    /**
     * Bound to the main looper when the object is built, so posts made from run land on the UI
     * thread whichever thread created this object.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ResultCallback<List<Product>> callback;
    public final ErrorListener errorCallback;

    public ProductFetchThread(Context context, ResultCallback<List<Product>> callback, ErrorListener errorCallback) {
        this.context = context;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    private void deliverProducts(List<Product> products) {
        this.callback.onResult(products);
    }

    private void deliverError(Exception e) {
        this.errorCallback.onError(e);
    }

    @NonNull
    public final List<Product> parseProducts(JSONArray productArr) throws JSONException {
        List<Product> items = new ArrayList<>();

        if(productArr.length() > 0) {
            for(int i = 0; i < productArr.length(); i++) {
                JSONObject productObj = productArr.getJSONObject(i);
                Product item = new Product(productObj.getString("sku"),
                        productObj.getInt("points"),
                        productObj.getBoolean("active"));
                items.add(item);
            }
        }

        return items;
    }

    @Override
    public void run() {
        super.run();

        try {
            JsonResponse result = new ApiClient2.ClientBuilder(this.context)
                    .setUrl("https://server.example:2096/status")
                    .setIncludeDefaults(true)
                    .fetchResult();

            // A response without success and a null result callback both lead to the thrown
            // RemoteException, so both end in the error path below.
            if(result.isSuccess() && callback != null) {
                List<Product> items = parseProducts(
                        result.getJson().getJSONArray("products")
                );
                // The list is fully built on this worker thread and only handed over through the
                // handler.
                mainHandler.post(() -> deliverProducts(items));
            } else {
                throw new RemoteException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception reaches the error callback on the main thread, JSON parse errors
            // included. If no error callback was given, the failure is only printed.
            if (errorCallback != null) {
                mainHandler.post(() -> deliverError(e));
            }
        }
    }

    /**
     * Immutable record. The fragment's findPoints and isSubscribedSku look products up by matching
     * sku.
     */
    public static class Product {
        public final String sku;
        public final int points;
        public final boolean active;

        public Product(String sku, int points, boolean active) {
            this.sku = sku;
            this.points = points;
            this.active = active;
        }

        public int getPoints() {
            return points;
        }

        public String getSku() {
            return sku;
        }

        public boolean isActive() {
            return active;
        }
    }
}
