/*
 * Fills in the failure dialog of surgery 1's detail and sends it three times: an empty form and an
 * e-mail address without a domain are each refused with their own toast and send nothing, and the
 * complete form closes the dialog and reaches the stub server's reports list with every field
 * unchanged.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Reporting wrong data of a surgery from its detail screen. */
@RunWith(AppTestRunner.class)
public class FailureReportTest {

    /**
     * Sets the text of an EditText in the dialog directly, as typing would.
     */
    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void send(Dialog dialog) throws InterruptedException {
        dialog.findViewById(R.id.send_failure_button_container).performClick();
        // Waits on an always-true condition, so each send is followed by one App.waitFor pass
        // before the toast is read.
        waitFor(() -> true);
    }

    @Test
    public void incompleteReportsAreRefusedAndACompleteOneReachesTheServer() throws Exception {
        SurgeryDetailActivity detail = App.openDetail(1);
        // The mobile row becomes visible once the second load of surgery 1 is done.
        waitFor(() -> detail.findViewById(R.id.detailMobileContainer).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.detailFailureContainer).performClick();
        waitFor(() -> dialogFragment(detail, "failure_dialog") != null);
        Dialog dialog = dialogFragment(detail, "failure_dialog");

        send(dialog);
        assertEquals(detail.getString(R.string.failure_empty_fields), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.name_send_failure, "Muster");
        type(dialog, R.id.forename_send_failure, "Max");
        // An address with nothing after the @ passes the empty-field check but fails the e-mail
        // check, so nothing is sent.
        type(dialog, R.id.failure_user_email, "max.muster@");
        type(dialog, R.id.failure_user_description, "Die Praxis ist umgezogen.");
        send(dialog);
        assertEquals(detail.getString(R.string.failure_email_field), ShadowToast.getTextOfLatestToast());
        assertTrue(App.server().reports.isEmpty());

        type(dialog, R.id.failure_user_email, "max.muster@example.org");
        send(dialog);
        // The thank-you toast is waited for rather than read at once; after it the dialog is
        // closed and the server holds exactly one report, with the surgery id as the string "1".
        waitFor(() -> detail.getString(R.string.failure_thank).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!dialog.isShowing());
        assertEquals(1, App.server().reports.size());
        Map<String, String> report = App.server().reports.get(0);
        assertEquals("1", report.get("id"));
        assertEquals("Muster", report.get("name"));
        assertEquals("Max", report.get("forename"));
        assertEquals("max.muster@example.org", report.get("email"));
        assertEquals("Die Praxis ist umgezogen.", report.get("description"));
    }
}
