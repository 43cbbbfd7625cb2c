package com.syvotec.linx.rest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads one file with form fields as a multipart/form-data POST (file part "file") and returns
 * the reply body; getResponseCode gives the HTTP status afterwards.
 */
public class RestClient {
	public enum RequestMethod {
		POST_FILE
	}

	private static final String BOUNDARY = "----LinxUploadBoundary7d93b1";

	private final String url;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private File file;
	private int responseCode;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.put(name, value);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String executeFileUploadRequest(RequestMethod method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
				out.write((param.getValue() != null ? param.getValue() : "").getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			if (file != null) {
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8"));
				out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				FileInputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			out.close();

			responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
