/*
 * Tests MessagingService under Robolectric against a local GameServer. A new token must be posted
 * to /api/token/. A data message must become a notification with the player as its title, the body
 * as its text, channel orna_1 and a tap intent for Index, with a large icon only when its sprite
 * can be fetched. PaymentTest also uses startServer and awaitPost.
 */
package velretec.com.orna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import gameserver.GameServer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
    GameServer       server;
    MessagingService service;
    String           serverUri;

    /** The stand-in game server on the port of server_uri, serving the app's drawables. */
    static GameServer startServer(Context context) throws Exception
    {
        // Listens on server_uri's port so the app's requests reach it; a path such as /ic_orna.png
        // is served from src/main/res/drawable/ic_orna.png, relative to the working directory.
        return new GameServer(Uri.parse(context.getString(R.string.server_uri)).getPort(),
                              new File("src/main/res/drawable"));
    }

    @Before
    public void setUp() throws Exception
    {
        service = Robolectric.buildService(MessagingService.class).create().get();
        serverUri = service.getString(R.string.server_uri);
        server = startServer(service);
    }

    @After
    public void tearDown()
    {
        // Each test starts a server on the same port, so the port has to be freed here.
        server.stop();
    }

    /** Idles the main looper, where Ion answers, until the stand-in server has a POST on path. */
    static Map<String, String> awaitPost(GameServer server, String path) throws InterruptedException
    {
        // Runs up to 100 rounds of a 100 ms poll, about ten seconds, before giving up with null.
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // Only /api/token/ and /api/payment/ have queues; any other path makes get return
            // null, and this line then throws.
            Map<String, String> fields = server.received.get(path).poll(100, TimeUnit.MILLISECONDS);
            if (fields != null)
                return fields;
        }
        return null;
    }

    @Test
    public void newTokenReachesTheServer() throws Exception
    {
        service.onNewToken("token-1");
        assertEquals("token-1", awaitPost(server, "/api/token/").get("token"));
    }

    Notification receive(String sprite)
    {
        service.onMessageReceived(new RemoteMessage.Builder("orna").addData("sprite", sprite)
                                      .addData("body", "Your turn").addData("player", "Ann").build());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Each test has a fresh service, so the message's notification is the first one.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsANotificationWithTheSprite() throws Exception
    {
        Notification notification = receive(serverUri + "/ic_orna.png");

        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("orna_1", notification.getChannelId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Index.class.getName(),
                     shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void spriteThatCannotBeFetchedGivesNoLargeIcon()
    {
        // The server answers 404, so the icon is left out but the notification still appears.
        assertNull(receive(serverUri + "/missing.png").getLargeIcon());
    }

    @Test
    public void messageWithoutSpriteGivesNoLargeIcon()
    {
        assertNull(receive(null).getLargeIcon());
    }
}
