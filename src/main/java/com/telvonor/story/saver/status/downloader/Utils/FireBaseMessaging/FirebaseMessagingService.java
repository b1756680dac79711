/*
 * Turns incoming Firebase data messages into a notification that promotes a store url, unless the
 * local notifications table shows the user already acted on it. onCreate opens myDB and prepares
 * the lookup query. onMessageReceived keeps the database open around sendNotification, which
 * checks the url, builds Get It, Never and dismiss intents aimed at FireBaseMessageReceiver, and
 * posts the notification under id 9010. The receiver writes the rows this class reads, so both
 * must agree on the table, the column names and the playstoreurl key.
 */
package com.telvonor.story.saver.status.downloader.Utils.FireBaseMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvonor.story.saver.status.downloader.R;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    String TAG = FirebaseMessagingService.class.getSimpleName();
    /**
     * FireBaseMessageReceiver cancels this same id, and each new post replaces the earlier
     * notification instead of adding another.
     */
    private int NOTIFICATION_ID=9010;
    /**
     * Opened in onCreate and reopened in onMessageReceived when closed; sendNotification expects
     * it to be open.
     */
    SQLiteDatabase sqLiteDatabase;
    String sqLiteSelectStatement;
    NotificationManager notificationManager;

    @Override
    public void onCreate()
    {
        sqLiteDatabase= openOrCreateDatabase("myDB", MODE_PRIVATE,null);
        // (clicked OR never) is 1 when either column is non-zero and 0 when both are 0, so one
        // integer decides suppression.
        sqLiteSelectStatement = "SELECT (clicked OR never) FROM notifications where url=?";

        // Fetches the current registration token only to log it; a failure is logged and otherwise
        // ignored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.e(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        if(task.getResult() != null)
                        {
                            final String newToken = task.getResult().getToken();
                            Log.i(TAG, "TOKEN : " + newToken);
                        }
                    }
                });
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Stored in the field because sendNotification and the asynchronous image callback both
        // post through it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The database is closed after each message, so a later one reopens it.
        if(!sqLiteDatabase.isOpen())
            sqLiteDatabase= openOrCreateDatabase("myDB", MODE_PRIVATE,null);

        sendNotification(remoteMessage.getData());

        if(sqLiteDatabase.isOpen())
            sqLiteDatabase.close();

        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        Log.i(TAG,"TOKEN  "+token);
        super.onNewToken(token);
    }

    private void sendNotification(Map<String, String> messageBody)
    {
        // The image loader singleton must be configured before loadImage is used, so it is
        // initialised here on each call.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Log.i(getClass().getSimpleName(),messageBody.toString());
        String imageUrl = "";
        String playStoreUrl = "";
        String messageTitle = null;
        String description = null;

        // With an empty map every field keeps its default, and playStoreUrl stays the empty string
        // rather than null, so the lookup still runs.
        if (messageBody!=null && !messageBody.isEmpty())
        {
            imageUrl = messageBody.get("imageurl");
            playStoreUrl = messageBody.get("playstoreurl");
            messageTitle=messageBody.get("title");
            description=messageBody.get("description");
        }
        // Without a store url there is nothing to open or record.
        if (playStoreUrl == null)
            return;

        // No row makes moveToFirst false, so the user is notified. A row with clicked=0 and
        // never=0 yields 0 and also notifies. A row with clicked=1 yields 1, which suppresses the
        // notification.
        Cursor cursor = sqLiteDatabase.rawQuery(sqLiteSelectStatement,new String[]{playStoreUrl});
        boolean notifyUser =true;
        if (cursor.moveToFirst() && cursor.getCount() != 0 && cursor.getInt(0)==1) {
            notifyUser = false;
        }

        if(notifyUser)
        {
            Intent getItIntent = new Intent(this,FireBaseMessageReceiver.class);
            getItIntent.putExtra("playstoreurl",playStoreUrl);
            getItIntent.setAction("getIt");
            // All three PendingIntents share request code 0 but differ in action, so none replaces
            // another. FLAG_ONE_SHOT lets each button fire at most once, and FLAG_UPDATE_CURRENT
            // puts the current URL into an earlier unfired intent of the same action.
            PendingIntent getItPendingIntent = PendingIntent.getBroadcast(this,0,getItIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action getItAction = new NotificationCompat.Action.Builder(R.drawable.ic_get_app_black_24dp, "Get It",getItPendingIntent).build();

            Intent neverIntent = new Intent(this,FireBaseMessageReceiver.class);
            neverIntent.putExtra("playstoreurl",playStoreUrl);
            neverIntent.setAction("never");
            PendingIntent neverPendingIntent = PendingIntent.getBroadcast(this,0,neverIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action neverAction = new NotificationCompat.Action.Builder(R.drawable.ic_cancel_black_24dp, "Never",neverPendingIntent).build();

            Intent swipedIntent = new Intent(this,FireBaseMessageReceiver.class);
            swipedIntent.putExtra("playstoreurl",playStoreUrl);
            swipedIntent.setAction("swiped");
            // FLAG_CANCEL_CURRENT drops any earlier pending dismiss intent before creating this
            // one, so a swipe delivers the newest url.
            PendingIntent swipedPendingIntent = PendingIntent.getBroadcast(this,0,swipedIntent,PendingIntent.FLAG_CANCEL_CURRENT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Tapping the body fires the same pending intent as Get It. setOnlyAlertOnce keeps the
            // sound from replaying when id 9010 is updated while still showing.
            final NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.logo)
                            .setOnlyAlertOnce(true)
                            .setSound(defaultSoundUri)
                            .addAction(getItAction)
                            .addAction(neverAction)
                            .setContentIntent(getItPendingIntent)
                            .setDeleteIntent(swipedPendingIntent);

            if(messageTitle!=null)
                notificationBuilder.setContentTitle(messageTitle);

            if(description!=null)
                notificationBuilder.setContentText(description);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Channel For Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // imageUrl is null when the key is missing from a non-empty map; the notification is
            // then posted at once with no picture.
            if(imageUrl!=null) {
                // loadImage reports back through these callbacks and may do so after this method
                // and the database close have returned. Only onLoadingComplete posts; the failed
                // and cancelled callbacks post nothing.
                ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.i(getClass().getSimpleName(), "loading completed");
                        notificationBuilder.setLargeIcon(loadedImage);
                        // bigLargeIcon(null) hides the large icon while the notification is
                        // expanded, so the picture is not shown twice.
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(loadedImage)
                                .bigLargeIcon(null));

                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            else
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Closed whether or not a notification was built.
        cursor.close();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
