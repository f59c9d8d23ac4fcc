/*
 * Builds and posts system notifications for incoming push messages, and keeps the push
 * registration and bind state in Settings. showNotification checks the static filter state (set by
 * setCategoryFilter, setChatFilter, clearFilter and resetState) and builds an Intent to
 * MainActivity. It then works out the sound and vibration defaults, calls buildNotification and
 * posts the result under a tag per chat or per category, retrying once with the default sound if
 * posting throws. A running message count in Settings is shown on the notification and cleared by
 * resetMessageCount. onRegistered, unregister, scheduleBind and bindIfRegistered update the stored
 * token, build and status, and send or schedule the bind broadcast.
 */
package net.drarefen.transaction.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import net.drarefen.finteza.Finteza;
import net.drarefen.finteza.FintezaStorage;
import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.ExceptionHandler;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.ui.Publisher;

public class NotificationHelper
{
    /**
     * Filter states read by isPassedFilter: NONE blocks every message, EMPTY lets every message
     * through, and BY_CATEGORY and BY_CHAT hide only messages matching the stored category or
     * chatId.
     */
    private static final int STATE_NONE         = 0;
    private static final int STATE_EMPTY        = 1;
    private static final int STATE_BY_CATEGORY  = 2;
    private static final int STATE_BY_CHAT      = 3;
    /**
     * Shared filter state starts as EMPTY, so every non-null message passes until a filter setter
     * or resetState is called; category and chatId are only read in their matching state.
     */
    private static int state           = STATE_EMPTY;
    private static int category        = 0;
    private static long chatId         = 0;

    private static Notification buildNotification(PushMessage message, Context context, Intent intent,
       int defaults, Uri sound, int count, boolean addBtnActions)
    {
        if(context == null || intent == null)
            return null;
        // Chat messages (category 0) get a request code from their id folded into int range, e.g.
        // id 2147483650 gives 3, so each one gets its own PendingIntent; other messages use the
        // negated category, e.g. category 3 gives -3, so all messages of one category share and
        // update one PendingIntent.
        int requestCode = message.category == 0
           ? (int) (message.id % Integer.MAX_VALUE)
           : -message.category;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
           PendingIntent.FLAG_UPDATE_CURRENT);

        String title = message.by;
        String ticker;
        String text = message.payload;
        // Payloads longer than 110 characters give a ticker of the first 110 plus an ellipsis;
        // null or shorter text is used unchanged.
        if(text != null && text.length() > 110)
            ticker = text.substring(0, 110) + "\u2026";
        else
            ticker = text;

        final Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(title)
           .setContentText(text)
           .setTicker(ticker)
           .setSmallIcon(R.drawable.ic_status_notify)
           .setLargeIcon(getLargeIcon(message, context.getResources()))
           .setAutoCancel(true)
           .setDefaults(defaults)
           .setContentIntent(pendingIntent)
        ;
        // From Android O the channel id must match the channel that showNotification creates, and
        // both come from getChannelId.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(getChannelId(message.category));
        // The inline reply action is added only on M and later when the caller asks for it; the
        // reply is a broadcast to PushEventReceiver carrying chat_id, with the typed text under
        // the RemoteInput key "CHAT_REPLY".
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && addBtnActions)
        {
            Intent replyIntent = new Intent(context, PushEventReceiver.class);
            replyIntent.setAction("net.drarefen.transaction.intent.CHAT_REPLY");
            replyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            replyIntent.putExtra("chat_id", message.chatId);
            Resources resources = context.getResources();

            String replyLabel = resources.getString(R.string.write_message);
            String actionLabel = resources.getString(R.string.mail_reply);

            // Negating the request code gives the reply broadcast a code of opposite sign to the
            // content intent, e.g. 3 and -3.
            PendingIntent pendingReply = PendingIntent.getBroadcast(context, -requestCode, replyIntent,
               PendingIntent.FLAG_UPDATE_CURRENT);


            RemoteInput remoteInput = new RemoteInput.Builder("CHAT_REPLY")
               .setLabel(replyLabel)
               .build();
            builder.addAction(new Notification.Action.Builder(R.drawable.ic_chat_send_old, actionLabel,
               pendingReply).addRemoteInput(remoteInput)
               .build());
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        if(sound != null)
        {
            builder.setSound(sound);
        }
        // The count is shown only from 2 upward: on API 26 to 28 as subtext, otherwise as the
        // notification number.
        if(count > 1)
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                builder.setSubText(String.valueOf(count));
            else
                builder.setNumber(count);
        }
        return builder.build();
    }

    /**
     * Return true if push passes the filter and should be shown
     */
    private static boolean isPassedFilter(PushMessage message)
    {
        if(message == null)
            return false;
        switch(state)
        {
        case STATE_NONE:
            return false;
        case STATE_EMPTY:
            return true;
        case STATE_BY_CATEGORY:
            // With a category filter, only messages of that exact category are hidden.
            return category != message.category;
        case STATE_BY_CHAT:
            // A chat filter set to id 0 hides nothing; any other id hides only messages from that
            // chat.
            return (chatId != message.chatId) || (chatId == 0);
        default:
            return true;
        }
    }

    private static int getIconResource(PushMessage message)
    {
        if("MQL5.com".equals(
           message.by
        ))
            return R.drawable.ic_notify_mql5;
        return R.drawable.ic_notify_blue;
    }

    private static Bitmap getLargeIcon(PushMessage message, Resources resources)
    {
        // Chat messages on Lollipop and later use the dialog avatar cropped to a circle; if there
        // is no avatar, or for any other message, the icon resource chosen from the sender is
        // decoded instead.
        if(message.category == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            ChatDialog dialog = ChatManager.getDefault().getDialogById(message.chatId);
            Bitmap avatar = ChatManager.getDefault().getDialogAvatar(dialog, false);
            if(avatar != null)
                return toCircleBitmap(avatar);
        }
        return BitmapFactory.decodeResource(resources, getIconResource(message));
    }

    private static Uri getSoundUri()
    {
        // An unset key falls back to the system default notification URI; an empty or null stored
        // value gives null, so no custom sound is applied.
        String soundUri = Settings.getString("GCM.Sound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        if(soundUri == null || soundUri.isEmpty())
            return null;
        return Uri.parse(soundUri);
    }

    private static int getMessageCount()
    {
        return Settings.getInt("GCM.Messages", 0);
    }

    private static boolean isUidMissing()
    {
        return Settings.getString("GCM.Uid", null) == null;
    }

    /**
     * The registration counts only if a token is stored and was stored under the current version
     * code, so after an app update the token is treated as stale.
     */
    private static boolean isRegistrationValid()
    {
        String registration = Settings.getString("GCM.ID", null);
        if(TextUtils.isEmpty(registration))
            return false;

        int build = Settings.getInt("GCM.Build", 0);
        return build == ExceptionHandler.getVersionCode();
    }

    public static void setCategoryFilter(int category)
    {
        NotificationHelper.state = STATE_BY_CATEGORY;
        NotificationHelper.category = category;
    }

    public static void setChatFilter(long chatId) {
        NotificationHelper.state = STATE_BY_CHAT;
        NotificationHelper.chatId = chatId;
    }

    public static void clearFilter()
    {
        NotificationHelper.state = STATE_EMPTY;
    }

    /**
     * STATE_NONE blocks all notifications until clearFilter or one of the filter setters is
     * called.
     */
    public static void resetState()
    {
        NotificationHelper.state = STATE_NONE;
    }

    public static void resetMessageCount()
    {
        Settings.putInt("GCM.Messages", 0);
    }

    /**
     * Draws the source through a clamped BitmapShader into a transparent ARGB_8888 bitmap of the
     * same size; the circle radius is half the shorter side, e.g. 100x80 gives centre (50,40) and
     * radius 40, so the left and right edges are cut off.
     */
    private static Bitmap toCircleBitmap(Bitmap bitmap)
    {
        BitmapShader shader;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int centerX = output.getWidth() / 2;
        int centerY = output.getHeight() / 2;
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setShader(shader);
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), paint);
        return output;
    }

    private static void incrementMessageCount()
    {
        Settings.putInt("GCM.Messages", getMessageCount() + 1);
    }

    private static void sendBindBroadcast(Context context)
    {
        Intent bindIntent = new Intent("net.drarefen.transaction.intent.BIND");
        bindIntent.setPackage("net.drarefen.transaction");
        context.sendBroadcast(bindIntent);
        // Status 4 is written after the broadcast is sent; unregister writes the same value.
        Settings.putInt("GCM.Status", 4);
    }

    public static void bindIfRegistered(Context context)
    {
        FintezaStorage storage = new FintezaStorage(context, Finteza.CompatMode.NO_COMPAT);
        String uid = storage.getUniqId();
        // Binds only when the storage has a unique id, the stored registration is valid for this
        // build, and no "GCM.Uid" is stored yet.
        if(TextUtils.isEmpty(uid) || !isRegistrationValid() || !isUidMissing())
            return;
        sendBindBroadcast(context);
    }

    public static void scheduleBind(Context context)
    {
        String token = Settings.getString("GCM.ID", null);
        int build = Settings.getInt("GCM.Build", 0);

        // Without a token from the current build, the work goes to bindIfRegistered and nothing is
        // scheduled.
        if(TextUtils.isEmpty(token) || build != ExceptionHandler.getVersionCode())
        {
            NotificationHelper.bindIfRegistered(context);
            return;
        }

        // A non-empty id means binding already happened, so no alarm is set.
        String pushId = AccountsBase.getMetaQuotesId();
        if(!TextUtils.isEmpty(pushId))
            return;

        // Exponential backoff: the first alarm fires 2000 ms from now, and each call doubles the
        // stored delay (2000, 4000, 8000 ms and so on). ELAPSED_REALTIME alarms do not wake the
        // device.
        long timeout = Settings.getLong("GCM.BindBackoff", 2000);

        Intent bindIntent = new Intent("net.drarefen.transaction.intent.BIND");
        bindIntent.setPackage("net.drarefen.transaction");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+timeout,
           PendingIntent.getBroadcast(context, 0, bindIntent, 0));

        Settings.putLong("GCM.BindBackoff", timeout * 2);
    }

    public static void onRegistered(Context context, String token)
    {
        // The id is cleared so a fresh bind is needed; a token that differs from the stored one
        // also logs the chat session out before the new token is saved.
        AccountsBase.setMetaQuotesId(null);

        String lastToken = Settings.getString("GCM.ID", "");
        if(!TextUtils.equals(lastToken, token))
        {
            ChatManager.getDefault().logout2();
        }
        Settings.putString("GCM.ID", token);
        Settings.putInt("GCM.Build", ExceptionHandler.getVersionCode());
        // The backoff goes back to 2000 ms and the status to 0, event 1009 is published, and then
        // the bind broadcast is sent.
        Settings.putLong("GCM.Backoff", 2000);
        Settings.putInt("GCM.Status", 0);
        Publisher.publish(1009);
        sendBindBroadcast(context);
    }

    public static void unregister()
    {
        // Clearing the token and build makes isRegistrationValid and scheduleBind treat the app as
        // unregistered.
        Settings.putString("GCM.ID", null);
        Settings.putInt("GCM.Build", 0);
        Settings.putInt("GCM.Status", 4);
        AccountsBase.setMetaQuotesId(null);
        ChatManager.getDefault().logout2();
        Publisher.publish(1009);
    }

    public static void showNotification(Context context, PushMessage message, boolean addBtnActions)
    {
        if(context == null || message == null)
            return;
        if(!isPassedFilter(message))
            return;

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("MainActivityPushCategory", message.category);
        // "MainActivityPushBy" holds the long chat id for chat messages and the sender string for
        // the rest.
        if(message.chatId != 0)
            intent.putExtra("MainActivityPushBy", message.chatId);
        else
            intent.putExtra("MainActivityPushBy", message.by);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;
        final Uri sound = getSoundUri();
        int count = getMessageCount();
        Uri currentSound = sound;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 2 - always vibrate, 1 - vibrate only when the ringer is in vibrate mode
        int vibration = Settings.getInt("GCM.Vibration", 2);
        // Any vibration value other than 1 or 2 turns vibration off; value 1 also depends on the
        // current ringer mode.
        final boolean useVibro = vibration == 2 ||
                              (vibration == 1 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        int defaults = Notification.DEFAULT_LIGHTS;

        if(useVibro)
            defaults |= Notification.DEFAULT_VIBRATE;

        // The system default URI is applied through the DEFAULT_SOUND flag instead of an explicit
        // sound, so currentSound is cleared.
        if(currentSound != null && currentSound
           .equals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI))
        {
            defaults |= Notification.DEFAULT_SOUND;
            currentSound = null;
        }

        Notification notification;
        String tag;

        // second attempt falls back to the default sound if the custom one fails
        for(int i = 0; i < 2; i++)
        {
            notification = buildNotification(message, context, intent, defaults,
               currentSound, count + 1, addBtnActions);
            if(notification == null)
                break;
            // Chat notifications are tagged by chat id and others by category tag; with the fixed
            // id 0, a new notification replaces the earlier one with the same tag.
            if(message.category == 0)
                tag = String.valueOf(message.chatId);
            else
                tag = getCategoryTag(message.category);
            try
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    String name = getChannelId(message.category);
                    NotificationChannel channel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                    notificationManager.notify(tag, 0, notification);
                }
                else
                {
                    notificationManager.notify(tag, 0, notification);

                }
                incrementMessageCount();
                break;
            }
            catch(RuntimeException e)
            {
                // If building or posting throws, the custom sound setting is erased and the loop
                // retries once with the default sound; a second failure ends the loop without
                // counting the message.
                Settings.putString("GCM.Sound", null);
                currentSound = null;
                defaults |= Notification.DEFAULT_SOUND;
            }
        }
    }

    /**
     * Categories 1 to 5 map to fixed tags and any other value to an empty string; category 0 never
     * reaches here from showNotification.
     */
    public static String getCategoryTag(int category)
    {
        String tag;
        switch (category)
        {
            case 1:
            {
                tag = "internal:Broker";
                break;
            }
            case 2:
            {
                tag = "internal:Terminal";
                break;
            }
            case 3:
            {
                tag = "internal:Mql5com";
                break;
            }
            case 4:
            {
                tag = "internal:Other";
                break;
            }
            case 5:
            {
                tag = "internal:hosting";
                break;
            }
            default:
            {
                tag = "";
            }
        }
        return tag;
    }

    /**
     * Category 0 maps to the chat channel and 1 to 3 to their own channels; 4, 5 and any other
     * value share "Other".
     */
    private static String getChannelId(int category)
    {
        String channel;
        switch (category)
        {
            case 1:
            {
                channel = "Broker";
                break;
            }
            case 0:
            {
                channel = "Chat";
                break;
            }
            case 3:
            {
                channel = "MQL5.com";
                break;
            }
            case 2:
            {
                channel = "MetaTrader Terminal";
                break;
            }
            default:
            {
                channel = "Other";
                break;
            }
        }
        return channel;
    }
}
