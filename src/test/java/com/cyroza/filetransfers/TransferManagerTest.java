/*
 * Exercises the TransferManager plugin under Robolectric against a local TLS portal served by
 * Host. serve records every request as a path and a cookie, holds keep-alive pings until a
 * transfer request arrives, stores upload bodies, returns 404 with a text body for targets
 * containing "missing", and sends other downloads in two halves, holding the second until release
 * counts down. start opens the portal, sets a session cookie and opens the plugin's status
 * callback, which awaitStatus and awaitHalfDownloaded read, so tests can act while a transfer is
 * half done; stop frees the latch before closing the portal.
 */
package com.cyroza.filetransfers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 26 bytes repeated 1000 times gives 26,000 bytes, so the first half the portal sends is
     * 13,000 bytes, or 50 percent progress.
     */
    private final byte[] report = "%PDF-1.4 quarterly report\n".repeat(1000).getBytes(StandardCharsets.UTF_8);
    /** Lets the portal send the second half of a download. */
    private final CountDownLatch release = new CountDownLatch(1);
    /** Holds the keep-alive's answer and its cookie until a transfer's request has arrived. */
    private final CountDownLatch transferRequested = new CountDownLatch(1);
    /** What the portal saw: "path cookie" per request. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written on the portal's thread and read by the test thread.
     */
    private volatile String uploaded;
    private Host.TlsServer portal;
    private String base;
    private Host host;
    private Host.Callback status;

    @Before
    public void start() throws Exception {
        portal = new Host.TlsServer(this::serve);
        base = "https://127.0.0.1:" + portal.port();
        // Set before the plugin starts, so the tests can find "session=abc" on the portal's
        // requests.
        CookieManager.getInstance().setCookie(base, "session=abc");

        // Downloads need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        status = host.call("TransferManager", "start");
    }

    @After
    public void stop() throws Exception {
        // Counting down here lets a handler still waiting to send the second half finish before
        // the portal closes, in tests that never release it.
        release.countDown();
        portal.close();
    }

    private void serve(String requestLine, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        // For "GET /files?target=/dir/report.pdf HTTP/1.1" the target is
        // "/files?target=/dir/report.pdf" and the path is "/files".
        String target = requestLine.split(" ")[1];
        String path = target.split("\\?")[0];
        // A request without a Cookie header is recorded with "null" as its cookie.
        requests.add(path + " " + headers.get("Cookie"));
        if (!path.equals("/sslvpn_api/ping")) transferRequested.countDown();
        if (path.equals("/sslvpn_api/ping")) {
            // Holds the ping until a transfer request arrives, at most 10 seconds, so the
            // keep=alive cookie lands while a transfer is running.
            transferRequested.await(10, TimeUnit.SECONDS);
            Host.TlsServer.respond(out, "200 OK", "Set-Cookie: keep=alive\r\n", 0);
        } else if (path.equals("/upload")) {
            // ISO-8859-1 maps each byte to one char, so the multipart body can be searched as
            // text.
            uploaded = new String(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))), StandardCharsets.ISO_8859_1);
            Host.TlsServer.respond(out, "200 OK", "", 0);
        } else if (target.contains("missing")) {
            // The last argument is the Content-Length, 12 being the length of "No such file".
            Host.TlsServer.respond(out, "404 Not Found", "", 12);
            out.write("No such file".getBytes(StandardCharsets.UTF_8));
        } else {
            // Declares the full 26,000 bytes but sends 13,000 and flushes, so the plugin reports
            // 50 percent and then waits for release.
            Host.TlsServer.respond(out, "200 OK", "", report.length);
            out.write(report, 0, report.length / 2);
            out.flush();
            release.await(10, TimeUnit.SECONDS);
            out.write(report, report.length / 2, report.length - report.length / 2);
        }
        out.flush();
    }

    private static JSONObject dto(String transferId) throws Exception {
        return new JSONObject().put("transferId", transferId);
    }

    private String download(String file) throws Exception {
        String uri = base + "/files?target=" + file;
        // The URL doubles as the transferId, which open, status, clear and cancel take later.
        PluginResult started = host.call("TransferManager", "download", dto(uri).put("uri", uri)).next();
        assertEquals(PluginResult.Status.OK.ordinal(), started.getStatus());
        return uri;
    }

    /** Reads the status callback until a transfer reaches the state. */
    private JSONObject awaitStatus(String state) throws Exception {
        while (true) {
            JSONObject transfer = new JSONObject(status.next().getMessage());
            // Updates in other states are skipped; the loop ends only when a matching state
            // arrives.
            if (transfer.getString("status").equals(state)) return transfer;
        }
    }

    /** Reads the status callback until the first half has arrived and the portal holds the rest. */
    private JSONObject awaitHalfDownloaded() throws Exception {
        JSONObject transferring;
        do {
            transferring = awaitStatus("transferring");
        } while (transferring.optInt("progress") != 50);
        return transferring;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Android 8 and later show a notification only on a channel that exists
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification.getChannelId()).getImportance());
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startRegistersTheTrustReceiverAndStopReleases() throws Exception {
        // The count still includes the receiver that start registered; stop must remove exactly
        // one.
        int before = shadowOf(app).getRegisteredReceivers().size();
        host.call("TransferManager", "stop");
        // stop answers on the status callback opened by start, with a final OK that releases it.
        PluginResult released = status.next();
        assertEquals(PluginResult.Status.OK.ordinal(), released.getStatus());
        assertFalse(released.getKeepCallback());
        assertEquals(before - 1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void downloadLandsInDownloadsWithProgressAndOpens() throws Exception {
        // Makes the portal's certificate accepted for this base; anUntrustedServerCancels shows
        // the outcome without it.
        host.trust(base + "/");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An existing report.pdf makes the download take the name "report (1).pdf".
        new File(downloads, "report.pdf").createNewFile();

        String uri = download("/dir/report.pdf");
        assertEquals("report (1).pdf", awaitHalfDownloaded().getString("filename"));
        // While the download is held half way, a keep-alive ping goes out with the session cookie,
        // and its keep=alive reply reaches the cookie store.
        Host.await(() -> requests.contains("/sslvpn_api/ping session=abc"));
        Host.await(() -> CookieManager.getInstance().getCookie(base).contains("keep=alive"));
        release.countDown();

        awaitStatus("completed");
        assertTrue(requests.contains("/files session=abc"));
        assertArrayEquals(report, Files.readAllBytes(new File(downloads, "report (1).pdf").toPath()));
        assertEquals("Download completed", notificationText());
        // The latest wake lock is no longer held once the transfer completes.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getCompletedDownloadsCount());
        host.call("TransferManager", "open", dto(uri));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aDownloadRunningAtStopStillCompletes() throws Exception {
        host.trust(base + "/");
        download("/dir/report.pdf");
        String file = awaitHalfDownloaded().getString("filename");
        // The rest is released only after stop, so completion shows that the transfer outlived it.
        host.call("TransferManager", "stop");
        release.countDown();

        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // After stop, the status callback is released, so completion is polled from the
        // DownloadManager.
        Host.await(() -> shadowOf(downloadManager).getCompletedDownloadsCount() == 1);
        assertArrayEquals(report, Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file).toPath()));
    }

    @Test
    public void statusAndClearKeepARunningTransfer() throws Exception {
        host.trust(base + "/");
        String uri = download("/dir/report.pdf");
        awaitStatus("transferring");

        // Without a transferId, status returns an array of all transfers; with one, it returns a
        // single object.
        JSONArray all = new JSONArray(host.call("TransferManager", "status").next().getMessage());
        assertEquals(1, all.length());
        // clear leaves a running transfer in place, as the next status shows.
        host.call("TransferManager", "clear", dto(uri)).next();
        JSONObject one = new JSONObject(host.call("TransferManager", "status", dto(uri)).next().getMessage());
        assertEquals("transferring", one.getString("status"));

        release.countDown();
        awaitStatus("completed");
        host.call("TransferManager", "clear", dto(uri)).next();
        // After completion, clear removes the transfer, and status for an unknown id answers "{}".
        assertEquals("{}", host.call("TransferManager", "status", dto(uri)).next().getMessage());
    }

    @Test
    public void cancelStopsARunningTransferAndRemovesItsFile() throws Exception {
        host.trust(base + "/");
        String uri = download("/dir/big.bin");
        // cancel once bytes have arrived, as a user cancels a download they see running
        awaitHalfDownloaded();

        PluginResult unknown = host.call("TransferManager", "cancel", dto("https://127.0.0.1/other")).next();
        // Error texts come back JSON-encoded, hence the quotes.
        assertEquals("\"Transfer not found\"", unknown.getMessage());
        host.call("TransferManager", "cancel", dto(uri));
        JSONObject cancelled = awaitStatus("cancelled");
        // The partly written file is removed from Downloads.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                cancelled.getString("filename")).exists());
    }

    @Test
    public void aServerErrorCancelsWithItsText() throws Exception {
        host.trust(base + "/");
        download("/dir/missing.txt");
        assertEquals("No such file", awaitStatus("cancelled").getString("errorResponse"));
    }

    @Test
    public void anUntrustedServerCancels() throws Exception {
        download("/dir/report.pdf");
        awaitStatus("cancelled");
        // No download request with the session cookie reaches the portal.
        assertFalse(requests.contains("/files session=abc"));
    }

    @Test
    public void aServerWithAnotherCertificateThanTheTrustedOneCancels() throws Exception {
        host.trustAnotherCertificate("127.0.0.1:" + portal.port());
        download("/dir/report.pdf");
        awaitStatus("cancelled");
        // With a different certificate accepted, no request reaches the portal, not even a ping.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aServiceThatCannotBeBoundIsAnError() throws Exception {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TransferService.class));
        String uri = base + "/files?target=/dir/report.pdf";
        // No transferId is given; refusing to bind the service makes download answer with this
        // error.
        PluginResult refused = host.call("TransferManager", "download", new JSONObject().put("uri", uri)).next();
        assertEquals("\"Could not create file transfer service\"", refused.getMessage());
    }

    /** The upload settings as the page sends them: with no transferId. */
    private JSONObject uploadSettings() throws Exception {
        // The csrfKey value names the form field that carries csrfToken, as the multipart checks
        // below show.
        return new JSONObject().put("uri", base + "/upload").put("destination", "/home/ann")
                .put("vfsId", "vfs1").put("csrfKey", "csrf_token").put("csrfToken", "t0k");
    }

    @Test
    public void uploadSendsThePickedFileAsMultipart() throws Exception {
        host.trust(base + "/");
        Host.Callback upload = host.call("TransferManager", "upload", uploadSettings());
        PluginResult picking = upload.next();
        // While the picker is open, the call answers NO_RESULT and keeps the callback for the
        // outcome.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), picking.getStatus());
        assertTrue(picking.getKeepCallback());
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        Uri document = Uri.parse("content://documents/42");
        // The provider under authority "documents" answers the name and size query for the picked
        // URI.
        Robolectric.setupContentProvider(Documents.class, "documents");
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(NOTES));
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        assertEquals(PluginResult.Status.OK.ordinal(), upload.next().getStatus());
        awaitStatus("completed");
        assertTrue(uploaded.contains("name=\"csrf_token\"\r\n\r\nt0k\r\n"));
        assertTrue(uploaded.contains("name=\"vfsId\"\r\n\r\nvfs1\r\n"));
        assertTrue(uploaded.contains("name=\"destination\"\r\n\r\n/home/ann\r\n"));
        // 13 is the byte length of "meeting notes".
        assertTrue(uploaded.contains("name=\"sizes[]\"\r\n\r\n[13]\r\n"));
        // The file part takes its name from the provider's DISPLAY_NAME and is followed by a
        // boundary line.
        assertTrue(uploaded.contains("name=\"files[]\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nmeeting notes\r\n--"));
    }

    private static final byte[] NOTES = "meeting notes".getBytes(StandardCharsets.UTF_8);

    /** The document provider of the picked file. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI gets one row: notes.txt with size 13.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"notes.txt", NOTES.length});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void closingThePickerAnswersFalse() throws Exception {
        Host.Callback upload = host.call("TransferManager", "upload", uploadSettings());
        upload.next();
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled picker is answered with false on the same callback.
        assertEquals("false", upload.next().getMessage());
    }

    @Test
    public void uploadWithoutParametersIsAnError() throws Exception {
        // Without settings, the upload is refused with this JSON-encoded text.
        assertEquals("\"Missing parameters\"", host.call("TransferManager", "upload").next().getMessage());
    }
}
