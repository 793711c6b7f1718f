/*
 * Posts system notifications, extracts a ZIP archive into a directory, and downloads a URL to a
 * local file on a background thread. sendNotification builds one NotificationCompat notification.
 * On Android O and later it first registers a channel whose importance follows the level argument.
 * unzip streams each entry to disk through one shared 8 KiB buffer after checking where the entry
 * resolves. DownloadRemoteFile takes the source and destination as its two string parameters and
 * yields the written file's path or an empty string.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenletia.jfw.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {

    /**
     * Levels are compared with <=, so any value of 2 or more counts as high and everything below,
     * NOTIFICATION_LEVEL_NORMAL included, gets default urgency.
     */
    public static final int NOTIFICATION_LEVEL_HIGH = 2;
    public static final int NOTIFICATION_LEVEL_NORMAL = 1;

    @SuppressLint({"NewApi", "InlinedApi"})
    public static void sendNotification(Context context, int id, String channelName, String channelId, String title, String message, PendingIntent contentIntent, int level) {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the call returns silently, so nothing is posted and the
        // caller sees no error.
        if (notificationManager == null) {
            return;
        }
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_push)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL);
        // Before Android O there are no channels, so urgency is set per notification with
        // setPriority and channelName is not used on this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (NOTIFICATION_LEVEL_HIGH <= level) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            notificationManager.notify(id, builder.build());
            return;
        }
        // From O on, urgency belongs to the channel: level 1 stays at IMPORTANCE_DEFAULT and level
        // 2 maps to IMPORTANCE_HIGH.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (NOTIFICATION_LEVEL_HIGH <= level) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(false);
        // The channel is created before notify on every call, so the channelId given to the
        // builder refers to a registered channel when the notification is posted.
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(id, builder.build());
    }

    /**
     * ZIPファイルを展開する
     *
     * @param zipFile       圧縮ファイル
     * @param targetDirectory 展開先ディレクトリl
     * @throws IOException
     */
    public static void unzip(File zipFile, File targetDirectory) throws
            IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[8192];
        String targetPath = targetDirectory.getCanonicalPath();
        while ((ze = zis.getNextEntry()) != null) {
            File file = new File(targetDirectory, ze.getName());
            // reject entries that would be written outside the target directory
            String filePath = file.getCanonicalPath();
            // Accepts the target itself or anything beneath it. The appended separator stops a
            // sibling such as /data/appx from passing a prefix test against /data/app. An entry
            // named ../other resolves to /data/other and aborts the extraction.
            if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                throw new IOException("Entry is outside of the target directory: " + ze.getName());
            }
            // File entries need their parent directory as well, since an archive need not list
            // directories before their files; a failed mkdirs aborts the whole extraction.
            File dir = ze.isDirectory() ? file : file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new FileNotFoundException("Cannot create directory: " + dir.getAbsolutePath());
            }
            if (ze.isDirectory()) {
                continue;
            }
            FileOutputStream fout = new FileOutputStream(file);
            try {
                // Reads stop at -1, which ZipInputStream returns at the end of the current entry,
                // not of the archive; an existing file at this path is overwritten.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
            } finally {
                fout.close();
            }
            // ZipEntry.getTime returns -1 when no time is recorded, so only positive times are
            // copied onto the extracted file.
            long time = ze.getTime();
            if (time > 0) {
                file.setLastModified(time);
            }
        }
        zis.close();
    }

    /**
     * params[0] is the source URL and params[1] is the local output path. The result is the output
     * file's absolute path, or "" when the transfer fails.
     */
    public static class DownloadRemoteFile extends AsyncTask<String, Void, String> {

        private static final String TAG = "Utilities$DownloadRemoteFile";
        private final boolean DEBUG = false;

        /**
         * The streams are fields rather than locals so the finally block in doInBackground can
         * reach both of them.
         */
        InputStream inStream = null;
        FileOutputStream outStream = null;

        public DownloadRemoteFile() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            File downloadFile = null;
            try {
                int size = 0;
                byte[] buffer = new byte[5120];
                // Any failure from here on, whether a malformed URL, the connection or a file
                // write, lands in the catch, which clears downloadFile so the method returns "".
                URL url = new URL(params[0]);
                String outputPath = params[1];
                URLConnection ucon = url.openConnection();
                ucon.connect();
                inStream = new BufferedInputStream(url.openStream(), 1024 * 10);
                downloadFile = new File(outputPath);
                // The file is deleted and recreated so the download starts empty. Failures of
                // delete or createNewFile only go to log and do not stop the write.
                if (downloadFile.exists()) {
                    if (!downloadFile.delete()) {
                        log("Failed to delete file.");
                    }
                }
                if (!downloadFile.createNewFile()) {
                    log("New file creation failed.");
                }
                outStream = new FileOutputStream(downloadFile);
                while ((size = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, size);
                }
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null) {
                    Log.e("error", e.getLocalizedMessage());
                }
                downloadFile = null;
            } finally {
                // Each stream is closed in its own try, so a failure flushing or closing the
                // output does not skip closing the input.
                try {
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        Log.e("error", e.getLocalizedMessage());
                    }
                }
                try {
                    inStream.close();
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        Log.e("error", e.getLocalizedMessage());
                    }
                }
            }
            // Failure is signalled by an empty string, not null, so callers must test for "".
            if (downloadFile != null) {
                return downloadFile.getAbsolutePath();
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String outputPath) {
        }

        private void log(String dat) {
        }
    }

}
