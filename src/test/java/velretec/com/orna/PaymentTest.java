/*
 * Drives a purchase under Robolectric from the bridge's openPayment to the server. The opened
 * sheet intent's "request" extra is read back as the request JSON, receiveResult feeds an answer
 * to Index.onActivityResult, and awaitPost reads the form that reached the GameServer. The other
 * tests cover an item without a price and a cancelled sheet.
 */
package velretec.com.orna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wallet.PaymentData;

import gameserver.GameServer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
    Index      index;
    GameServer server;

    @Before
    public void setUp() throws Exception
    {
        index = Robolectric.setupActivity(Index.class);
        // Drop the location permission's prompt
        shadowOf(index).getNextStartedActivityForResult();
        server = MessagingServiceTest.startServer(index);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** The page's call through the bridge; gives the payment sheet opened, or null. */
    Intent openPayment(String itemInfo)
    {
        ((AppInterface) shadowOf(index.webView).getJavascriptInterface("Android")).openPayment("{\"id\":7}", itemInfo);
        // Null when nothing was started, which is how a failed request shows.
        ShadowActivity.IntentForResult started = shadowOf(index).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    public void paidItemReachesTheServer() throws Exception
    {
        // The price is a number, yet totalPrice is still expected as the string "4.99".
        Intent sheet = openPayment("{\"price\":4.99}");
        JSONObject request = new JSONObject(sheet.getStringExtra("request"));

        JSONObject transaction = request.getJSONObject("transactionInfo");
        assertEquals("4.99", transaction.getString("totalPrice"));
        assertEquals("USD", transaction.getString("currencyCode"));
        assertEquals(Constants.MERCHANT_NAME, request.getJSONObject("merchantInfo").getString("merchantName"));
        JSONObject tokenization = request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                                         .getJSONObject("tokenizationSpecification");
        assertEquals("DIRECT", tokenization.getString("type"));
        assertEquals(OrnaApplication.get().getPublicKey(), tokenization.getJSONObject("parameters").getString("publicKey"));

        // Answers the sheet under its own request code, with paid data in the extra that
        // PaymentData.getFromIntent reads.
        shadowOf(index).receiveResult(sheet, Activity.RESULT_OK,
                                      new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, "{\"paid\":true}"));
        Map<String, String> fields = MessagingServiceTest.awaitPost(server, "/api/payment/");
        // The user and item come from the openPayment call above; Index keeps them until the
        // answer arrives.
        assertEquals("{\"id\":7}", fields.get("user"));
        assertEquals("{\"price\":4.99}", fields.get("item"));
        assertEquals("{\"paid\":true}", fields.get("payment"));
    }

    @Test
    public void badItemOpensNothing()
    {
        // There is no "price" key, so building the request throws, nothing opens and null comes
        // back.
        assertNull(openPayment("{\"name\":\"sword\"}"));
    }

    @Test
    public void cancelledPaymentPostsNothing() throws Exception
    {
        // The price is a string here, so the sheet does open; RESULT_CANCELED then makes
        // onActivityResult return before posting, although payment data is present.
        shadowOf(index).receiveResult(openPayment("{\"price\":\"4.99\"}"), Activity.RESULT_CANCELED,
                                      new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, "{\"paid\":true}"));
        shadowOf(Looper.getMainLooper()).idle();

        // Waits a second for a POST that must not come.
        assertNull(server.received.get("/api/payment/").poll(1, TimeUnit.SECONDS));
    }
}
