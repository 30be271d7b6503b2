package com.jalroto.hx.ui.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.main.IndexMeFrag;
import com.jalroto.hx.ui.main.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Moves between the Me tab's screens as a user does: the started screen, its answer, dialogs. */
final class MeJobs {

    private MeJobs() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Me tab inside MainAct, as the bottom button opens it. */
    static IndexMeFrag meTab(MainAct main) {
        main.findViewById(R.id.btn_me).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof IndexMeFrag) {
                return (IndexMeFrag) f;
            }
        }
        throw new AssertionError("no Me tab");
    }

    /** The next started screen, which must be of class c (others started meanwhile are skipped). */
    static Intent started(Class<?> c) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + c.getSimpleName());
    }

    /** The next screen started for a result (permission dialogs skipped). */
    static Intent forResult(Activity from) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) {
                return r.intent;
            }
        }
        throw new AssertionError("nothing started for a result");
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        T act = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return act;
    }

    static <T extends Activity> T openNext(Class<T> c) {
        return open(c, started(c));
    }

    /** Hands the finished screen's answer back to the screen that started it with request. */
    static void answer(Activity caller, Intent request, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(caller).receiveResult(request, s.getResultCode(), s.getResultIntent());
        idle();
    }

    static void answer(Activity caller, Intent request, Intent data) {
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        idle();
    }

    /** Presses the positive (true) or negative button of the dialog shown last. */
    static void dialogButton(boolean positive) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(true, d != null && d.isShowing());
        View b = ((MaterialDialog) d).getActionButton(positive ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
        b.performClick();
        idle();
    }
}
