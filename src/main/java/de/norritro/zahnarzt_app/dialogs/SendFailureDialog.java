/*
 * Builds a custom dialog with no title in which the user reports wrong data of the selected
 * surgery. The form is checked on the main thread and sent from a background task. The send button
 * reads the four fields trimmed and keeps the dialog open with a toast while one is empty or the
 * lowercased email fails the pattern. Otherwise it starts SendFailureTask with the surgery id as
 * the first value. The task's result then decides whether the dialog closes with a thank-you toast
 * or stays open for another try.
 */
package de.norritro.zahnarzt_app.dialogs;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.SurgeryDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lets the user report wrong data of the shown surgery: name, forename, email and a description
 * are required, the email must be well-formed; the report is posted to Constants.URL_FAILURE_MAIL.
 */
public class SendFailureDialog extends DialogFragment {

	private static final String LOG_TAG = "KZBV SendFailure Dialog";
	/**
	 * Kept in a field so textOf, the cancel button and onPostExecute can reach its views and
	 * dismiss it.
	 */
	Dialog dialog;
	/**
	 * Gives the context for the dialog and its toasts, and the selected surgery whose id is
	 * reported.
	 */
	SurgeryDetailActivity surgeryDetailActivity;

	public SendFailureDialog(SurgeryDetailActivity surgeryDetailActivity) {
		this.surgeryDetailActivity = surgeryDetailActivity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(surgeryDetailActivity);
		// A window feature must be requested before setContentView, or Android throws, so this
		// order is required.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_send_failure);

		dialog.findViewById(R.id.send_failure_button_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = textOf(R.id.name_send_failure);
				String forename = textOf(R.id.forename_send_failure);
				String email = textOf(R.id.failure_user_email);
				String description = textOf(R.id.failure_user_description);
				// The values are already trimmed, so a field holding only spaces counts as empty.
				if (name.equals("") || forename.equals("") || email.equals("") || description.equals("")) {
					Toast.makeText(surgeryDetailActivity, R.string.failure_empty_fields, Toast.LENGTH_SHORT).show();
				} else if (!email.toLowerCase().matches(Constants.REGEX_EMAIL)) {
					Toast.makeText(surgeryDetailActivity, R.string.failure_email_field, Toast.LENGTH_SHORT).show();
				} else {
					// The order of these values must match the names array in doInBackground: id,
					// name, forename, email, description.
					new SendFailureTask().execute(String.valueOf(surgeryDetailActivity.getSelectedSurgery().getId()),
							name, forename, email, description);
				}
			}
		});

		dialog.findViewById(R.id.cancel_failure_button_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Precondition: the content view is set and the id belongs to an EditText in it. The result is
	 * the trimmed text.
	 */
	private String textOf(int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString().trim();
	}

	/**
	 * Posts id, name, forename, email and description; the thanks show and the dialog closes when
	 * the server took the report.
	 */
	private class SendFailureTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... fields) {
			// Index i pairs names[i] with fields[i], so at least five values must come, in this
			// order.
			String[] names = {"id", "name", "forename", "email", "description"};
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (int i = 0; i < names.length; i++) {
				pairs.add(new BasicNameValuePair(names[i], fields[i]));
			}
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(Constants.URL_FAILURE_MAIL);
				// Encoded as UTF-8, so umlauts in names and description reach the server intact.
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				HttpResponse response = client.execute(post);
				// Only status 200 counts as sent; any other status gives false and leads to the
				// no-internet toast.
				return response.getStatusLine().getStatusCode() == 200;
			} catch (IOException e) {
				Log.e(LOG_TAG, "report failed: " + e.getMessage());
				return false;
			} finally {
				// The finally block shuts the client down after success, a refused report and an
				// IOException alike.
				client.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Runs on the main thread. On failure the dialog stays open with its input, so the
			// user can send again.
			if (sent) {
				Toast.makeText(surgeryDetailActivity, R.string.failure_thank, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			} else {
				Toast.makeText(surgeryDetailActivity, R.string.toast_no_internet, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
