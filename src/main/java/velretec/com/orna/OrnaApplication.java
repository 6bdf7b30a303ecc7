/*
 * Application subclass that sets up Firebase at startup and stores itself in a static field so
 * get() can return it; getPublicKey returns a fixed string.
 */
package velretec.com.orna;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class OrnaApplication extends Application
{
    public String getPublicKey()
    {
        String base64EncodedPublicKey =
            "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        return base64EncodedPublicKey;
    }

    public OrnaApplication()
    {
        // Set in the constructor, so get() returns this object as soon as the framework has
        // created it, even before onCreate.
        instance = this;
    }

    /**
     * Firebase is set up from the app's resources, so AppInterface.getIDToken can ask it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public static OrnaApplication get()
    {
        return instance;
    }

    private static OrnaApplication instance;
}
