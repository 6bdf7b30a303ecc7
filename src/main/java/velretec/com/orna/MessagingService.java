/*
 * Handles Firebase Cloud Messaging events. A new registration token is posted to the server's
 * /api/token/ endpoint through Ion. A data message's "sprite", "body" and "player" fields are
 * turned into a notification: the sprite is downloaded with a blocking HTTP request and used as
 * the large icon, and tapping the notification opens Index.
 */
package velretec.com.orna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MessagingService extends FirebaseMessagingService
{
    /**
     * Shared by the builder and by the channel created on Android O and later; the two ids must
     * stay equal for the notification to post on those versions.
     */
    String channelId = "orna_1";

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Log.d("refreshed.token", token);

        if (token != null)
        {
            // Sends the token as a form body parameter to the endpoint built from the server_uri
            // string resource; the call runs asynchronously.
            Ion.with(this)
               .load(getString(R.string.server_uri) + "/api/token/")
               .setBodyParameter("token", token)
               .asJsonObject()
               .setCallback(new FutureCallback<JsonObject>()
               {
                   // Both the error and the server's reply are ignored.
                   @Override
                   public void onCompleted(Exception e, JsonObject result)
                   {

                   }
               });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("messageservice.recv", remoteMessage.getData().toString());

        // Each field missing from the payload comes back as null and is passed on as-is to the
        // builder.
        String spriteUrl = remoteMessage.getData().get("sprite");
        String body      = remoteMessage.getData().get("body");
        String playerName = remoteMessage.getData().get("player");

        if (spriteUrl != null && spriteUrl.startsWith("//"))
            spriteUrl = "https:" + spriteUrl;

        // Blocks until the download ends; any IOException, including a malformed or missing URL,
        // yields a null bitmap and so no large icon.
        Bitmap image = getBitmapFromURL(spriteUrl);

        // Open the main app when the notification is tapped
        Intent intent = new Intent(this, Index.class);
        // Request code 0 and no flags, so every notification opens Index with the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Construct the notification
        Log.d("sprite url", String.valueOf(spriteUrl));

        // BigTextStyle lets a long body expand instead of being cut to one line; auto-cancel
        // removes the notification once tapped.
        NotificationCompat.Builder notificationBuilder =
                     new NotificationCompat.Builder(this)
                             .setSmallIcon(R.drawable.ic_orna)
                             .setContentTitle(playerName)
                             .setContentText(body)
                             .setLargeIcon(image)
                             .setAutoCancel(true)
                             .setChannelId(channelId)
                             .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If OreoOrHigher, create a channel for the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every message; creating a channel whose id already exists does not make a
            // second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                            "Orna", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Orna notifications");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Randomize the ID so each notification is shown instead of replacing the previous one
        int notificationId = new Random().nextInt();

        // Random().nextInt() may return any int, including negative values; two equal draws would
        // replace the earlier notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Opens an HttpURLConnection, decodes the response body with BitmapFactory and returns the
     * bitmap, which is null if the bytes are not a decodable image. Returns null on any
     * IOException.
     */
    public Bitmap getBitmapFromURL(String src)
    {
        try
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
