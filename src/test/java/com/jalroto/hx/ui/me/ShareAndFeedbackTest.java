/*
 * Tests two flows against the stub server, with a new user logged in before each test: authorizing
 * an id for data sharing, and sending feedback with pictures. The authorization tests open
 * MeShareAct, fill in AuthorizationAct, and pass its result back, then check the list, the toasts
 * and the revoking. The feedback tests fake the device's pictures with a content provider
 * registered under the media authority. They pick those pictures through the gallery picker's
 * views and record the app's requests with an OkHttp interceptor. intercept must run before
 * settle, and tearDown restores the client afterwards.
 */
package com.jalroto.hx.ui.me;

import static com.jalroto.hx.ui.me.MeJobs.answer;
import static com.jalroto.hx.ui.me.MeJobs.dialogButton;
import static com.jalroto.hx.ui.me.MeJobs.forResult;
import static com.jalroto.hx.ui.me.MeJobs.open;
import static com.jalroto.hx.ui.me.MeJobs.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.request.HttpConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import cn.finalteam.rxgalleryfinal.ui.GalleryPickerActivity;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** Sharing the data with an authorized id (MeShareAct, AuthorizationAct) and sending feedback with pictures. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFeedbackTest {

    private Context app;
    /**
     * Holds the client that TestSupport.intercept returned. It stays null in tests that never
     * intercept, and settle reads its dispatcher.
     */
    private OkHttpClient online;
    /** The addresses the server gave the uploaded pictures, and the picture list of each feedback posted. */
    private final List<String> uploaded = new CopyOnWriteArrayList<>();
    private final List<String> posted = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    /**
     * A new user for each test, so authorizations made in one test do not show up in another's
     * list.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String phone = TestSupport.newUser("123456");
        TestSupport.logIn(phone, "123456");
    }

    @After
    public void tearDown() throws Exception {
        // The client is restored only when intercept actually ran.
        if (online != null) {
            TestSupport.restoreClient(online);
        }
    }

    /** Puts interceptor on the app's network path until the test ends. */
    private void intercept(Interceptor interceptor) throws Exception {
        online = TestSupport.intercept(interceptor);
    }

    /** Runs the main looper until no request is out and no reply starts another. */
    private void settle() {
        TestSupport.idleUntil("requests done", () -> {
            // The count is read before idling and again after. A reply that starts another call
            // while the looper runs makes the condition false, so the wait loops until neither
            // read sees a running call.
            int running = online.dispatcher().runningCallsCount();
            MeJobs.idle();
            return running == 0 && online.dispatcher().runningCallsCount() == 0;
        });
    }

    private AuthorizationAct addScreen(MeShareAct share, String id) {
        // right_layer starts AuthorizationAct for a result. The id is typed in and add is pressed,
        // but this helper does not wait for the server.
        share.findViewById(R.id.right_layer).performClick();
        AuthorizationAct add = open(AuthorizationAct.class, forResult(share));
        ((EditText) add.findViewById(R.id.et_input)).setText(id);
        add.findViewById(R.id.tv_add).performClick();
        return add;
    }

    /** The data sharing screen after the id is authorized through its add screen and listed. */
    private MeShareAct shareListing(String authorized) {
        MeShareAct share = open(MeShareAct.class, new Intent(app, MeShareAct.class));
        ListView list = share.findViewById(R.id.lv_data);
        AuthorizationAct add = addScreen(share, authorized);
        // AuthorizationAct finishes only when the server accepts the id. Its result must then
        // reach MeShareAct before the list reloads with the one row.
        TestSupport.idleUntil("added", add::isFinishing);
        answer(share, add.getIntent(), add);
        TestSupport.idleUntil("listed", () -> list.getCount() == 1);
        return share;
    }

    @Test
    public void anIdIsAuthorizedListedAndRevoked() {
        MeShareAct share = shareListing("10001");
        ListView list = share.findViewById(R.id.lv_data);
        // The row view is built straight from the adapter with no view to reuse, so its id text
        // can be read.
        TextView id = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_id);
        assertTrue(id.getText().toString(), id.getText().toString().contains("10001"));

        // The long-click listener is called directly, and the dialog that follows is confirmed to
        // revoke the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        dialogButton(true);
        // the list tells its view when the last row goes
        TestSupport.idleUntil("revoked", () -> list.getCount() == 0);
        assertEquals("已取消授权", TestSupport.lastToast());
    }

    @Test
    public void aReloadThatFailsAfterAnAuthorizationLeavesNoStaleRows() throws Exception {
        MeShareAct share = shareListing("10001");
        ListView list = share.findViewById(R.id.lv_data);

        AuthorizationAct second = addScreen(share, "10002");
        TestSupport.idleUntil("second added", second::isFinishing);
        // From here on, every request fails with an IOException. The second add has already
        // finished, so only the reload that follows its result is hit.
        intercept(chain -> {
            throw new IOException("offline");
        });
        // Answering triggers the reload, and that reload fails. The test then expects the
        // network_error toast and an empty list.
        answer(share, second.getIntent(), second);
        String error = share.getString(R.string.network_error);
        TestSupport.idleUntil("reload failed", () -> error.equals(TestSupport.lastToast()));
        // the cleared list is told to its view: no stale row is left to press
        assertEquals(0, list.getCount());
    }

    @Test
    public void anUnknownIdIsRefusedAndTheScreenStays() {
        MeShareAct share = open(MeShareAct.class, new Intent(app, MeShareAct.class));
        // 99999 has no account on the stub server. The server refuses it, so the add screen must
        // stay open.
        AuthorizationAct add = addScreen(share, "99999");
        TestSupport.idleUntil("refused", () -> "该授权ID不存在".equals(TestSupport.lastToast()));
        assertFalse(add.isFinishing());
    }

    /** The device's pictures as the media store lists them. */
    public static class Pictures extends ContentProvider {
        /**
         * Set by feedbackWith before the provider is registered. query throws if this is still
         * null.
         */
        static String[] paths;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets the same one-column cursor with one DATA row per path, whatever the
            // Uri, projection, selection or sort. The write methods do nothing.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                c.addRow(new Object[]{path});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void tapCell(RecyclerView images, int position) {
        // A RecyclerView creates view holders only after layout, so it is measured and laid out at
        // 1000×300 pixels first. Without this, findViewHolderForAdapterPosition returns null.
        images.measure(0, 0);
        images.layout(0, 0, 1000, 300);
        images.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.show_feedback_image).performClick();
    }

    /** Picks every picture through the gallery picker. */
    private void pickPicture(RecyclerView images) {
        // The last cell is always the add cell, so it is tapped to open the picker.
        tapCell(images, images.getAdapter().getItemCount() - 1); // the add cell
        GalleryPickerActivity picker = openNext(GalleryPickerActivity.class);
        // The picker's views have no ids in reach, so they are found by child index. Child 1 of
        // the content root holds the grid, and child 1 of child 0 is the done button. This breaks
        // if the library's layout changes.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        // The picker loads the media list asynchronously, so the test waits until the grid shows
        // every path before clicking each position.
        TestSupport.idleUntil("pictures", () -> grid.getCount() == Pictures.paths.length);
        for (int i = 0; i < Pictures.paths.length; i++) {
            grid.performItemClick(null, i, i);
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick(); // done
        MeJobs.idle();
    }

    @Test
    public void feedbackWithAPictureIsPreviewedRemovedAndSent() throws Exception {
        SendFeedBackAct feedback = feedbackWith("photo.jpg");
        RecyclerView images = feedback.findViewById(R.id.image_lists);

        pickPicture(images);
        // One picked picture plus the add cell makes 2. After the preview deletes the picture,
        // only the add cell is left, which makes 1.
        assertEquals(2, images.getAdapter().getItemCount());
        tapCell(images, 0);
        Intent preview = forResult(feedback);
        ShowImageActivity shown = open(ShowImageActivity.class, preview);
        shown.findViewById(R.id.right_layer).performClick();
        dialogButton(true); // delete it
        answer(feedback, preview, shown);
        assertEquals(1, images.getAdapter().getItemCount());

        // The picture is picked again so that sending has one to upload.
        pickPicture(images);
        feedback.findViewById(R.id.sentBt).performClick();
        TestSupport.idleUntil("sent", feedback::isFinishing);
        // A successful send finishes the screen and starts FeedBackSuccessfulActivity.
        MeJobs.started(FeedBackSuccessfulActivity.class);
    }

    /** The feedback screen with its text written, the device holding pictures of these names. */
    private SendFeedBackAct feedbackWith(String... names) throws Exception {
        Pictures.paths = new String[names.length];
        // Each name becomes a JPEG in the cache directory, and its path is listed by the provider.
        for (int i = 0; i < names.length; i++) {
            File picture = new File(app.getCacheDir(), names[i]);
            MeTabTest.writeJpeg(picture);
            Pictures.paths[i] = picture.getPath();
        }
        // "media" is MediaStore's authority, so the picker's media queries reach Pictures instead
        // of the real store.
        ShadowContentResolver.registerProviderInternal("media", new Pictures());
        SendFeedBackAct feedback = open(SendFeedBackAct.class, new Intent(app, SendFeedBackAct.class));
        ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("心率曲线很清楚");
        return feedback;
    }

    /** Records the feedback's requests; the network drops the upload attempt numbered drop (from 1; 0 drops none). */
    private void recordSends(int drop) throws Exception {
        // attempts counts upload requests for the whole test, starting at 1. With drop 0 the count
        // never matches, so no upload is dropped.
        AtomicInteger attempts = new AtomicInteger();
        intercept(chain -> {
            okhttp3.Request request = chain.request();
            String url = request.url().toString();
            if (url.equals(HttpConstants.UPLOAD_IMG_URL)) {
                // A dropped attempt throws before chain.proceed, so the server never sees it and
                // uploaded gets no entry for it.
                if (attempts.incrementAndGet() == drop) {
                    throw new IOException("offline");
                }
                okhttp3.Response response = chain.proceed(request);
                // peekBody reads up to 4096 bytes without using up the body, so the app can still
                // read the reply. The reply's errDesc is taken as the uploaded picture's address.
                uploaded.add(new Gson().fromJson(response.peekBody(4096).string(), JsonObject.class).get("errDesc").getAsString());
                return response;
            }
            if (url.equals(HttpConstants.FEEDBACK_URL)) {
                // The feedback post is a form, and every "pictureurl" field in it is recorded.
                FormBody form = (FormBody) request.body();
                for (int i = 0; i < form.size(); i++) {
                    if (form.name(i).equals("pictureurl")) {
                        posted.add(form.value(i));
                    }
                }
            }
            return chain.proceed(request);
        });
    }

    @Test
    public void sendTappedAgainWhileThePictureUploadsSendsTheFeedbackOnce() throws Exception {
        SendFeedBackAct feedback = feedbackWith("photo.jpg");
        pickPicture(feedback.findViewById(R.id.image_lists));
        recordSends(0);
        // The second tap comes before the upload from the first tap can finish on the looper.
        feedback.findViewById(R.id.sentBt).performClick();
        feedback.findViewById(R.id.sentBt).performClick();
        TestSupport.idleUntil("sent", feedback::isFinishing);
        settle();
        // Exactly one upload took place, and exactly one feedback was posted. Its pictureurl is
        // the JSON array of the uploaded addresses, so one address A gives ["A"].
        assertEquals(1, uploaded.size());
        assertEquals(Collections.singletonList(new Gson().toJson(uploaded)), posted);
    }

    @Test
    public void aPictureDeletedAfterItsUploadIsNotSentAndTheRestAre() throws Exception {
        SendFeedBackAct feedback = feedbackWith("first.jpg", "second.jpg");
        RecyclerView images = feedback.findViewById(R.id.image_lists);
        pickPicture(images);
        assertEquals(3, images.getAdapter().getItemCount());
        recordSends(2); // the first picture goes up, the network drops the second
        feedback.findViewById(R.id.sentBt).performClick();
        // A failed upload is reported with default_error_msg. The screen stays open with the first
        // picture already uploaded.
        String error = feedback.getString(R.string.default_error_msg);
        TestSupport.idleUntil("upload failed", () -> error.equals(TestSupport.lastToast()));
        settle();

        tapCell(images, 0); // the uploaded first picture
        Intent preview = forResult(feedback);
        ShowImageActivity shown = open(ShowImageActivity.class, preview);
        shown.findViewById(R.id.right_layer).performClick();
        dialogButton(true); // delete it
        // Confirming the delete in the preview and passing its result back removes the first
        // picture from the feedback.
        answer(feedback, preview, shown);
        feedback.findViewById(R.id.sentBt).performClick();
        TestSupport.idleUntil("sent", feedback::isFinishing);
        settle();
        // 2 uploads succeeded in all: the first picture in the first round, and the second picture
        // on the new send. The posted array holds only the second address, so the deleted
        // picture's address was not sent.
        assertEquals(2, uploaded.size());
        assertEquals(Collections.singletonList(new Gson().toJson(Collections.singletonList(uploaded.get(1)))), posted);
    }

    @Test
    public void leavingWrittenFeedbackAsksFirst() {
        SendFeedBackAct feedback = open(SendFeedBackAct.class, new Intent(app, SendFeedBackAct.class));
        ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("草稿");
        // left_layer leaves the screen. With text written, a dialog asks first, and cancelling it
        // keeps the screen open.
        feedback.findViewById(R.id.left_layer).performClick();
        dialogButton(false); // cancel keeps the text
        assertFalse(feedback.isFinishing());
        feedback.findViewById(R.id.left_layer).performClick();
        dialogButton(true); // exit
        assertTrue(feedback.isFinishing());
    }
}
