/*
 * Shows the game's web page in a WebView whose scripts reach an AppInterface, keeps the newest GPS
 * fix, and runs Google Pay purchases for the page. onCreate loads the page and either starts
 * location updates or asks for the permission, whose answer comes back in
 * onRequestPermissionsResult; each fix then replaces lastLocation. A purchase takes two steps in a
 * fixed order: openPayment stores the user and item and opens the payment sheet, and
 * onActivityResult later posts the paid answer, with those stored values, to the server's
 * /api/payment/.
 */
package velretec.com.orna;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.Wallet;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: the game's page in a WebView, with AppInterface as its bridge.
 */
public class Index extends Activity implements LocationListener
{
    /**
     * Distinct codes tell the permission answer apart from the payment sheet's answer.
     */
    static final int LOCATION_REQUEST_CODE = 1;
    static final int PAYMENT_REQUEST_CODE  = 2;

    Location lastLocation;
    boolean  deviceIsEmulator;
    WebView  webView;
    // The page's user and item of the payment that is open
    String   paymentUser;
    String   paymentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceIsEmulator = Build.FINGERPRINT.startsWith("generic")
                           || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in the WebView, not in a browser
        webView.setWebViewClient(new WebViewClient());
        // Page scripts reach the bridge as window.Android.
        webView.addJavascriptInterface(new AppInterface(this), "Android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.server_uri));

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
        else
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only one permission is asked for, so only the first result counts; an empty array, as
        // after a cancelled prompt, starts nothing and lastLocation stays null.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
    }

    void startLocationUpdates()
    {
        // Asks for GPS fixes about once a second (1000 ms), with no minimum distance, delivered to
        // onLocationChanged of this activity.
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        lastLocation = location;
    }

    /**
     * Opens Google Pay for the item's price; a paid result comes back in onActivityResult.
     */
    public void openPayment(String userInfo, String itemInfo)
    {
        try
        {
            JSONObject card = new JSONObject().put("type", "CARD").put("tokenizationSpecification",
                new JSONObject().put("type", "DIRECT").put("parameters", new JSONObject()
                    .put("protocolVersion", "ECv2").put("publicKey", OrnaApplication.get().getPublicKey())));
            // totalPrice is read with getString, so a numeric price such as 4.99 becomes "4.99";
            // an itemInfo that is not JSON or has no "price" throws JSONException here, before the
            // fields below change.
            JSONObject request = new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
                .put("merchantInfo", new JSONObject().put("merchantName", Constants.MERCHANT_NAME))
                .put("transactionInfo", new JSONObject()
                    .put("totalPrice", new JSONObject(itemInfo).getString("price"))
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", Constants.CURRENCY_CODE_USD))
                .put("allowedPaymentMethods", new JSONArray().put(card));

            // Stored only after the request was built, so a failed item leaves an earlier open
            // payment's user and item in place; a second call before the answer replaces them.
            paymentUser = userInfo;
            paymentItem = itemInfo;
            AutoResolveHelper.resolveTask(
                Wallet.getPaymentsClient(this, new Wallet.WalletOptions.Builder()
                                                   .setEnvironment(Constants.WALLET_ENVIRONMENT).build())
                      .loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
                this, PAYMENT_REQUEST_CODE);
        }
        catch (JSONException e)
        {
            Log.e("openPayment", itemInfo + ": " + e);
        }
    }

    /**
     * A paid result is posted to the server with the page's user and item.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PaymentData paymentData = PaymentData.getFromIntent(data);
        // A cancelled sheet, another request code or a result without payment data posts nothing.
        if (requestCode != PAYMENT_REQUEST_CODE || resultCode != RESULT_OK || paymentData == null)
            return;

        // Sent as a form POST with the fields user, item and payment; the JSON answer is not read
        // here.
        Ion.with(this)
           .load(getString(R.string.server_uri) + "/api/payment/")
           .setBodyParameter("user", paymentUser)
           .setBodyParameter("item", paymentItem)
           .setBodyParameter("payment", paymentData.toJson())
           .asJsonObject();
    }
}
