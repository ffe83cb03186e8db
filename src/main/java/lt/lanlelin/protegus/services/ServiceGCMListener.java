/*
 * Receives Firebase data messages and routes them by their "type" entry. "pgm" and "area" messages
 * update matching app shortcuts (API 25 and up) and home-screen widgets, and show no notification.
 * Any other type, including a missing one, becomes a visible notification built from the message,
 * icon, systemName, sound, customSound and path entries. Every message first advances a rotating
 * notification id kept in UserPreferences. That id numbers the notification and serves as the
 * request code of its tap PendingIntent. On Android O and later the three notification channels
 * are created on demand, and the sound settings pick the channel.
 */
package lt.lanlelin.protegus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.AreaWidget;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.ShortcutHelper;
import lt.lanlelin.protegus.SwitchWidget;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.support.NetworkUtils;

public class ServiceGCMListener extends FirebaseMessagingService {

    /**
     * Shared by all instances and filled lazily only on Android O and later. The local variable of
     * the same name in handleMessageData shadows it when the notification is posted.
     */
    private static NotificationManager notificationManager;

    /**
     * Lollipop and later get ic_logo_android as the small status-bar icon; older versions use the
     * launcher icon.
     */
    private int getNotificationIcon() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = R.mipmap.ic_logo_android;
        } else {
            result = R.mipmap.ic_launcher;
        }
        return result;
    }

    /**
     * Falls back from the AppContext singleton to the application context and finally to the
     * service itself, so the result is non-null in practice, though callers still check.
     */
    private Context getAppContext() {
        Context context = AppContext.getInstance();
        if (context == null) {
            context = getApplicationContext();
        }
        if (context == null) {
            context = this;
        }
        return context;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NetworkUtils.debugLog(false, "MyGcmListenerService", "Notification received");
        handleMessageData(message.getData());
    }

    /**
     * Maps icon codes "1" to "7" to the status and event drawables named below. Any other code
     * gives the launcher icon, as does every code below Lollipop; for example "3" yields
     * icon_status_armed.
     */
    private Bitmap decodeStatusIcon(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (key.contentEquals("3")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_armed);
            } else if (key.contentEquals("4")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_disarmed);
            } else if (key.contentEquals("1")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_online);
            } else if (key.contentEquals("2")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_offline);
            } else if (key.contentEquals("5")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_stay);
            } else if (key.contentEquals("6")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_sleep);
            } else if (key.contentEquals("7")) {
                return BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_alarm);
            } else {
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        } else {
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    private void handleMessageData(Map data) {
        // The id cycles through 0..50: 49 becomes 50, and 50 wraps to 0. A later notification that
        // lands on an id still shown replaces it. The id is stored before branching, so pgm and
        // area messages advance it too.
        int notificationID = UserPreferences.getInstance().getNotificationId();
        if (notificationID < 50) {
            ++notificationID;
        } else {
            notificationID = 0;
        }
        UserPreferences.getInstance().setNotificationId(notificationID);

        // With no "type" entry the empty string matches neither branch, and the message is shown
        // as a notification.
        String type = "";
        if (data.containsKey("type")) {
            type = data.get("type").toString();
        }

        if (type.contentEquals("pgm")) {
            // A message without an id is dropped. A non-numeric id makes Integer.valueOf throw,
            // and nothing in this method catches it.
            if (!data.containsKey("id")) return;
            int pgmID = Integer.valueOf(data.get("id").toString());
            // Only the exact string "1" counts as on or enabled, and an absent key counts as
            // false.
            boolean isOn = (data.containsKey("on")) && data.get("on").toString().contentEquals("1");
            boolean isEnabled = (data.containsKey("enabled")) && data.get("enabled").toString().contentEquals("1");
            String iconNumber = "";
            if (data.containsKey("icon_number")) {
                iconNumber = data.get("icon_number").toString();
            }
            // Defaulting to "0" keeps Integer.valueOf below from failing on an empty icon number.
            if (iconNumber == null || iconNumber.contentEquals("")) iconNumber = "0";
            Context context = getAppContext();
            if (context == null) return;
            // App shortcuts are only touched from API 25 (N_MR1), while widgets are updated on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(context);
                shortcutHelper.updateShortcutsForPgm(pgmID, isOn, isEnabled, iconNumber, "pgm_id", "");
            }
            SwitchWidget.updateWidgetsForPgm(context, pgmID, isOn, Integer.valueOf(iconNumber));
        } else if (type.contentEquals("area")) {
            if (!data.containsKey("id")) return;
            int areaID = Integer.valueOf(data.get("id").toString());
            String alarmedStr = data.containsKey("alarmed") ? data.get("alarmed").toString() : "";
            boolean alarmed = false;
            // Unlike the pgm branch, area flags accept either "1" or "true".
            if (alarmedStr.contentEquals("1") || alarmedStr.contentEquals("true")) {
                alarmed = true;
            }
            String status = data.containsKey("status") ? data.get("status").toString() : "";
            // An empty status becomes "0" so it can be parsed as an int for the widget update.
            if (status == null || status.contentEquals("")) status = "0";
            boolean isBoundToPgm = false;
            if (data.containsKey("is_bound_to_pgm")) {
                isBoundToPgm = (data.get("is_bound_to_pgm").toString().contentEquals("1")) || (
                    data.get("is_bound_to_pgm").toString().contentEquals("true")
                );
            }
            boolean isPgmEnabled = false;
            if (data.containsKey("pgm_enabled")) {
                isPgmEnabled = (data.get("pgm_enabled").toString().contentEquals("1")) || (
                    data.get("pgm_enabled").toString().contentEquals("true")
                );
            }

            Context context = getAppContext();
            if (context == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutHelper shortcutHelper = new ShortcutHelper(context);
                // Area updates reuse the pgm shortcut routine. The alarmed flag goes in the on
                // position, enabled is fixed to true, and the status string goes where the pgm
                // branch passes its icon number.
                shortcutHelper.updateShortcutsForPgm(areaID, alarmed, true, status, "area_id", "area");
            }
            AreaWidget.updateAreaWidgets(
                context,
                areaID,
                alarmed,
                Integer.valueOf(status),
                isBoundToPgm,
                isPgmEnabled
            );
        } else {
            String message = data.containsKey("message") ? data.get("message").toString() : "";
            String icon = data.containsKey("icon") ? data.get("icon").toString() : "";
            String systemName = data.containsKey("systemName") ? data.get("systemName").toString() : null;
            String sound = data.containsKey("sound") ? data.get("sound").toString() : null;
            String customSound = data.containsKey("customSound") ? data.get("customSound").toString() : null;

            Uri soundUri = null;
            // Sound plays only when the entry is exactly "true". The default notification ringtone
            // is used unless customSound names the bundled "customSound.wav", which swaps in
            // R.raw.alert.
            if (sound != null && sound.contentEquals("true")) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (customSound != null && customSound.equals("customSound.wav")) {
                    //Custom sound file is placed to res/raw directory
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                }
                NetworkUtils.debugLog(false, "MyGcmListenerService", "play sound");
            } else {
                NetworkUtils.debugLog(false, "MyGcmListenerService", "play sound - no");
                soundUri = null;
            }

            NotificationCompat.Builder builder = null;
            // From O on, a notification's sound comes from its channel. The obsolete "protegus_ch"
            // channel is deleted each time. Each of the three current channels is created only if
            // absent, because the settings of an existing channel cannot be changed afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager == null) {
                    notificationManager = getSystemService(NotificationManager.class);
                }
                if (notificationManager == null) return;
                notificationManager.deleteNotificationChannel("protegus_ch");
                if (notificationManager.getNotificationChannel("protegus_sound") == null) {
                    NotificationChannel chSound = new NotificationChannel("protegus_sound",
                        "Notifications (Phone default sound)",
                        NotificationManager.IMPORTANCE_DEFAULT);
                    chSound.setDescription("");
                    notificationManager.createNotificationChannel(chSound);
                }
                if (notificationManager.getNotificationChannel("protegus_muted") == null) {
                    NotificationChannel chMuted = new NotificationChannel("protegus_muted",
                        "Notifications (No sound)",
                        NotificationManager.IMPORTANCE_DEFAULT);
                    chMuted.setDescription("");
                    // Clearing the sound is what makes this channel silent; the other two keep a
                    // sound.
                    chMuted.setSound(null, null);
                    notificationManager.createNotificationChannel(chMuted);
                }
                if (notificationManager.getNotificationChannel("protegus_alert") == null) {
                    NotificationChannel chAlert = new NotificationChannel("protegus_alert",
                        "Notifications (Alert sound)",
                        NotificationManager.IMPORTANCE_DEFAULT);
                    chAlert.setDescription("");
                    Uri soundToControl = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                    chAlert.setSound(soundToControl, null);
                    notificationManager.createNotificationChannel(chAlert);
                }
                if (soundUri != null) {
                    // Only the bundled file's name picks the alert channel, as for the sound Uri
                    // above.
                    if (customSound != null && customSound.equals("customSound.wav")) {
                        builder = new NotificationCompat.Builder(this, "protegus_alert");
                    } else {
                        builder = new NotificationCompat.Builder(this, "protegus_sound");
                    }
                    builder.setSound(soundUri);
                } else {
                    builder = new NotificationCompat.Builder(this, "protegus_muted");
                }
            } else {
                // Before O there are no channels, so the chosen sound, if any, is set on the
                // builder directly.
                builder = new NotificationCompat.Builder(this);
                if (soundUri != null) {
                    builder.setSound(soundUri);
                }
            }

            builder.setContentText(message);
            builder.setSmallIcon(getNotificationIcon());
            builder.setAutoCancel(true);

            if (systemName != null) {
                builder.setContentTitle(systemName);
            } else {
                builder.setContentTitle(getResources().getString(R.string.app_name));
            }

            boolean hasIcon = false;
            // Any icon entry other than "0", even an empty one, gets a large icon; unknown codes
            // fall back to the launcher bitmap.
            if (icon != null && !icon.contentEquals("0")) {
                hasIcon = true;
                Bitmap bitmap = decodeStatusIcon(icon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N and later a bitmap wider than tall is scaled to the platform's
                    // large-icon size without keeping its aspect ratio.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        int notifiWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                        int notifiHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                        bitmap = Bitmap.createScaledBitmap(bitmap, notifiWidth, notifiHeight, false);
                    }
                }
                builder.setLargeIcon(bitmap);
            }

            setBigTextStyle(builder, message);

            if (data.containsKey("path")) {
                String path = data.get("path").toString();
                if (path != null && !path.isEmpty()) {
                    Context context = getAppContext();
                    if (context != null) {
                        Intent serviceIntent = new Intent(context, IServiceOpenNotification.class);
                        serviceIntent.putExtra("path", path);
                        // Using the rotating notification id as the request code keeps
                        // PendingIntents for different notifications distinct, so a newer path
                        // does not overwrite an older one's extras. FLAG_ONE_SHOT lets each one
                        // fire once.
                        PendingIntent servicePendingIntent = PendingIntent.getService(
                            context,
                            notificationID,
                            serviceIntent,
                            PendingIntent.FLAG_ONE_SHOT
                        );
                        builder.setContentIntent(servicePendingIntent);
                    }
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;
            Notification notification = builder.build();
            if (notification == null) return;
            if (hasIcon) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Hide the system right_icon view when a large icon is set.
                        int resId = getResources().getIdentifier(
                            "right_icon", "id", android.R.class.getPackage().getName()
                        );
                        if (resId != 0) {
                            if (notification.contentView != null) {
                                notification.contentView.setViewVisibility(resId, View.INVISIBLE);
                            }
                            if (notification.headsUpContentView != null) {
                                notification.headsUpContentView.setViewVisibility(resId, View.INVISIBLE);
                            }
                            if (notification.bigContentView != null) {
                                notification.bigContentView.setViewVisibility(resId, View.INVISIBLE);
                            }
                        }
                    }
                }
            }
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notificationID, notification);
        }
    }

    private void setBigTextStyle(NotificationCompat.Builder builder, String text) {
        // The big-text style lets a long message expand past the single collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        builder.setStyle(bigTextStyle);
    }

}
