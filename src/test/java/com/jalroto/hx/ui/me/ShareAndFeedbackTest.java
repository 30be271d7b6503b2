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

import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

import cn.finalteam.rxgalleryfinal.ui.GalleryPickerActivity;

/** Sharing the data with an authorized id (MeShareAct, AuthorizationAct) and sending feedback with pictures. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndFeedbackTest {

    private Context app;

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String phone = TestSupport.newUser("123456");
        TestSupport.logIn(phone, "123456");
    }

    private AuthorizationAct addScreen(MeShareAct share, String id) {
        share.findViewById(R.id.right_layer).performClick();
        AuthorizationAct add = open(AuthorizationAct.class, forResult(share));
        ((EditText) add.findViewById(R.id.et_input)).setText(id);
        add.findViewById(R.id.tv_add).performClick();
        return add;
    }

    @Test
    public void anIdIsAuthorizedListedAndRevoked() {
        MeShareAct share = open(MeShareAct.class, new Intent(app, MeShareAct.class));
        ListView list = share.findViewById(R.id.lv_data);
        AuthorizationAct add = addScreen(share, "10001");
        TestSupport.idleUntil("added", add::isFinishing);
        answer(share, add.getIntent(), add);
        TestSupport.idleUntil("listed", () -> list.getCount() == 1);
        TextView id = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_id);
        assertTrue(id.getText().toString(), id.getText().toString().contains("10001"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        dialogButton(true);
        // the list tells its view when the last row goes
        TestSupport.idleUntil("revoked", () -> list.getCount() == 0);
        assertEquals("已取消授权", TestSupport.lastToast());
    }

    @Test
    public void anUnknownIdIsRefusedAndTheScreenStays() {
        MeShareAct share = open(MeShareAct.class, new Intent(app, MeShareAct.class));
        AuthorizationAct add = addScreen(share, "99999");
        TestSupport.idleUntil("refused", () -> "该授权ID不存在".equals(TestSupport.lastToast()));
        assertFalse(add.isFinishing());
    }

    /** The device's pictures as the media store lists them. */
    public static class Pictures extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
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
        images.measure(0, 0);
        images.layout(0, 0, 1000, 300);
        images.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.show_feedback_image).performClick();
    }

    /** Picks the one picture through the gallery picker. */
    private void pickPicture(RecyclerView images) {
        tapCell(images, images.getAdapter().getItemCount() - 1); // the add cell
        GalleryPickerActivity picker = openNext(GalleryPickerActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        TestSupport.idleUntil("pictures", () -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick(); // done
        MeJobs.idle();
    }

    @Test
    public void feedbackWithAPictureIsPreviewedRemovedAndSent() throws Exception {
        File picture = new File(app.getCacheDir(), "photo.jpg");
        MeTabTest.writeJpeg(picture);
        Pictures.path = picture.getPath();
        ShadowContentResolver.registerProviderInternal("media", new Pictures());
        SendFeedBackAct feedback = open(SendFeedBackAct.class, new Intent(app, SendFeedBackAct.class));
        ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("心率曲线很清楚");
        RecyclerView images = feedback.findViewById(R.id.image_lists);

        pickPicture(images);
        assertEquals(2, images.getAdapter().getItemCount());
        tapCell(images, 0);
        Intent preview = forResult(feedback);
        ShowImageActivity shown = open(ShowImageActivity.class, preview);
        shown.findViewById(R.id.right_layer).performClick();
        dialogButton(true); // delete it
        answer(feedback, preview, shown);
        assertEquals(1, images.getAdapter().getItemCount());

        pickPicture(images);
        feedback.findViewById(R.id.sentBt).performClick();
        TestSupport.idleUntil("sent", feedback::isFinishing);
        MeJobs.started(FeedBackSuccessfulActivity.class);
    }

    @Test
    public void leavingWrittenFeedbackAsksFirst() {
        SendFeedBackAct feedback = open(SendFeedBackAct.class, new Intent(app, SendFeedBackAct.class));
        ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("草稿");
        feedback.findViewById(R.id.left_layer).performClick();
        dialogButton(false); // cancel keeps the text
        assertFalse(feedback.isFinishing());
        feedback.findViewById(R.id.left_layer).performClick();
        dialogButton(true); // exit
        assertTrue(feedback.isFinishing());
    }
}
