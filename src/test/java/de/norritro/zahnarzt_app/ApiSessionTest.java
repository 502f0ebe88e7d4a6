/*
 * Robolectric tests of the API session against the stub server. A refused login gives no client,
 * and the detail screen then shows the API-unavailable toast, keeps its database fields and hides
 * the mobile row. A session that expires once makes the detail screen log in again, so the mobile
 * number shows after two logins.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The API session rules the data check, the downloads and the detail screen rest on. */
@RunWith(AppTestRunner.class)
public class ApiSessionTest {

    @Test
    public void aRefusedLoginGivesNoClientAndTheDetailKeepsItsListData() throws Exception {
        // Changes the password the stub server expects, so the app's fixed credentials fail, as
        // the assertNull below checks.
        App.server().password = "geändert";
        assertNull(HttpAPIMethods.login());

        SurgeryDetailActivity detail = App.openDetail(1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.detail_failure_api_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("Zahnarztpraxis am Markt", ((TextView) detail.findViewById(R.id.detailPracticeName)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.detailMobileContainer).getVisibility());
    }

    @Test
    public void anExpiredSessionLogsInAgain() throws Exception {
        App.server().sessionsToExpire.set(1);
        SurgeryDetailActivity detail = App.openDetail(1);
        waitFor(() -> detail.findViewById(R.id.detailMobileContainer).getVisibility() == View.VISIBLE);
        assertEquals("Mobil: 0171 1002003", ((TextView) detail.findViewById(R.id.detailMobile)).getText().toString());
        // Two logins: the first session expired, and the second one served the detail request.
        assertEquals(2, App.server().logins.get());
    }
}
