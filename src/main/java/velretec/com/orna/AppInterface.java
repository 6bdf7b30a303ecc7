/*
 * Bridges script in a web page to the host Index: it returns the Firebase instance token,
 * serializes Index's last known location to a JSON string, and forwards payment requests to Index
 * on its UI thread. Methods marked @JavascriptInterface are the only ones the page can call.
 */
package velretec.com.orna;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInterface
{
    Index    context;

    AppInterface(Index c)
    {
        context = c;
    }

    @JavascriptInterface
    public String getIDToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    @JavascriptInterface
    public String getLocation()
    {
        // No location has been recorded yet, so the page receives null instead of a JSON string.
        if (context.lastLocation == null)
            return null;

        JSONObject jsonParam = new JSONObject();
        Log.d("latitude", String.valueOf(context.lastLocation.getLatitude()));
        Log.d("longitude", String.valueOf(context.lastLocation.getLongitude()));

        try
        {
            jsonParam.put("latitude", context.lastLocation.getLatitude());
            jsonParam.put("longitude", context.lastLocation.getLongitude());
            // Flags whether the fix came from a mock provider ("m") and whether Index judged the
            // device an emulator ("e"), giving for example
            // {"latitude":1.5,"longitude":2.5,"m":false,"e":false}.
            jsonParam.put("m", context.lastLocation.isFromMockProvider());
            jsonParam.put("e", context.deviceIsEmulator);
        }
        catch (JSONException e)
        {
            // JSONObject.put rejects NaN or infinite doubles with JSONException; the page then
            // gets null, as when there is no location.
            Log.e("getLocation", e.toString());
            return null;
        }

        return jsonParam.toString();
    }

    @JavascriptInterface
    public void openPayment(final String userInfo, final String itemInfo)
    {
        Log.d("AppInterface.user", userInfo);
        Log.d("AppInterface.item", itemInfo);

        // WebView calls interface methods on a background thread, so the call to Index is posted
        // to the UI thread rather than run here.
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                context.openPayment(userInfo, itemInfo);
            }
        });
    }
}
