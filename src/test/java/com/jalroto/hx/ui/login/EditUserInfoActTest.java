/*
 * Drives EditUserInfoAct, the profile editor, through its inputs and saves against the stub
 * server. answer builds a started screen, lets a lambda act on it, then returns that screen's
 * result code and intent to the editor as the framework would. pick sets the PickerView in the
 * latest dialog and confirms it, and withText finds a view by its text. pickAvatar grants storage
 * access, opens the gallery from the avatar popup, and answers the gallery request and then the
 * crop request with small JPEGs. The tests check the saved profile by logging in again, check that
 * a failed save hides the loading view and shows why, and check how the camera path asks for
 * permissions.
 */
package com.jalroto.hx.ui.login;

import static com.jalroto.hx.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.constants.Constants;
import com.jalroto.hx.ui.me.Guide3Act;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.PickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The first-run profile: every field through its picker, the avatar from the gallery, save, guide, main. */
@RunWith(RobolectricTestRunner.class)
public class EditUserInfoActTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the intent off the queue, so successive calls return successive started activities and
     * then null, which the last loop relies on.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the started screen for its result and hands the result back to the editor. */
    private void answer(Activity editor, Intent started, Class<? extends Activity> screen, Action act) {
        Activity a = Robolectric.buildActivity(screen, started).setup().get();
        act.on(a);
        // receiveResult calls onActivityResult with the request code the editor used for started,
        // so the editor handles it as if the screen had returned.
        shadowOf(editor).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    private interface Action {
        void on(Activity a);
    }

    private static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((PickerView) d.findViewById(R.id.pv_bottom_select)).setSelected(index);
        d.findViewById(R.id.tv_bottom_confirm).performClick();
    }

    private static View withText(View v, String text) {
        // contentEquals accepts any CharSequence, so spanned text matches too; the tree is
        // searched depth first and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void writeJpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 16x16 JPEG is enough for the editor to decode as an image.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks an image in the gallery and crops it, as the avatar's menu does. */
    private void pickAvatar(EditUserInfoAct editor) throws Exception {
        // Granted first so the gallery choice goes ahead without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.iv_head).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        Intent gallery = next();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        // The gallery answers with a file URI; the editor then starts a crop whose EXTRA_OUTPUT
        // names where the cropped image goes, so a JPEG is written there before the crop result is
        // returned.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = next();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writeJpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's mode: the avatar is decoded by native code
    public void firstRunProfileIsSavedWithAvatarThenGuideThenMain() throws Exception {
        TestSupport.server();
        String phone = TestSupport.newUser("abc123");
        TestSupport.logIn(phone, "abc123");
        // A static flag shared across tests; set so the editor runs as a first run, and checked
        // after saving to still be true.
        Constants.IS_NEW_USER = true;
        EditUserInfoAct editor = Robolectric.buildActivity(EditUserInfoAct.class).setup().get();
        editor.findViewById(R.id.icon_cha).performClick();
        assertEquals("the tips banner closes", View.GONE, ((View) editor.findViewById(R.id.icon_cha).getParent()).getVisibility());

        editor.findViewById(R.id.nick_layer).performClick();
        // The nickname is typed with a trailing space, and the saved nickname is compared without
        // it.
        answer(editor, next(), EditInputAct.class, a -> {
            ((EditText) a.findViewById(R.id.et_input)).setText("小明 ");
            a.findViewById(R.id.right_layer).performClick();
        });
        editor.findViewById(R.id.sex_layer).performClick();
        answer(editor, next(), SelectAct.class, a -> {
            RecyclerView list = a.findViewById(R.id.rv_select);
            // A RecyclerView outside a laid-out window has no children; measuring and laying it
            // out creates the view holders, so position 1 can be clicked, which later reads back
            // as gender 2.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
        });
        editor.findViewById(R.id.height_layer).performClick();
        // Picker index 85 reads back as 175 below, so the height list starts at 90 in steps of 1.
        pick(175 - 90);
        editor.findViewById(R.id.weight_layer).performClick();
        // (70.5 - 30) * 2 = 81, and 70.5 reads back below, so the weight list runs from 30 in
        // steps of 0.5.
        pick((int) ((70.5f - 30) * 2));
        editor.findViewById(R.id.bir_layer).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        // The date dialog is confirmed with its preset date, found through the confirm label; the
        // server then holds 1990-01-01.
        withText(date.getWindow().getDecorView(), editor.getString(R.string.bottom_select_confirm)).performClick();

        // avatar: gallery, crop, then uploaded on save
        pickAvatar(editor);

        editor.findViewById(R.id.right_layer).performClick();
        // Saving uploads the avatar and the profile over the network, so the looper is idled until
        // the guide starts.
        idleUntil("saved", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent guide = next();
        assertEquals(Guide3Act.class.getName(), guide.getComponent().getClassName());
        assertTrue("the report tab still shows the new user its layer", Constants.IS_NEW_USER);

        assertEquals("小明", UserUtil.getUser().nickname);
        // Logging in again returns the profile as the server stored it.
        UserInfoEntity onServer = TestSupport.logIn(phone, "abc123");
        assertEquals("小明", onServer.nickname);
        assertEquals(2, onServer.gender);
        assertEquals(175f, onServer.height, 0);
        assertEquals(70.5f, onServer.weight, 0);
        assertEquals("1990-01-01", UserUtil.formatBirthday(onServer.birthday));
        // The value itself is the failure message, so a failing run shows the stored URL.
        assertTrue(onServer.headportrait, onServer.headportrait.contains("/files/"));

        // The guide's right button opens MainAct and finishes the guide.
        Activity g = Robolectric.buildActivity(Guide3Act.class, guide).setup().get();
        g.findViewById(R.id.right_layer).performClick();
        assertEquals(MainAct.class.getName(), next().getComponent().getClassName());
        assertTrue(g.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSaveThatStopsAfterTheAvatarUploadEndsItsLoadingAndSaysWhy() throws Exception {
        TestSupport.server();
        EditUserInfoAct editor = Robolectric.buildActivity(EditUserInfoAct.class).setup().get();
        pickAvatar(editor);
        // without a session the server refuses the upload
        editor.findViewById(R.id.right_layer).performClick();
        // With no login there is no session, so the server's refusal text is shown, and
        // loadingPager must be hidden again afterwards.
        idleUntil("refusal shown", () -> "请先登录".equals(TestSupport.lastToast()));
        assertEquals(View.GONE, editor.loadingPager.getVisibility());

        // with one the upload succeeds, and the profile, still without a nickname, is not sent
        TestSupport.logIn(TestSupport.newUser("abc123"), "abc123");
        // With a session the upload passes, but the missing nickname stops the save before the
        // profile is sent, and the loading view must still end hidden.
        editor.findViewById(R.id.right_layer).performClick();
        idleUntil("nickname asked", () -> editor.getString(R.string.user_nick_hint).equals(TestSupport.lastToast()));
        assertEquals(View.GONE, editor.loadingPager.getVisibility());
    }

    @Test
    public void cameraAsksForItsPermissionsAndACancelledGalleryRequestIsHarmless() throws Exception {
        // Mounted external storage is where the camera capture file is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditUserInfoAct editor = Robolectric.buildActivity(EditUserInfoAct.class).setup().get();
        editor.findViewById(R.id.iv_head).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        // The camera asks for both permissions in this order; answering with two zeros
        // (PERMISSION_GRANTED) lets it start the capture.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output is a content URI under the app's provider authority rather than a file URI.
        assertEquals("com.jalroto.hx.hx", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The capture is simulated by writing the file the editor expects in external storage,
        // then returning RESULT_OK with no data.
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "temp_head_image.jpg"));
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = next();
        assertEquals("the capture is cropped through its own URI", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());

        editor.findViewById(R.id.iv_head).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        asked = shadowOf(editor).getLastRequestedPermission();
        // An empty grant array, as from a cancelled request, must start no gallery; the loop
        // drains every queued start and checks that none is a pick.
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        for (Intent i = next(); i != null; i = next()) {
            assertNotEquals(Intent.ACTION_PICK, i.getAction());
        }
    }
}
