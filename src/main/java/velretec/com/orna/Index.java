package velretec.com.orna;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The launcher activity: the game's page in a WebView, with AppInterface as its bridge.
 */
public class Index extends Activity implements LocationListener
{
    static final int LOCATION_REQUEST_CODE = 1;

    Location lastLocation;
    boolean  deviceIsEmulator;
    WebView  webView;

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
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
    }

    void startLocationUpdates()
    {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        lastLocation = location;
    }

    public void openPayment(String userInfo, String itemInfo)
    {
    }
}
