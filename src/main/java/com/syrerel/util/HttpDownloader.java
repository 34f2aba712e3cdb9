/*
 * Fetches HTTP content with HttpURLConnection, either as one string or saved to a file through
 * FileUtils. Both download paths overwrite the url field, so calls on one instance share it.
 */
package com.syrerel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;

	// 下载并返回字符串
	public String download(String urlStr) {
		// Lines are appended without separators, so the body's line breaks are lost, and decoding
		// uses the platform default charset. Any exception yields null, including the one
		// getInputStream throws for a status of 400 or above.
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (buffer != null)
					buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}

	/**
	 * 下载单个文件; return: 1-文件已存在; 0-文件下载成功; -1-文件下载失败
	 */
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			// path and fileName are concatenated directly, so path needs its trailing separator.
			// An existing file returns 1 without any download.
			if(fileUtils.isFileExist(path +fileName)) {
				return 1;
			} else {
				inputStream = getInputStreamFromURL(urlStr);
				if (inputStream == null)
					return -1;
				if (fileUtils.writeFileFromInput(path, fileName, inputStream) == null)
					return -1;
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an exception.
		return -1;
	}

	/**
	 * Returns null when the URL is malformed or the connection fails.
	 */
	private InputStream getInputStreamFromURL(String urlStr) {
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}
}
