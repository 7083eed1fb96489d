/*
 * Notification style that installs a media style on the wrapped platform builder. The chained
 * setters store a session token and the compact-view action indices, and apply passes both along.
 * On API 34 and above, apply first adds label, icon, pendingIntent and enabled to the media style.
 * Both content-view methods return null.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

public class MediaStyleNotificationBuilder extends NotificationSupport.BaseStyle {

    public CharSequence label;
    public MediaSessionCompat.Token token;
    public boolean enabled = false;

    public int icon;

    public PendingIntent pendingIntent;

    /**
     * Null until setShowActionsInCompactView is called. The varargs array is stored and passed as
     * given.
     */
    public int compactActions[] = null;

    @Override
    public void apply(NotificationBuilderAccessor builder) {
        // On API 34 and newer the label, icon, intent and enabled options are applied first. Older
        // versions get only the compact actions and the token.
        if (Build.VERSION.SDK_INT >= 34) {
            MediaStyleHelper.setStyle(builder.getBuilder(), MediaStyleHelper.applyMediaStyle(MediaStyleApi34Helper.applyApi34Options(MediaStyleHelper.createMediaStyle(), label, icon, pendingIntent, enabled), compactActions, token));
        } else
            MediaStyleHelper.setStyle(builder.getBuilder(), MediaStyleHelper.applyMediaStyle(MediaStyleHelper.createMediaStyle(), compactActions, token));
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderAccessor builder) {
        // Null means this style supplies no custom content view.
        return null;
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderAccessor builder) {
        return null;
    }

    /**
     * 设置媒体会话令牌。
     *
     * @param token 媒体会话令牌
     * @return 当前实例，便于链式调用。
     */
    public MediaStyleNotificationBuilder setSessionToken(MediaSessionCompat.Token token) {
        this.token = token;
        return this;
    }

    /**
     * 设置要在压缩视图中显示的操作索引。
     *
     * @param actions 操作索引。
     * @return 当前实例，便于链式调用。
     */

    public MediaStyleNotificationBuilder setShowActionsInCompactView(int... actions) {
        // Calling with no arguments stores an empty array, not null.
        compactActions = actions;
        return this;
    }
}
