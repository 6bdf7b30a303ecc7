/*
 * Runs Index under Robolectric and checks three things: the page is loaded with JavaScript, a
 * client and the bridge; a GPS fix reaches the bridge's getLocation once the permission is
 * granted; and getIDToken returns without throwing.
 */
package velretec.com.orna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IndexTest
{
    @Test
    public void startsTheWebViewOnTheServerWithTheBridge()
    {
        Index index = Robolectric.setupActivity(Index.class);
        ShadowWebView webView = shadowOf(index.webView);

        assertEquals("http://localhost:8765", webView.getLastLoadedUrl());
        assertTrue(index.webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("Android") instanceof AppInterface);
        assertTrue(webView.getWebViewClient() != null);
    }

    @Test
    public void getLocationGivesTheLastGpsFix() throws Exception
    {
        Index index = Robolectric.setupActivity(Index.class);
        Application app = index.getApplication();
        AppInterface bridge = (AppInterface) shadowOf(index.webView).getJavascriptInterface("Android");
        // The fresh test app lacks the permission, so onCreate asks for it instead of starting
        // updates.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                     shadowOf(index).getLastRequestedPermission().requestedPermissions[0]);
        // No fix has arrived yet, so getLocation gives null.
        assertNull(bridge.getLocation());

        // Granted at the prompt: updates start
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The prompt is answered by calling the callback directly; 0 is PERMISSION_GRANTED.
        index.onRequestPermissionsResult(Index.LOCATION_REQUEST_CODE,
                                         new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fix is delivered through the main looper, so the looper must be idled before the
        // bridge is read.
        shadowOf(Looper.getMainLooper()).idle();

        // getLocation gives a JSON string that carries the fix's latitude and longitude.
        JSONObject json = new JSONObject(bridge.getLocation());
        assertEquals(51.5, json.getDouble("latitude"), 0);
        assertEquals(-0.12, json.getDouble("longitude"), 0);
        assertEquals(false, json.getBoolean("m"));
        assertEquals(false, json.getBoolean("e"));
    }

    @Test
    public void getIDTokenDoesNotThrow()
    {
        Index index = Robolectric.setupActivity(Index.class);
        // Passes as long as no exception escapes; the token itself is not checked.
        new AppInterface(index).getIDToken();
    }
}
