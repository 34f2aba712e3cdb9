/*
 * Builds multipart/form-data POST requests by hand over HttpURLConnection, held in one shared
 * instance. getConnection opens a request, and a text field and file parts are then written
 * straight to its output stream. releaseConnection finishes the request by writing the closing
 * boundary and reading the response code. The connection, stream and boundary live in instance
 * fields between these calls. atomPost runs this sequence for a batch, and testConnection runs it
 * with no parts; the listener must be set before atomPost because it is called without a null
 * check.
 */
package com.quavador.car.uploader;

import android.annotation.SuppressLint;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HttpPostFile {
	public final String CRLF = "\r\n";
	public final int ChunkSize = 50 * 1024;
	public static final String UTF_8 = "UTF-8";
	public static final String ISO_CHARSET = "ISO-8859-1";
	/**
	 * Made new for each request from the current time in hex, and used in every part delimiter and
	 * in the Content-Type header.
	 */
	private String boundary;
	private HttpURLConnection connection = null;
	private DataOutputStream output = null;
	private static final HttpPostFile httpPostFile = new HttpPostFile();
	private PostFileListener listener=null;

	public static HttpPostFile getInstance() {
		return httpPostFile;
	}

	private HttpPostFile() {

	}
	public void setListener(PostFileListener mListener){
		listener = mListener;
	}

	private boolean getConnection(String url) throws MalformedURLException,
			IOException {
		boundary = Long.toHexString(System.currentTimeMillis());
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		// Streams the body in 50 KB chunks instead of buffering it whole, so large files need not
		// fit in memory.
		connection.setChunkedStreamingMode(ChunkSize);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection
				.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		connection.connect();
		output = new DataOutputStream(connection.getOutputStream());

		if (output == null) {
			listener.onError("establish connection error");
			throw new MalformedURLException();
		} else
			return true;

	}

	private boolean postFieldParmeter(String field, String key)
			throws IOException {
		StringBuilder writer = new StringBuilder();
		if (writer != null && output != null) {
			writer.append("--" + boundary).append(CRLF);
			writer.append(
					"Content-Disposition: form-data; name=\"" + field + "\"")
					.append(CRLF);
			writer.append("Content-Type: text/plain; charset=" + ISO_CHARSET)
					.append(CRLF);
			writer.append(CRLF);
			// Re-decoding the UTF-8 bytes as ISO-8859-1 gives one char per byte, and writeBytes
			// keeps only each char's low byte, so the original UTF-8 bytes are sent: é becomes two
			// chars that are written back as C3 A9.
			writer.append(new String(key.getBytes(UTF_8), ISO_CHARSET)).append(
					CRLF);
			output.writeBytes(writer.toString());
			return true;
		}
		return false;
	}

	private boolean postFile(File file) throws IOException {
		StringBuilder writer = new StringBuilder();
		String filename = new String(file.getName().getBytes(UTF_8),
				ISO_CHARSET);
		if (writer != null && output != null) {
			writer.append("--" + boundary).append(CRLF);
			writer.append(
					"Content-Disposition: form-data ;name=\"" + filename
							+ "\";filename=\"" + filename + "\"").append(CRLF);
			writer.append("Content-Type: application/octet-stream").append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			writer.append(CRLF);
			output.writeBytes(writer.toString());

			InputStream input = null;
			try {
				input = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				synchronized (buffer) {
					int len;
					while ((len = input.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}
				}
				output.writeBytes(CRLF);

			} catch (IOException e) {
				// Rethrown so atomPost's catch can release the connection, while the finally block
				// still closes the input stream.
				throw e;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {

					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the HTTP status, or 0 when no request is open or when writing, closing or reading
	 * the status fails; on every path output and connection end up null.
	 */
	private int releaseConnection() {
		if (output != null) {
			try {
				output.writeBytes("--" + boundary + "--" + CRLF);
				if (output != null)
					output.close();
				//这里必须要调getResponseCode()才能成功上传文件
				return connection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				output = null;
				if (connection != null)
					connection.disconnect();
				connection = null;
			}
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		return 0;
	}

	@SuppressLint("SimpleDateFormat")
	public boolean atomPost(File[] files, String url,String serverDir) {
		if(files==null||files.length<1){
			return false;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//获取当前时间
		Date bd = new Date();
		String begintime= df.format(bd);
		try {
			if (getInstance().getConnection(url)) {
				if (getInstance().postFieldParmeter("serversidePath", serverDir)) {
					for (int i = 0; i < files.length; i++) {
						// Null or unreadable entries are skipped without any callback, so a batch
						// can succeed with fewer files than it was given.
						if(files[i]!=null&&files[i].canRead()){
							getInstance().postFile(files[i]);

							listener.onPosting(files[i]);
						}
					}
					// Only a 200 status counts as success; any other code, or an IOException,
					// makes atomPost return false.
					if (getInstance().releaseConnection() == 200){
						System.out.println("begin upload:"+begintime);
						Date ed = new Date();
						       //结束时间
						System.out.println("end upload:"+df.format(ed));
						return true;
					}
				}
			}
		} catch (IOException e) {
			getInstance().releaseConnection();
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Sends a POST holding only the closing boundary and reports whether the server answers 200.
     */
    public static boolean testConnection(String url){
    	try {
			getInstance().getConnection(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			// Closing the request here is what sends it and reads the status, on success and on
			// failure alike.
			int code=getInstance().releaseConnection();
			if(code==200){
			    return true;
			}
		}
		return false;
    }
	interface PostFileListener {
	    public void onPosting(File file);
	    public void onError(String message);
	}

}
