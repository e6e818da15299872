package cn.com.brivitra.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET returning the body as text.
 */
public class HttpTools {

	public HttpTools(Context context) {
	}

	/**
	 * Returns the UTF-8 body, or null when the request fails or the answer is not 200.
	 */
	public String doGet(String url) {
		HttpURLConnection connection = null;
		try {
			// This blocks, so call it off the main thread. Timeouts, IO errors and non-200 answers
			// all give null, and the connection is closed in every case.
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s each to connect and to read, so a silent server ends in null rather than a
			// hang.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			input.close();
			return output.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
