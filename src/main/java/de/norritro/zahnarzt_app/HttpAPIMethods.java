package de.norritro.zahnarzt_app;

import android.util.Log;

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
import org.apache.http.util.EntityUtils;

/**
 * Session handling of the web API: login gives a client that keeps the session cookie for the
 * following requests, logout ends the session and closes the client.
 */
public class HttpAPIMethods {

	private static final String LOG_TAG = "KZBV HttpAPIMethods";

	/**
	 * @return a logged-in client, or null when the API refused the login or can't be reached
	 */
	public static HttpClient login() {
		HttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(Constants.API_EMAIL_FIELD, Constants.API_EMAIL));
			nameValuePairs.add(new BasicNameValuePair(Constants.API_PASSWORD_FIELD, Constants.API_PASSWORD));
			HttpPost httpPost = new HttpPost(Constants.URL_API_LOGIN);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(httpPost);
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				return client;
			}
			Log.e(LOG_TAG, "login refused: " + response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			Log.e(LOG_TAG, "login failed: " + e.getMessage());
		}
		client.getConnectionManager().shutdown();
		return null;
	}

	public static void logout(HttpClient client) {
		if (client == null) {
			return;
		}
		try {
			HttpResponse response = client.execute(new HttpPost(Constants.URL_API_LOGOUT));
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			Log.e(LOG_TAG, "logout failed: " + e.getMessage());
		}
		client.getConnectionManager().shutdown();
	}
}
