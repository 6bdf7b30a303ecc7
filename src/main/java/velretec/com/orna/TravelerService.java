/*
 * Counts steps from the device's step-counter sensor inside a long-running service and uploads the
 * new steps to the server, signed with HMAC-SHA512. onCreate posts a foreground notification,
 * restores the saved watermark and registers the listener. Sensor events update stepCount and call
 * reportSteps, which sends stepCount minus watermark when a threshold allows. A successful reply
 * moves watermark forward and saves it, so unsent steps stay pending. The fields uploadInProgress,
 * lastUploadTime and lastFailureTime are shared by reportSteps and its network callback to
 * throttle requests.
 */
package velretec.com.orna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import app.Accounts;
import app.Strings;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TravelerService extends Service implements SensorEventListener
{ 
	private SensorManager sensorManager;
	private Sensor stepSensor;
	private Sensor detectorSensor;

	/**
	 * Raw counter value already reported to the server; -1 means none yet, which onSensorChanged
	 * treats as a first reading.
	 */
	private float watermark = -1;
	private float stepCount = -1;

	private static String prefsName = "watermarks";
	private static String watermarkKey = "step_watermark";
	private static String timestampKey = "timestamp";

	/**
	 * Set before a request and cleared in its callback or when setup throws, so only one upload
	 * runs at a time.
	 */
	private boolean uploadInProgress = false; 

	float baseSteps = 0;
	float lastSavedSteps = 0;
	float pendingSteps = -1;
	
	private long lastUploadTime = -1;
	private long lastFailureTime = -1;

	private static byte[] hmacKey = "HMAC_KEY_PLACEHOLDER".getBytes();

	public TravelerService()
	{

	}

	@Override
	public IBinder onBind(Intent i)
	{
		return null;
	}

	/**
	 * Timestamps are in seconds, so 86400 is one day. When no timestamp is stored (-1) the saved
	 * values are still read, and their defaults are also -1.
	 */
	private void loadWatermark()
	{
		long currentTimestamp = System.currentTimeMillis() / 1000;

		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);

		long timestamp = sharedPreferences.getLong(timestampKey, -1);

		// a watermark older than a day is ignored
		if (!(timestamp > 0 && currentTimestamp - timestamp > 86400))
		{
			watermark = sharedPreferences.getFloat(watermarkKey, -1);
			stepCount = sharedPreferences.getFloat(watermarkKey, -1);
		}
	}

	private void reportSteps()
	{
		final String userId = Accounts.getUserId(this);
		final long currentTime = System.currentTimeMillis() / 1000;

		if (userId == null)
			return;

		// Example: stepCount 5400 and watermark 4300 give 1100 pending steps, which exceeds the
		// 1000 threshold, so upload becomes true.
		float stepsToUpload = stepCount - watermark;

		boolean upload = stepsToUpload > (OrnaApplication.c() ? 20 : 1000);

		// every 30 minutes
		if (lastUploadTime != -1 && currentTime - lastUploadTime > 1800)
			upload = true;
		
		// wait 3 minutes to connect again
		if (lastFailureTime != -1 && currentTime - lastFailureTime < 180)
			return;

		// The 30-minute rule can only fire after a first success, because lastUploadTime starts at
		// -1. The failure backoff above returns even when a threshold is met.
		if (!upload || uploadInProgress)
			return;

		Mac hmacInstance;

		try
		{
			hmacInstance = Mac.getInstance("HmacSHA512");
			hmacInstance.init(new SecretKeySpec(hmacKey, "HmacSHA512"));
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			return;
		}

		// The flag is set only after the Mac is ready, so a failed init never leaves it stuck.
		uploadInProgress = true;

		try
		{
			// The message is the user id and the float count joined by a colon, e.g. "id:1100.0".
			// It is sent as "s", and its hex signature is sent as "c".
			String message = userId + ":" + String.valueOf(stepsToUpload);
			// Signum 1 reads the HMAC bytes as unsigned; BigInteger drops leading zero bytes, so
			// the loop below left-pads to at least 128 hex digits.
			String signature = new BigInteger(1 /* signum must be positive */, hmacInstance.doFinal(message.getBytes())).toString(16);

			while (signature.length() < 128)
				signature = "0" + signature;

			Ion.with(this).load(getString(Strings.serverUrl) + "/api/step/").setBodyParameter("s", message).setBodyParameter("c", signature).asJsonObject().setCallback(new FutureCallback<JsonObject>()
			{
				@Override
				public void onCompleted(Exception e, JsonObject result)
				{
					handleUploadResult(e, result);
				}

				public void handleUploadResult(Exception e, JsonObject result)
				{
					if (e != null)
						lastFailureTime = System.currentTimeMillis() / 1000;
					else if (result != null)
					{
						// Advances by the amount captured when the request started, not by
						// stepCount, so steps counted while the request was in flight stay
						// pending.
						if (result.get("success").getAsBoolean())
						{
							lastUploadTime = currentTime;
							watermark += stepsToUpload;
							saveWatermark();
						}
					}

					// Cleared on every completion, including non-success replies. Only an
					// exception sets lastFailureTime and starts the 3-minute wait.
					uploadInProgress = false;
				}
			});
		}
		catch (Exception e)
		{
			uploadInProgress = false;
			lastFailureTime = System.currentTimeMillis() / 1000;
		}
	}

	/**
	 * Only a non-negative watermark is stored. Its save time lets loadWatermark drop it after a
	 * day. commit writes synchronously.
	 */
	private void saveWatermark()
	{
		if (watermark >= 0)
		{
			SharedPreferences.Editor prefEditor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();

			prefEditor.putFloat(watermarkKey, watermark);
			prefEditor.putLong(timestampKey, System.currentTimeMillis() / 1000);

			prefEditor.commit();
		}
	}

	public void registerSensor()
	{
		// The sampling period is 200000 µs and the maximum report latency is 500000 µs, so the
		// sensor may batch events for up to half a second.
		sensorManager.registerListener(this, stepSensor, 200000, 500000);
	}

	@Override
	public void onCreate()
	{
		Log.d("orna.traveler", "service created");

		// From Android O the service runs in the foreground on its own channel. From Q it declares
		// the data-sync and health service types.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String CHANNEL_ID = "travelers_guild";

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Step Counter Persistent Notification", NotificationManager.IMPORTANCE_DEFAULT);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setContentTitle("")
					.setContentText("")
					.build();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
			else
				startForeground(1, notification);
		}

		// Restored before the listener is registered, so the first event is compared against the
		// stored value.
		loadWatermark();

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		if (sensorManager != null)
			stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

		registerSensor();

		Log.d("orna.traveler", "service started with watermark of " + String.valueOf(watermark));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service after it is killed, which reruns onCreate and
		// reloads the watermark.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent ev)
	{
		float val = ev.values[0];

		if (val == 0)
			return;

		if (ev.sensor == stepSensor)
		{
			stepCount = val;

			// counter reset (e.g. reboot) or first reading: start a new watermark
			if (watermark == -1 || val < watermark)
			{
				// Example: after a reboot the counter reads 120 while watermark is 8000. Both
				// fields become 120, and nothing is uploaded for this event.
				watermark = stepCount = val;

				saveWatermark();

				return;
			}

			reportSteps();
		}

		// Each detector event adds one step once a watermark exists, then tries an upload.
		if (ev.sensor == detectorSensor)
		{
			if (watermark >= 0)
				stepCount++;

			reportSteps();
		}
	}
}
