/*
 * Records what the user did with the store notification that FirebaseMessagingService posts,
 * writing one outcome per broadcast into the notifications table of myDB, keyed by the
 * playstoreurl extra. The service later reads the clicked and never columns of that row to decide
 * whether to notify again for the same url.
 */
package com.telvonor.story.saver.status.downloader.Utils.FireBaseMessaging;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public class FireBaseMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent newIntent)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The database is opened on every broadcast and closed at the end, even when the intent
        // has no extras.
        SQLiteDatabase sqLiteDatabase= context.openOrCreateDatabase("myDB", Context.MODE_PRIVATE,null);

        Bundle messageBody = newIntent.getExtras();
        if(messageBody!= null && !messageBody.isEmpty())
        {
            String action=newIntent.getAction();
            String playStoreUrl=messageBody.getString("playstoreurl");

            if(action!=null)
            {
                switch (action)
                {
                    case "getIt":
                    {
                        // Clicked is set to 1, so the service's SELECT (clicked OR never) returns
                        // 1 and this url is not shown again; INSERT OR REPLACE overwrites only on
                        // a unique-constraint conflict.
                        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)",new Object[]{playStoreUrl,1,0});

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(playStoreUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        // 9010 matches the service's NOTIFICATION_ID, so this dismisses the posted
                        // notification.
                        if (manager != null)
                            manager.cancel(9010);

                        break;
                    }
                    case "never":
                    {
                        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)",new Object[]{playStoreUrl,1,0});

                        if(manager!=null)
                            manager.cancel(9010);

                        break;
                    }
                    case "swiped":
                    {
                        // Clicked stays 0, so a later message for the same url is still notified.
                        sqLiteDatabase.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)",new Object[]{playStoreUrl,0,0});

                        break;
                    }
                }
            }
        }

        if(sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
    }
}
