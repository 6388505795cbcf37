/*
 * Sends a report as a form-encoded POST signed by SignedRequest and reports the outcome through a
 * ReportCallback instead of a return value. upload configures the shared TokenManager, obtains a
 * token and calls postReport. If the response headers mark the token as rejected, upload fetches
 * one more token and posts once more. postReport builds a SignedRequest over the signature string
 * and the URL path, copies its headers onto an HttpURLConnection, writes the body and turns the
 * response into onResponse or onError. Each call opens and closes its own connection.
 */
package com.common.upgrade.report2;

import android.content.Context;

import com.common.upgrade.util.StringUtils;
import com.common.upgrade.util.Logger;
import com.common.upgrade.jwt.net.NetRequest.HttpMethod;
import com.common.upgrade.jwt.token.SignedRequest;
import com.common.upgrade.jwt.token.TokenManager;
import com.common.upgrade.jwt.token.TokenProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportUploader {

	private static final String LOG_TAG = "NetworkRequestManager";
	private static final String UPGRADE_APK_HOST = "update-server.example";
	private static final String UPGRADE_APK_HOST_WHITE_LIST = "uploadapk/auth/whitelist";
	private static final String UPGRADE_APK_HOST_UUID = "uploadapk/auth/uuid";
	private static final String DATA = "data";
	private static final String JWT_STATUS = "jwt-status";
	private static final String JWT_MESSAGE = "jwt-message";
	/**
	 * Used for both the connect and the read timeout: 30,000 ms, or 30 seconds, each.
	 */
	private static final int URL_CONNECTION_TIMEOUT_MILLIS = 30000;

	/**
	 * params is the body sent after data=, and signParams is the string signed in its place.
	 * callback may be null, since each call to it is guarded. The network request runs on the
	 * calling thread.
	 */
	public static void upload(Context context, String params, String signParams,
			final ReportCallback callback, String requestUrl) {

		// The shared TokenManager is set up on every call, before any token is requested, and it
		// gets the application context rather than the caller's.
		TokenManager tokenManager = TokenManager.getInstance();
		tokenManager.setContext(context.getApplicationContext());
		tokenManager.setHost(UPGRADE_APK_HOST);
		tokenManager.setWhitelistPath(UPGRADE_APK_HOST_WHITE_LIST);
		tokenManager.setUuidPath(UPGRADE_APK_HOST_UUID);

		TokenProvider tokenProvider = TokenProvider.getInstance();
		String token = tokenProvider
				.getToken(1);
		Logger.getInstance().debug(LOG_TAG, "token == " + token);
		// Without a token no request is sent at all, and the callback gets a single onError.
		if (StringUtils.isEmpty(token)) {
			Logger.getInstance().debug(LOG_TAG, "get token is null");
			if (callback != null) {
				callback.onError(new Exception("token is null"));
			}
			return;
		}

		boolean postReportRet = postReport(params, signParams, callback,
						requestUrl);

		// 如果端云端token不一致，客户端需要重新获取一遍token, 然后再发送一次请求。
		if (postReportRet) {
			// postReport returns true only for a token rejection, so one fresh token is fetched
			// and the same request is sent again. A second rejection ends in "retry fail", and an
			// empty retry token in "retry token is null".
			String retryToken = tokenProvider
					.getToken(2);
			if (!StringUtils.isEmpty(retryToken)) {
				Logger.getInstance().debug(LOG_TAG, "retry token == " + retryToken);
				postReportRet = postReport(params, signParams, callback,
						requestUrl);
				if (postReportRet) {
					if (callback != null) {
						callback.onError(new Exception("retry fail"));
					}
				}
			} else {
				Logger.getInstance().debug(LOG_TAG, "retry token is null");
				if (callback != null) {
					callback.onError(new Exception("retry token is null"));
				}
			}
		}
	}

	/**
	 * The stream is closed even when the write throws; the IOException then reaches the catch in
	 * postReport and becomes onError.
	 */
	private static void writeBody(HttpURLConnection connection, byte[] body)
			throws IOException {

		OutputStream out = connection.getOutputStream();
		if (out == null) {
			return;
		}
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns true only for a 2xx response whose jwt-status marks the token as rejected, and in
	 * that case leaves the callback untouched. Every false return comes after the callback, if
	 * any, has received onResponse or onError, so the caller must not report again.
	 */
	private static boolean postReport(String params, String signatureParams,
					final ReportCallback callback, String requestUrl) {
		// The JSON text follows data= as is, while the signed query parameter under the same key
		// carries signatureParams.
		String totalParams = "data=" + params;

		SignedRequest signedRequest = new SignedRequest();
		signedRequest.setMethod(HttpMethod.POST);
		Logger.getInstance().debug(LOG_TAG, "signatureParams = " + signatureParams);
		signedRequest.addQueryParam(DATA, signatureParams);

		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(requestUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(URL_CONNECTION_TIMEOUT_MILLIS);
			conn.setReadTimeout(URL_CONNECTION_TIMEOUT_MILLIS);

			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// Content-Length counts the bytes from the platform default charset, not the
			// characters of the string.
			byte[] body = totalParams.getBytes();

			conn.setRequestProperty("Connection", "close");
			// identity asks the server not to compress the response, so the raw bytes read below
			// are the body itself.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// A single segment holds the whole URL path, e.g. /uploadapk/jwt/apkstatistics for the
			// report URL. The signed headers are copied after the fixed ones, so a signed header
			// with the same name replaces the fixed value.
			List<String> pathSegments = new ArrayList<String>();
			pathSegments.add(url.getPath());

			signedRequest.setPathSegments(pathSegments);

			signedRequest.createRequest();

			Map<String, String> headers = signedRequest.getHeaders();
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}

			// Written only after every header is set, because getOutputStream connects and
			// HttpURLConnection rejects new request properties once connected.
			writeBody(conn, body);

			int rc = conn.getResponseCode();
			if (rc >= 200 && rc < 300) {
				// A missing or non-numeric header yields -1. Integer division maps -1000 through
				// -1999 to 1 (e.g. -1500 / -1000 = 1), while -1 gives 0 and -2000 gives 2. Only
				// those values and -999 count as a rejection.
				int jwtStatus = conn.getHeaderFieldInt(JWT_STATUS, -1);
				String jwtMessage = conn.getHeaderField(JWT_MESSAGE);
				Logger.getInstance().debug(LOG_TAG, "jwtStatus == " + jwtStatus);
				Logger.getInstance().debug(LOG_TAG, "jwtMessage == " + jwtMessage);
				// the server rejected the token; returning true lets the caller retry
				if (jwtStatus == -999
						|| jwtStatus / -1000 == 1) {
					return true;
				} else {
					inputStream = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int ch;
					// Reads one byte per call until end of stream; the bytes are decoded as UTF-8
					// below.
					while ((ch = inputStream.read()) != -1) {
						baos.write(ch);
					}
					// An empty body ends in onError. Malformed JSON falls to the generic catch and
					// reaches onError too.
					String data = new String(baos.toString("UTF-8"));
					Logger.getInstance().debug(LOG_TAG, "[Response result] : " + data);
					JSONObject jsonObject;
					if (!StringUtils.isEmpty(data)) {
						jsonObject = new JSONObject(data);
						if (callback != null) {
							// An exception thrown from onResponse lands in the generic catch, so
							// the callback then also gets onError.
							callback.onResponse(jsonObject);
						}
					} else if (callback != null) {
						callback.onError(new Exception("empty response"));
					}
				}
			} else {
				Logger.getInstance().debug(LOG_TAG, "[Response fail code] : " + rc);
				if (callback != null) {
					callback.onError(new Exception("request error code = " + rc));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} catch (java.net.SocketTimeoutException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(e);
			}
			return false;
		} finally {
			// Runs on every path, the early true return included, so the stream is closed and the
			// connection disconnected; a failure while closing is only printed.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after a non-rejecting 2xx or a non-2xx response, both already reported to the
		// callback.
		return false;
	}
}
