/*
 * Builds, shows or cancels system notifications under three fixed ids: service, signal and new
 * message. The full constructor sets the icon, title, text and auto-cancel values that
 * doNotification uses. With the context-only constructor these stay 0 and null, which cancel does
 * not use.
 */
package sme.oelmann.oelmannservice.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;

public class NotificationHelper {

    public static final int ID_SERVICE = 0;
    public static final int ID_SIGNAL = 1;
    public static final int ID_NEW_MESSAGE = 2;

    private int smallIcon;
    private String contentTitle;
    private String contentText;
    private boolean autoCancel;
    private Context context;


    public NotificationHelper(Context context) {
        this.context = context;
    }


    public NotificationHelper(Context context, int smallIcon, String title, String text, boolean autocancel) {

        this.context = context;
        this.smallIcon = smallIcon;
        this.contentTitle = title;
        this.contentText = text;
        this.autoCancel = autocancel;

    }

    /**
     * Always builds and returns the notification, but posts it only when show is true and the
     * manager exists. The large icon is decoded from the same resource id as the small icon.
     */
    public Notification doNotification(boolean show, int id) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(autoCancel)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // Set after build, so the notification is marked ongoing regardless of the autoCancel
        // setting.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && show) {
            // Cancelling the id first makes notify post it afresh instead of updating an existing
            // notification in place.
            nm.cancel(id);
            nm.notify(id, notification);
        }

        return notification;
    }

    public void cancel(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

}
