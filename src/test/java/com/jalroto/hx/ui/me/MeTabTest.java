/*
 * Runs the Me tab of the main screen under Robolectric against the stub server that TestSupport
 * starts once per class. Before each test a fresh user is registered and logged in, its nickname
 * is saved locally, and MainAct is built. The tab is then found through MeJobs. Each test clicks
 * the tab's views and passes the results of the screens it starts back through MeJobs.answer, so
 * results travel the same way they would on a device. Results are checked in the tab's views, in
 * the locally stored user, and in the server's copy, which a second login returns.
 */
package com.jalroto.hx.ui.me;

import static com.jalroto.hx.ui.me.MeJobs.answer;
import static com.jalroto.hx.ui.me.MeJobs.dialogButton;
import static com.jalroto.hx.ui.me.MeJobs.open;
import static com.jalroto.hx.ui.me.MeJobs.openNext;
import static com.jalroto.hx.ui.me.MeJobs.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.hx.R;
import com.jalroto.hx.TestSupport;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.entity.YaoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.login.EditInputAct;
import com.jalroto.hx.ui.login.SelectAct;
import com.jalroto.hx.ui.main.IndexMeFrag;
import com.jalroto.hx.ui.main.MainAct;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.CommonItemView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The Me tab: the profile card, the avatar, the medication reminders, the health record and profile. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Set by setUp to the new user's phone, and used again to log in and read back what the server
     * stored.
     */
    private String phone;
    private MainAct main;
    private IndexMeFrag me;

    /**
     * The stub server is shared by every test in the class, so each test registers its own user
     * and one test's reminders or profile never show up in another.
     */
    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        // Order matters: the user must exist and be logged in, and the nickname must be saved
        // through UserUtil, all before MainAct is built, because the tab reads the stored user
        // when it shows.
        phone = TestSupport.newUser("123456");
        UserInfoEntity user = TestSupport.logIn(phone, "123456");
        user.nickname = "小明";
        UserUtil.saveUser(user);
        // setup() takes the activity through create, start and resume, so the tab's view exists
        // before meTab looks the tab up.
        main = Robolectric.buildActivity(MainAct.class).setup().get();
        me = MeJobs.meTab(main);
    }

    @Test
    public void theProfileCardIsSharedToWeChatAsAnImage() {
        // right_layer opens a share popup, and the shadow application's latest popup window is
        // that popup.
        me.getView().findViewById(R.id.right_layer).performClick();
        android.widget.PopupWindow window = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        // The log is cleared first, so only entries written after the share button is pressed are
        // scanned.
        org.robolectric.shadows.ShadowLog.clear();
        window.getContentView().findViewById(R.id.view_hy).performClick();
        boolean sent = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            // sent is ORed over every log entry, so one entry with a tag starting "MicroMsg" and a
            // message containing sendReq is enough. If none matches, the assertion message prints
            // the whole log.
            sent |= item.tag.startsWith("MicroMsg") && item.msg.contains("sendReq");
        }
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().toString(), sent);
    }

    /**
     * Reads a TextView in the tab's view by id. A view of any other type throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) me.getView().findViewById(id)).getText().toString();
    }

    /**
     * Writes a 64×48 RGB JPEG whose pixels are all zero, which gives real image bytes to upload.
     * Parent directories are made first because the target, such as a crop output path, may not
     * exist yet. ShareAndFeedbackTest also uses this.
     */
    static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void theCardShowsTheStoredUserAndANewAvatarIsUploadedAndSaved() throws Exception {
        assertEquals("小明", text(R.id.tv_name));
        // MainAct's own permission dialog (asked at start) has been answered
        Field asking = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        asking.setAccessible(true);
        // Activity keeps this private flag while a permission request is pending. Clearing it lets
        // the tab's own storage request be recorded as a new request instead of being held behind
        // MainAct's.
        asking.setBoolean(main, false);
        me.getView().findViewById(R.id.iv_head).performClick();
        // The photo menu is a private field of the fragment, so it is read by reflection to reach
        // its pick-photo button.
        Field f = IndexMeFrag.class.getDeclaredField("menuWindow");
        f.setAccessible(true);
        ((PopupWindow) f.get(me)).getContentView().findViewById(R.id.btn_pick_photo).performClick();
        // the storage permission is asked for by the tab, and its answer reaches the tab
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant goes to MainAct, not to the tab. The gallery intent the tab starts afterwards
        // shows that the answer was passed on to the fragment.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = MeJobs.forResult(main);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        // The gallery answer carries only a content Uri. The tab is expected to respond by
        // starting a crop request for it.
        answer(main, gallery, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = MeJobs.forResult(main);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // EXTRA_OUTPUT names the file the crop would write. The test writes a real JPEG there and
        // then answers with an empty intent, just as a crop app leaves its result in that file.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(out.getPath()));
        answer(main, crop, new Intent());

        // The upload runs asynchronously, so the test waits until the stored user's headportrait
        // is set.
        TestSupport.idleUntil("avatar saved", () -> UserUtil.getUser().headportrait != null);
        String url = UserUtil.getUser().headportrait;
        // The saved address must lie under the stub server's files/ path, which shows it came from
        // the server's upload reply.
        assertTrue(url, url.startsWith(TestSupport.server().baseUrl() + "files/"));
        assertEquals(url, TestSupport.logIn(phone, "123456").headportrait);

        // an upload the server refuses says why
        new SharedPrefsCookiePersistor(main).clear();
        // Clearing the cookie store just before this drops the login session, so this second crop
        // result triggers an upload that the server refuses.
        me.onActivityResult(1003, Activity.RESULT_OK, new Intent()); // the crop answers again (IndexMeFrag.CODE_RESULT_REQUEST)
        TestSupport.idleUntil("refusal shown", () -> "请先登录".equals(TestSupport.lastToast()));
    }

    private ListView reminders() {
        return me.getView().findViewById(R.id.lv_yao);
    }

    /** Opens the reminder at position (or a new one) from the tab. */
    private AddYaoAct openReminder(int position) {
        // A negative position means "add": the add button is pressed. Otherwise the list's item
        // click is fired with a null view and the adapter's id for that row.
        if (position < 0) {
            me.getView().findViewById(R.id.tv_yao_add).performClick();
        } else {
            reminders().performItemClick(null, position, reminders().getAdapter().getItemId(position));
        }
        // The tab starts AddYaoAct for a result, and open builds the screen from that recorded
        // intent.
        return open(AddYaoAct.class, MeJobs.forResult(main));
    }

    /**
     * Saving is asynchronous and the screen finishes only after the reply. So the test waits for
     * isFinishing, then hands the screen's result back to MainAct under the original request.
     */
    private void saveReminder(AddYaoAct act, Intent request, int id) {
        act.findViewById(id).performClick();
        TestSupport.idleUntil("saved", act::isFinishing);
        answer(main, request, act);
    }

    private void rename(AddYaoAct act, String name) {
        act.findViewById(R.id.name_item).performClick();
        // EditInputAct answers with its text in the "input" extra, which becomes the reminder's
        // name.
        answer(act, started(EditInputAct.class), new Intent().putExtra("input", name));
    }

    @Test
    public void medicationRemindersAreAddedEditedAndDeleted() throws Exception {
        AddYaoAct add = openReminder(-1);
        // The request MainAct started is kept here so it can be answered once the screen finishes.
        Intent request = add.getIntent();
        rename(add, "阿司匹林");
        add.findViewById(R.id.time_item).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:05 confirmed with the positive button is later saved as "08:05".
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.model_item).performClick();
        YaoTimeAct days = openNext(YaoTimeAct.class);
        // In the weekday checkboxes, child i stands for week i+1: checking children 0 and 2 gives
        // week_1 and week_3 here, and ["1","3"] on the server.
        LinearLayout weeks = days.findViewById(R.id.ll_weeks);
        ((CheckBox) weeks.getChildAt(0)).setChecked(true);
        ((CheckBox) weeks.getChildAt(2)).setChecked(true);
        // right_layer confirms the days, and answer passes the days screen's result back to
        // AddYaoAct.
        days.findViewById(R.id.right_layer).performClick();
        answer(add, days.getIntent(), days);
        // The chosen days are shown as their names joined by "、".
        assertEquals(add.getString(R.string.week_1) + "、" + add.getString(R.string.week_3), row(add, R.id.model_item));
        saveReminder(add, request, R.id.tv_save);

        // The tab reloads its list after the save result, so the test waits for the single new
        // row.
        TestSupport.idleUntil("list", () -> reminders().getCount() == 1);
        YaoEntity saved = (YaoEntity) reminders().getAdapter().getItem(0);
        assertEquals("阿司匹林", saved.medicineName);
        // weeks and times are stored as JSON arrays of strings, not as lists.
        assertEquals("[\"1\",\"3\"]", saved.weeks);
        assertEquals("[\"08:05\"]", saved.times);

        AddYaoAct edit = openReminder(0);
        rename(edit, "布洛芬");
        // The edit screen's own intent is the request MainAct started for it, so it is used to
        // answer.
        saveReminder(edit, edit.getIntent(), R.id.tv_save);
        TestSupport.idleUntil("renamed", () -> "布洛芬".equals(((YaoEntity) reminders().getAdapter().getItem(0)).medicineName));

        AddYaoAct del = openReminder(0);
        // On an existing reminder, right_layer is the delete action, and dialogButton(true)
        // confirms it.
        del.findViewById(R.id.right_layer).performClick();
        dialogButton(true);
        TestSupport.idleUntil("deleted", del::isFinishing);
        answer(main, del.getIntent(), del);
        TestSupport.idleUntil("empty list", () -> reminders().getCount() == 0);
    }

    @Test
    public void theRecordCardOpensTheFullHealthRecord() {
        // share_layer opens HealthAct, which shows the nickname saved in setUp.
        me.getView().findViewById(R.id.share_layer).performClick();
        HealthAct record = openNext(HealthAct.class);
        assertEquals("小明", ((TextView) record.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aRecordTooTallForTheDrawingCacheIsSharedWithoutACrash() {
        // three reminders of three times each make the record taller than the drawing cache allows
        for (int i = 0; i < 3; i++) {
            // The reminders are posted straight to the server with the session TestSupport holds,
            // without going through the UI. Each has two weekdays and three times.
            Map<String, Object> p = new HashMap<>();
            p.put("medicineName", "药" + i);
            p.put("weeks", "[\"1\",\"3\"]");
            p.put("times", "[\"08:00\",\"12:00\",\"20:00\"]");
            TestSupport.call("POST", HttpConstants.MEDICINE_ADD_URL, p);
        }
        me.getView().findViewById(R.id.share_layer).performClick();
        HealthAct record = openNext(HealthAct.class);
        ListView medicines = record.findViewById(R.id.lv_yao);
        // The record's medicine list loads asynchronously. The extra idle lets pending layout and
        // drawing tasks run before sharing.
        TestSupport.idleUntil("medicines", () -> medicines.getCount() == 3);
        MeJobs.idle();
        record.findViewById(R.id.right_layer).performClick();
        // The share popup's view_hy button asks for the share_layer image. The test passes only if
        // that click throws nothing.
        shadowOf(record.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_hy).performClick();
        MeJobs.idle();
        // the layer has no drawing cache to share, and the screen stays
        assertNull(record.findViewById(R.id.share_layer).getDrawingCache());
    }

    /**
     * health_item starts MeInfoEditAct for a result, and open builds it from that intent.
     */
    private MeInfoEditAct openProfile() {
        me.getView().findViewById(R.id.health_item).performClick();
        return open(MeInfoEditAct.class, MeJobs.forResult(main));
    }

    private static String row(Activity act, int id) {
        // Child 2 of a CommonItemView is the TextView that shows the row's value. A different
        // child layout breaks this helper.
        return ((TextView) ((CommonItemView) act.findViewById(id)).getChildAt(2)).getText().toString();
    }

    @Test
    public void theBloodTypeIsPickedKeptAsADraftAndSavedOnce() {
        MeInfoEditAct edit = openProfile();
        edit.findViewById(R.id.blood_item).performClick();
        SelectAct select = openNext(SelectAct.class);
        RecyclerView list = select.findViewById(R.id.rv_select);
        // Row 2 of the blood-type list is the one the later assertions expect as "AB型". The holder
        // exists only because SelectAct has been laid out.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        answer(edit, select.getIntent(), select);
        assertEquals("AB型", row(edit, R.id.blood_item));
        // back with a change: keep it as a draft
        edit.onBackPressed();
        // Confirming the back dialog keeps the change as a draft in UserUtil.getEdit and closes
        // the screen.
        dialogButton(true);
        assertTrue(edit.isFinishing());
        assertEquals("AB型", UserUtil.getEdit().bloodType);

        MeInfoEditAct again = openProfile();
        // Opening the profile again offers the draft, and confirming restores its blood type into
        // the row.
        dialogButton(true); // restore the draft
        assertEquals("AB型", row(again, R.id.blood_item));
        // right_layer saves. The screen finishes once the server replies, and then both the local
        // copy and the server's copy must hold the value.
        again.findViewById(R.id.right_layer).performClick();
        TestSupport.idleUntil("profile saved", again::isFinishing);
        assertEquals("AB型", UserUtil.getUser().bloodType);
        assertEquals("AB型", TestSupport.logIn(phone, "123456").bloodType);
        // a saved draft is not offered again
        assertNull(UserUtil.getEdit());
    }
}
