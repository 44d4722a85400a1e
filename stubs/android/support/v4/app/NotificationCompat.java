// Stand-in for the Android Support Library's NotificationCompat: its channel Builder with the called setters, over android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/** Holds the notification Builder. */
public class NotificationCompat {

    /** Builds a notification on the given channel; each setter hands on to the framework builder. */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The framework builder has this constructor only from API 26, so this stub needs API
            // 26; the support library's Builder also runs on older releases and ignores the
            // channel there.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
