/*
 * Robolectric tests that drive the app's comment, status-change and attachment screens against a
 * stub REST server and then check what reached the server's store. Each test first calls signIn,
 * which starts the stub server, creates an account with a circle, seeds a type and the statuses
 * Open and Done, and enters the app through StartActivity into NavigationActivity. signIn sets
 * server, token, circleId, openId, doneId and main, which every other helper reads, so it must run
 * first. Tasks and files are made over plain HTTP as another client would make them, while the
 * app's own screens make comments, status changes and downloads. clearApp resets the app after
 * each test.
 */
package ru.gs.geotasks.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.issue.fieldblocks.media.BitmapViewer;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** Jobs of a task's events: comments and status changes with media, attachments, history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class IssueEventsJobsTest {

    /**
     * These fields are filled by signIn and read by call, upload, postIssue and the tests, so none
     * of them is usable before signIn has run.
     */
    RestServer server;
    private Store.Token token;
    public long circleId;
    public long openId;
    public long doneId;
    public NavigationActivity main;

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** (Also for HistoryJobsTest.) A signed-in owner of a circle with the statuses Open (default) and Done of its own. */
    public void signIn(String email) throws IOException {
        server = AppTestSupport.pointAppAtServers();
        long userId = server.createAccount(email, "secret", "Event Writer");
        circleId = server.circleOf(userId);
        // Both ids come from the circle's id: a circle 3 gives Open 35 and Done 36, and the
        // default type also takes id 35 in its own table.
        openId = circleId * 10 + 5;
        doneId = circleId * 10 + 6;
        server.seed("types", "{\"id\": " + openId + ", \"name\": \"Repair\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        server.seed("statuses", "{\"id\": " + openId + ", \"name\": \"Open\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        server.seed("statuses", "{\"id\": " + doneId + ", \"name\": \"Done\", \"circleId\": " + circleId + "}");
        token = server.issueToken(userId);
        // Enters the app with a token pair the server has just issued, so no sign-in screen is
        // shown; the StartActivity then starts NavigationActivity, which is built from that
        // started intent.
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup().get();
        // Waits until the app has switched to this circle and its local status table holds Done,
        // so the screens opened later can resolve both status ids.
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() == circleId && JStatus.getStatusById(doneId) != null);
    }

    /** A call to the server as another client of this account makes it (OkHttp, which has PATCH). */
    public JsonObject call(String method, String path, String body) throws IOException {
        // The token goes in the query string; a null body gives a request without a body, as
        // OkHttp requires for GET.
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.getUrl() + path + "?token=" + token.token)
                .method(method, body == null ? null : okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // Any answer outside 2xx fails the test here, before the body is read.
            assertTrue(response.isSuccessful());
            String text = response.body().string();
            // Only an object body is parsed; an array or an empty answer gives null, so callers
            // that read an id must call a path that answers an object.
            return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
        }
    }

    /** An upload through POST v2/fileload, as another client sends a file; returns its uuid. */
    private String upload(File file) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/v2/fileload?token=" + token.token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The boundary "xyz" must match the delimiters written below, both the opening "--xyz" and
        // the closing "--xyz--".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = c.getOutputStream()) {
            // One part named uploadingFile that carries the file's own name, so the stored upload
            // keeps that name.
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"uploadingFile\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The answer's data array holds the uuids of the stored files; one file was sent, so
            // its first element is that file's uuid.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data").get(0).getAsString();
        }
    }

    public long postIssue(String text) throws IOException {
        // The text is pasted into the JSON as it is, so it must hold no quote or backslash.
        return call("POST", "/v2/circles/" + circleId + "/issues", "{\"text\": \"" + text + "\"}").get("id").getAsLong();
    }

    /**
     * Scans the whole comments table of the stub store and keeps the rows of this task; the test
     * reads the result by position as first, second and third comment.
     */
    private List<JsonObject> comments(long issueId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : server.store.table("comments").values())
            if (c.get("issueId").getAsLong() == issueId) found.add(c);
        return found;
    }

    private static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.comment_header)).getText().toString();
    }

    /** Writes the text and presses send; waits until the screen closes. */
    private static void send(IssueCommentsMediaActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.comment_text)).setText(text);
        activity.findViewById(R.id.comment_send).performClick();
        // A send that is refused leaves the screen open, so a refusal shows up here as a timeout
        // rather than as a wrong result code.
        AppTestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** A small JPEG in the app's cache, as a gallery hands out a picked photo. */
    private static File photo(String name) throws IOException {
        // A 40 by 30 RGB image with no pixels set, written as a JPEG into the cache directory,
        // where a gallery's picked file would lie.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File file = new File(MyApp.getInstance().getCacheDir(), name);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void rootCommentAnswerAndStatusChangeWithAPhotoReachTheTask() throws Exception {
        signIn("comments@example.com");
        long issueId = postIssue("Fix the gate");

        // a comment of its own
        IssueCommentsMediaActivity root = Robolectric.buildActivity(IssueCommentsMediaActivity.class,
                IssueCommentsMediaActivity.getIntentForRootComment(main, issueId)).setup().get();
        // A root-comment intent gives the header "New comment", while an answer names the author
        // it answers to.
        assertEquals("New comment", header(root));
        send(root, "On my way");
        assertEquals(1, comments(issueId).size());
        JsonObject first = comments(issueId).get(0);
        assertEquals("On my way", first.get("comment").getAsString());

        // an answer to it
        IssueCommentsMediaActivity answer = Robolectric.buildActivity(IssueCommentsMediaActivity.class,
                IssueCommentsMediaActivity.getIntentForAnswerToComment(main, issueId, first.get("id").getAsLong(), "Ann")).setup().get();
        assertEquals("Answer to Ann", header(answer));
        send(answer, "Thanks");
        JsonObject second = comments(issueId).get(1);
        // The answer keeps the root comment's id as its referenceId and sits one level below it.
        assertEquals(first.get("id"), second.get("referenceId"));
        assertEquals(1, second.get("level").getAsInt());

        // a status change with a photo from the gallery and no text
        IssueCommentsMediaActivity change = Robolectric.buildActivity(IssueCommentsMediaActivity.class,
                IssueCommentsMediaActivity.getIntentForStatusChange(main, issueId, openId, doneId)).setup().get();
        // The header names both statuses by their names, which is why signIn waited for the status
        // table.
        assertEquals("Status: Open \u2192 Done", header(change));
        change.findViewById(R.id.comment_add_media).performClick();
        // The second item of the add-media dialog starts the picker, whose intent is caught next
        // as the activity started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(change).getNextStartedActivityForResult().intent;
        File picked = photo("gate.jpg");
        // Hands the picked file back as the picker's result, as its data URI.
        shadowOf(change).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GridView grid = change.findViewById(R.id.comment_media_grid);
        // Sending before the grid holds the one item of view type 0 would send the change without
        // its photo.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 1 && grid.getAdapter().getItemViewType(0) == 0);
        // An empty text is accepted here because the screen was opened for a status change.
        send(change, "");

        assertEquals(doneId, server.store.get("issues", issueId).get("statusId").getAsLong());
        JsonObject third = comments(issueId).get(2);
        JsonObject file = null;
        // Finds the file row tied to the third comment; if there is none, file stays null and the
        // next line throws.
        for (JsonObject f : server.store.table("files").values()) if (third.get("id").equals(f.get("commentId"))) file = f;
        assertEquals(1, file.get("fileTypeId").getAsInt());
        assertEquals("gate.jpg", file.get("name").getAsString());
        // what was sent is the app's own copy of the picked photo
        File copy = new File(MyApp.getInstance().getExternalFilesDir("/temp_news_media/" + issueId), "gate.jpg");
        // Compares the upload's bytes with the app's copy under temp_news_media/<issueId>, not
        // with the picked file in the cache.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(copy.toPath()), server.store.upload(file.get("uuid").getAsString()).bytes));
    }

    @Test
    public void anEmptyCommentIsRefusedButAStatusChangeGoesAlone() throws Exception {
        signIn("empty@example.com");
        long issueId = postIssue("Paint the fence");

        IssueCommentsMediaActivity root = Robolectric.buildActivity(IssueCommentsMediaActivity.class,
                IssueCommentsMediaActivity.getIntentForRootComment(main, issueId)).setup().get();
        ((EditText) root.findViewById(R.id.comment_text)).setText("   ");
        root.findViewById(R.id.comment_send).performClick();
        // A condition that already holds gives the waiting helper a single pass before the toast
        // is read.
        AppTestSupport.waitFor(() -> true);
        assertEquals("Enter the message text", ShadowToast.getTextOfLatestToast());
        assertTrue(!root.isFinishing());

        IssueCommentsMediaActivity change = Robolectric.buildActivity(IssueCommentsMediaActivity.class,
                IssueCommentsMediaActivity.getIntentForStatusChange(main, issueId, openId, doneId)).setup().get();
        // The same empty text passes on a status-change screen: the status is sent and no comment
        // row is made.
        send(change, "");
        assertEquals(doneId, server.store.get("issues", issueId).get("statusId").getAsLong());
        assertEquals(0, comments(issueId).size());
    }

    @Test
    public void anAttachedPhotoShowsItsThumbnailOpensFullSizeAndDownloads() throws Exception {
        signIn("attachments@example.com");
        // The photo is uploaded first, so that the task below can name it by its uuid.
        String uuid = upload(photo("porch.jpg"));
        // a full task: the browse screen's fields read its customer, point and period
        server.seed("customers", "{\"id\": " + (circleId * 10 + 2) + ", \"name\": \"Porch Ltd\", \"circleId\": " + circleId + "}");
        // Reloads the catalogs so that the app knows the customer just seeded.
        MyApp.loadMandatoryCatalogs();
        long now = System.currentTimeMillis();
        // The period runs one day, 86400000 ms, from now; the photos entry ties the uploaded file
        // to the new task.
        long issueId = call("POST", "/v2/circles/" + circleId + "/issues", "{\"text\": \"Porch\", \"customerId\": " + (circleId * 10 + 2)
                + ", \"point\": {\"address\": \"Porch street 1\", \"geom\": {\"type\": \"Point\", \"coordinates\": [37.6, 55.7]}}"
                + ", \"assignedDateFrom\": " + now + ", \"assignedDateTo\": " + (now + 86400000L) + ", \"photos\": [{\"uuid\": \"" + uuid + "\", \"name\": \"porch.jpg\"}]}").get("id").getAsLong();
        // The server made a file row for the task's photo; its id is needed for the download URL
        // below.
        long fileId = server.store.table("files").values().stream()
                .filter(f -> f.get("issueId").getAsLong() == issueId).findFirst().get().get("id").getAsLong();

        // the task's gallery downloads the photo and shows its thumbnail
        IssueBrowseActivity browse = Robolectric.buildActivity(IssueBrowseActivity.class,
                IssueBrowseActivity.getIntent(main, issueId)).setup().get();
        ImageView[] thumbnail = new ImageView[1];
        AppTestSupport.waitFor(() -> {
            // Each check lets the main looper run for 50 ms, so the image loading can post its
            // frames.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); // lets frames run
            GridView gallery = browse.findViewById(R.id.new_gallery_grid_view);
            // Stays null until the gallery has laid out its first cell.
            thumbnail[0] = gallery == null || gallery.getChildCount() == 0 ? null : gallery.getChildAt(0).findViewById(R.id.image);
            return thumbnail[0] != null && thumbnail[0].getDrawable() instanceof BitmapDrawable;
        });
        // Showing the thumbnail also left a copy of the photo under news_media/<issueId>.
        assertTrue(new File(MyApp.getInstance().getExternalFilesDir("/news_media/" + issueId), "porch.jpg").exists());

        // a tap opens the full-size viewer on the server's picture
        thumbnail[0].performClick();
        // The tap starts the viewer through an intent, which is caught and then built as its own
        // activity.
        Intent full = AppTestSupport.nextStartedActivity(browse);
        BitmapViewer.BitmapViewerActivity viewer = Robolectric.buildActivity(BitmapViewer.BitmapViewerActivity.class, full).setup().get();
        ViewPager pager = viewer.findViewById(R.id.bitmap_viewer_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("porch.jpg", viewer.getTitle().toString());
        // and shows it: Glide asks for it with the session's token (utils.CustomGlideModule), without which the server answers 401
        AppTestSupport.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof GlideBitmapDrawable;
        });
        // a picture on another host (another port here) is asked for without the token
        okhttp3.mockwebserver.MockWebServer other = new okhttp3.mockwebserver.MockWebServer();
        // The other server answers 404; only the request it got is checked, not what Glide shows.
        other.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        other.start();
        try {
            com.bumptech.glide.Glide.with(viewer).load(other.url("/map.png").toString()).into(10, 10);
            AppTestSupport.waitFor(() -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                return other.getRequestCount() == 1;
            });
            // The one request has the bare path, with no token in its query.
            assertEquals("/map.png", other.takeRequest().getPath());
        } finally {
            // Shut down in finally so that a failed wait does not leave the server running.
            other.shutdown();
        }

        // a download of the file goes to Android's DownloadManager with the session's token
        String url = server.getUrl() + "/v2/circles/" + circleId + "/issues/" + issueId + "/files/" + fileId;
        MyApp.runDownloader(viewer, url, "porch.jpg");
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // The download URL gets the account's current token in its query, while the bare URL was
        // passed in.
        assertEquals(url + "?token=" + MyApp.getAccount().getToken(), request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/porch.jpg"));

        // a photo that the server can no longer give: the task tells of the failed load
        server.store.uploads.remove(uuid);
        assertTrue(new File(MyApp.getInstance().getExternalFilesDir("/news_media/" + issueId), "porch.jpg").delete());
        IssueBrowseActivity again = Robolectric.buildActivity(IssueBrowseActivity.class,
                IssueBrowseActivity.getIntent(main, issueId)).setup().get();
        // The failure text names the missing uuid, and it must be shown somewhere on the screen.
        AppTestSupport.waitForTexts(again.getWindow().getDecorView(), true, t -> t.stream().anyMatch(x -> x.contains("No upload " + uuid)));
    }
}
