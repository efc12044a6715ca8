/*
 * Shows each dialog of the dialog2 package on a FragmentActivity built by Robolectric and drives
 * it through its buttons. show commits the fragment and runs the main looper so the dialog's view
 * exists. click runs the looper again so dismissals and posted callbacks finish before the
 * asserts. Callbacks are counted with AtomicIntegers, and the preferences singleton is read to see
 * what the marketing dialogs stored. The one test that needs background work run inline replaces
 * ThreadUtils.executor, which tearDown resets.
 */
package com.alraro.lollicam.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.database.tables.CategoryTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private FragmentActivity activity;
    private AppPreferences pref;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pref = AppPreferences.getInstance(activity);
    }

    @After
    public void tearDown() {
        // The executor is a static field, so the inline one set in the marketing-name test must
        // not reach later tests.
        ThreadUtils.executor = null;
    }

    private static void idle() {
        // This runs every task queued on the main looper, including the fragment transaction that
        // show commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        idle();
        // This is the fragment's content view, where the test looks up the dialog's widgets.
        return dialog.getView();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void popupDialogRunsItsNoCallbackOnce() {
        final AtomicInteger yes = new AtomicInteger();
        final AtomicInteger no = new AtomicInteger();
        Runnable onYes = yes::incrementAndGet;
        Runnable onNo = no::incrementAndGet;

        PopupDialog byNo = new PopupDialog();
        // With 3 as the last argument the no button reads Cancel; with 2, below, it reads Later.
        byNo.setContent("Delete?", "", 3);
        byNo.setOnYesListener(onYes);
        byNo.setOnNoListener(onNo);
        View root = show(byNo);
        assertEquals("Delete?", text(root, R.id.dialog_msg));
        assertEquals("Cancel", text(root, R.id.dialog_btn_no));
        // The no button both dismisses the dialog and runs the no callback once.
        click(root, R.id.dialog_btn_no);
        assertFalse(byNo.isAdded());
        assertEquals(1, no.get());

        // dismissed by other means (back): the no-callback runs, once
        PopupDialog byBack = new PopupDialog();
        byBack.setContent("Later?", "sub", 2);
        byBack.setOnNoListener(onNo);
        root = show(byBack);
        assertEquals("Later", text(root, R.id.dialog_btn_no));
        // Cancelling stands for the back key. The no callback runs once here, making two in all.
        byBack.getDialog().cancel();
        idle();
        assertEquals(2, no.get());

        PopupDialog byYes = new PopupDialog();
        byYes.setOnYesListener(onYes);
        byYes.setOnNoListener(onNo);
        // The yes button runs only the yes callback, so the no count stays at 2 after this
        // dismissal.
        click(show(byYes), R.id.dialog_btn_yes);
        assertEquals(1, yes.get());
        assertEquals(2, no.get());
    }

    @Test
    public void okPopupAndProgressDialogs() {
        ProgressDialogFragment progress = ProgressDialogFragment.newInstance("Downloading");
        View root = show(progress);
        // Progress set after show updates both the percent text and the seek bar, with 40 giving
        // 40%.
        progress.setProgress(40);
        assertEquals("Downloading", text(root, R.id.textViewDescription));
        assertEquals("40%", text(root, R.id.textViewPercent));
        assertEquals(40, ((SeekBar) root.findViewById(R.id.seekBarProgressBar)).getProgress());
        progress.dismiss();
        idle();

        // LoadingDialog is a plain Dialog built on the activity, shown and dismissed directly.
        LoadingDialog loading = new LoadingDialog(activity);
        loading.show();
        assertTrue(loading.isShowing());
        loading.dismiss();

        // With false, OK only closes the dialog. The true case below also finishes the activity.
        OkPopupDialog keep = OkPopupDialog.newInstance("Low memory", false);
        root = show(keep);
        assertEquals("Low memory", text(root, R.id.dialog_msg));
        click(root, R.id.dialog_btn_ok);
        assertFalse(keep.isAdded());
        assertFalse(activity.isFinishing());

        click(show(OkPopupDialog.newInstance("Fatal", true)), R.id.dialog_btn_ok);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeDialogsShowOnlyTheButtonsWithActions() {
        final AtomicInteger runs = new AtomicInteger();
        Runnable action = runs::incrementAndGet;

        NoticeOkDialog ok = new NoticeOkDialog();
        ok.setMessage("Allow location");
        // An OK dialog runs its action and closes when the OK button is pressed.
        ok.setOkAction(action);
        View root = show(ok);
        assertEquals("Allow location", text(root, R.id.dialog_msg));
        click(root, R.id.dialog_btn_ok);
        assertEquals(1, runs.get());
        assertFalse(ok.isAdded());

        NoticeYesNoDialog yesNo = new NoticeYesNoDialog();
        yesNo.setMessage("Update now?");
        // Only a no action is set, so the yes button is hidden.
        yesNo.setNoAction(action);
        root = show(yesNo);
        assertEquals(View.GONE, root.findViewById(R.id.dialog_btn_yes).getVisibility());
        click(root, R.id.dialog_btn_no);
        assertEquals(2, runs.get());
        assertFalse(yesNo.isAdded());
    }

    @Test
    public void marketingNameDialogSwitchesModeAndClearsCategories() {
        // Background work runs inline, so the categories are cleared by the time the asserts run.
        ThreadUtils.executor = Runnable::run;
        // A category row is inserted straight into SQLite so the test can watch the dialog clear
        // it.
        DatabaseManager.getInstance(activity).getWritable()
                .execSQL("INSERT INTO category (category_id, category_no, title) VALUES (?, ?, ?)",
                        new Object[] {"C1", 1, "Old"});
        assertTrue(CategoryTable.hasCategory(activity, "C1"));

        MarketingNameDialog dialog = new MarketingNameDialog();
        View root = show(dialog);
        ((EditText) root.findViewById(R.id.editTextMarketingName)).setText("expo");
        // Confirming stores the entered name as the marketing mode and removes the stored
        // categories.
        click(root, R.id.dialog_btn_yes);

        assertEquals("expo", pref.getMarketingModeEnable());
        assertFalse(CategoryTable.hasCategory(activity, "C1"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void marketingCodeDialogStoresAndClearsTheCode() {
        final AtomicInteger dismissed = new AtomicInteger();
        DialogInterface.OnDismissListener onDismiss = d -> dismissed.incrementAndGet();

        // an empty code only closes the dialog
        MarketingCodeDialog empty = MarketingCodeDialog.newInstance(null);
        empty.setDismissListener(onDismiss);
        View root = show(empty);
        assertEquals("", text(root, R.id.marketing_code_edittext));
        // With the field empty, OK stores nothing, leaves the registered flag off and does not
        // reach the dismiss listener.
        click(root, R.id.marketing_ok_button);
        assertFalse(pref.isMarketingAmwayRegistered());
        assertEquals(0, dismissed.get());

        MarketingCodeDialog code = MarketingCodeDialog.newInstance("A123");
        code.setDismissListener(onDismiss);
        // A filled-in code is stored and marks the user as registered. It also shows a toast and
        // calls the dismiss listener once.
        click(show(code), R.id.marketing_ok_button);
        assertEquals("A123", pref.getMarketingAmwayCode());
        assertTrue(pref.isMarketingAmwayRegistered());
        assertEquals("Member code registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dismissed.get());

        MarketingCodeDialog nonMember = MarketingCodeDialog.newInstance("A123");
        nonMember.setDismissListener(onDismiss);
        // The non-member button clears the stored code but keeps the registered flag, and it shows
        // its own toast.
        click(show(nonMember), R.id.marketing_non_button);
        assertEquals("", pref.getMarketingAmwayCode());
        assertTrue(pref.isMarketingAmwayRegistered());
        assertEquals("Member code changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dismissed.get());
        assertFalse(nonMember.isAdded());
    }
}
