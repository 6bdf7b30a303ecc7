package velretec.com.orna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import gameserver.GameServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    GameServer       server;
    MessagingService service;
    String           serverUri;

    @Before
    public void setUp() throws Exception
    {
        service = Robolectric.buildService(MessagingService.class).create().get();
        serverUri = service.getString(R.string.server_uri);
        server = new GameServer(Uri.parse(serverUri).getPort(), folder.getRoot());
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Idles the main looper, where Ion answers, until the stand-in server has a POST on path. */
    static Map<String, String> awaitPost(GameServer server, String path) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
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
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsANotificationWithTheSprite() throws Exception
    {
        Files.copy(Paths.get("src/main/res/drawable/ic_orna.png"), folder.getRoot().toPath().resolve("s.png"));
        Notification notification = receive(serverUri + "/s.png");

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
        Notification notification = receive(serverUri + "/missing.png");

        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.getLargeIcon());
    }
}
