/*
 * Fetches text, files and bitmaps over HTTP with bounded retries, and decrypts hex-encoded AES
 * responses. readFromUrl and postHttpRequest are static blocking calls. They retry up to
 * Config.URL_MAX_RETRY_COUNT times with Config.RETRY_INTERVAL sleeps in between. A socket timeout
 * grows the shared Utility.TIMEOUT_TIME by 30 seconds and ends the retries. The keyed readFromUrl
 * hands the body to decryptSymmetry, which rebuilds the static cipher, key and IV through doKey
 * before each decryption. The instance methods write a URL to a file, decode a bitmap, or run an
 * IAsyncDownload on one background thread and report onSuccess or onFailure through the handler.
 */
package com.draviria.publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.draviria.publish.events.EventManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
	
	private static String TAG = DownloadHelper.class.getName();
	/**
	 * A single-thread pool, so tasks queued through asyncDownload run one at a time, in the order
	 * they were submitted.
	 */
	private final ExecutorService downloadManager;
	private Handler handler;

	public DownloadHelper(final Handler handler) {
		this.downloadManager = Executors.newFixedThreadPool(1);
		this.handler = handler;
	}

	/**
	 * Plain read without decryption, using the configured retry count.
	 */
	public static String readFromUrl(final String url) throws IOException {
		return readFromUrl(url, Config.URL_MAX_RETRY_COUNT, false, null);
	}
	
	/**
	 * Same read, but the trimmed body is decrypted with key; a body that fails to decrypt counts
	 * as a failed attempt and is retried.
	 */
	public static String readFromUrl(final String url, final String key) throws IOException {
		return readFromUrl(url, Config.URL_MAX_RETRY_COUNT, true, key);
	}

	/**
	 * Makes up to count+1 attempts, with i running from count down to 0. Each failure either
	 * sleeps and decrements (i > 0) or logs and drops i to -1, which ends the loop. Example: count
	 * 2 gives attempts at i=2, 1 and 0, then the IOException below. A successful attempt returns
	 * at once.
	 */
	private static String readFromUrl(final String url, final int count, final boolean decrypt, final String key) throws IOException {
		int i = count;
		while (i >= 0) {
			try {
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, Thread.currentThread().getName() + "readFromUrl .........." + url + " " + i);
				}
				final StringBuffer output = new StringBuffer();
				final URL myurl = new URL(url);
				final HttpURLConnection urlConnection = (HttpURLConnection)myurl.openConnection();
				// Only above Honeycomb MR2 does the request ask the server to close the connection
				// instead of keeping it alive.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					urlConnection.setRequestProperty("Connection", "close");
				}
				// Both timeouts read the shared Utility.TIMEOUT_TIME on each attempt, so an
				// increase made by any earlier timeout applies here too.
				urlConnection.setConnectTimeout(Utility.TIMEOUT_TIME);
				urlConnection.setReadTimeout(Utility.TIMEOUT_TIME);
				// The status code is only logged; an error status surfaces as an exception from
				// getInputStream, which lands in the retry path.
				final int responseCode = urlConnection.getResponseCode();
				if (Config.DEBUG) {
					System.out.println("DownloadHelper: Response Code : " + responseCode + " obtained from URL: " + url);
				}
				
				final InputStream inputStream = new DoneHandlerInputStream(urlConnection.getInputStream());
				final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				// readLine strips line terminators, so lines are joined with no separator, and
				// trim then removes outer whitespace before any decryption.
				while ((line = in.readLine()) != null) {
					output.append(line);
				}
				in.close();
				urlConnection.disconnect();
				String res = output.toString().trim();
				if (Config.DEBUG) {
					System.out.println("DownloadHelper: Response from server......" + res);
				}
				// decryptSymmetry returns null on any failure, which the next check turns into an
				// exception and so into another attempt.
				if(decrypt) 
					res = decryptSymmetry(res, key);
				if (res == null) {
					throw new IOException("Unable to decrypt the answer from " + url);
				}
				
				return res;

			} catch (Exception e) {
				// Setting i to 0 here means the else branch below drops it to -1, so this call
				// gives up without another attempt; the larger timeout only helps later calls.
				if(e instanceof SocketTimeoutException) {
					// we want to increment the timeout time here.
					Utility.TIMEOUT_TIME = Utility.TIMEOUT_TIME + 30000;
					// set the count to 0 to force return and failure of the given request
					i = 0;
				}
				if(e instanceof UnknownHostException || e instanceof SocketException || e instanceof SocketTimeoutException) {
				}
				if(i > 0) {
					try {
						Thread.sleep(Config.RETRY_INTERVAL);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}					
					i--;
				}
				else { 
					e.printStackTrace();
					if (Config.DEBUG) {
						Log.d(DownloadHelper.TAG, "ConnectionError:  in retryReadFromURL for URL : " + url);
					}
					i--;
				}
			}
		}
		// Reached after the last failed attempt, and immediately if count is negative; both cases
		// give the same message.
		throw new IOException("ReadFromURL called with NEGATIVE max count");
	}
	
	/**
	 * POST with the configured retry count; returns the body, or null when the response carries no
	 * entity.
	 */
	public static String postHttpRequest(final String url, final JSONObject headers, final String data) throws IOException {
		return postHttpRequest(url, headers, data, Config.URL_MAX_RETRY_COUNT);
	}
	
	/**
	 * Retries by recursion rather than a loop: each failed attempt calls itself with maxCount one
	 * lower, and a negative maxCount throws on entry. Example: maxCount 1 gives two attempts, then
	 * the call with -1 throws.
	 */
	private static String postHttpRequest(final String urlString, final JSONObject headers, final String data, int maxCount) throws IOException {
		if (maxCount < 0) {
			throw new IOException("PostHttpRequest called with NEGATIVE max count");
		}
		try {
			if (Config.DEBUG) {
				Log.d(DownloadHelper.TAG, Thread.currentThread().getName() + " postThroughUrl " + urlString + " " + maxCount);
			}
			final DefaultHttpClient httpclient = new DefaultHttpClient();
			final HttpPost httpPostRequest = new HttpPost(urlString);
			
			if(headers != null) {
				// Every key in the JSON object is copied onto the request as a header string.
				// headers.getString can throw JSONException, which is retried like a network
				// failure.
				@SuppressWarnings("unchecked")
				final Iterator<String> iter = headers.keys();
				while (iter.hasNext()) {
					final String key = iter.next();
					if (key.toLowerCase().contains("content")==true && headers.getString(key).toLowerCase().contains("json")==false && headers.getString(key).toLowerCase().contains("urlencoded")) {
					}
					httpPostRequest.setHeader(key, headers.getString(key));
				}
			}
			
			final StringEntity se = new StringEntity(data);
			httpPostRequest.setEntity(se);

			long t = System.currentTimeMillis();
			// Any HTTP status is accepted here; only exceptions lead to a retry.
			HttpResponse response = httpclient.execute(httpPostRequest);
			
        	Log.i(DownloadHelper.TAG, "HTTPResponse received in [" + (System.currentTimeMillis()-t) + "ms]");
           
        	HttpEntity entity = response.getEntity();
           
        	// A missing entity returns null with no retry, so callers must handle a null result.
        	if (entity != null) {

        		InputStream instream = entity.getContent();
        		// Unlike readFromUrl, this result keeps line breaks, because each line gets a
        		// trailing "\n".
        		String result= convertStreamToString(instream);
        		instream.close();
        		// A new DefaultHttpClient is built on every attempt, and shutting down its
        		// connection manager releases it.
        		httpclient.getConnectionManager().shutdown();
        		Log.i(DownloadHelper.TAG, "Response received form Server:\n" + result + "\n");
        		return result;
        	} else {
        		if (Config.DEBUG) {
        			Log.d(DownloadHelper.TAG, "Bad Response Code, in postThroughURL for URL : " + urlString);
        		}
        		return null;
        	}

		}
		catch (Exception e) {
			// As in readFromUrl, a timeout pushes maxCount through 0 to -1, so the next recursive
			// call throws.
			if(e instanceof SocketTimeoutException) {
				// we want to increment the timeout time here.
				Utility.TIMEOUT_TIME = Utility.TIMEOUT_TIME + 30000;
				// set the count to 0 to force return and failure of the given request
				maxCount = 0;
			}
			if(e instanceof UnknownHostException || e instanceof SocketException || e instanceof SocketTimeoutException) {
			}
			if(e instanceof JSONException) {
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, "JSONException: Unable to convert the JSON content object to string : " + urlString);
				}
			}
			if(maxCount > 0) {
				try {
					Thread.sleep(Config.RETRY_INTERVAL);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				maxCount--;
			}
			else { 
				e.printStackTrace();
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, "ConnectionError:  in retrypostThroughURL for URL : " + urlString);
				}

				maxCount--;
			}
		}
		// Reached on every failure, including the last, so an exhausted retry ends with the
		// IOException from the maxCount < 0 check.
		return postHttpRequest(urlString, headers, data, maxCount);
	}
	
	/**
	 * Reads the stream line by line, appending "\n" after each line. A read error is printed and
	 * the text read so far is returned; the finally block closes the stream in every case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Streams the URL into downloadLocation with the given connect and read timeout in
	 * milliseconds, replacing any existing file. Every failure throws, so the method returns false
	 * on success and never returns true.
	 */
	public boolean downloadFromUrl(final String urlToRetrieve, final String downloadLocation, int timeOut) throws Exception {
		boolean fail = false;
		if (Config.DEBUG) {
			Log.d("LocalAdInventory", "Downloading " + urlToRetrieve);
		}
		InputStream downloadStream = null;
		OutputStream toCacheStream = null;
		try {
			final URL url = new URL(urlToRetrieve);
			final File toCache = new File(downloadLocation);
			// The old file is deleted first, so no stale copy survives; a download that fails
			// midway can still leave a partial file.
			toCache.delete();
			final File dir = toCache.getParentFile();
			dir.mkdirs();
			try {
				final FileOutputStream fos = new FileOutputStream(toCache);
				toCacheStream = new BufferedOutputStream(fos);
			}
			catch (FileNotFoundException e) {
				// toCacheStream stays null here, yet the connection is still opened. A first write
				// would throw into the outer catch; either way fail is already set, so the method
				// throws.
				fail = true;
				if (Config.DEBUG) {
					Log.e("LocalAdInventory", "Downloading failed for " + urlToRetrieve);
				}
			}
			final URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(timeOut);
			ucon.setReadTimeout(timeOut);
			downloadStream = ucon.getInputStream();

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			final byte[] downloadBuffer = new byte[1024];
			int downloadedChars = 0;
			while ((downloadedChars = downloadStream.read(downloadBuffer)) != -1) {
				toCacheStream.write(downloadBuffer, 0, downloadedChars);
			}
		}
		catch (Exception e2) {
			fail = true;
			e2.printStackTrace();
		}
		finally {
			// Closing the buffered output stream flushes its remaining bytes, so an error while
			// closing also counts as a failed download.
			try {
				if (downloadStream != null) {
					downloadStream.close();
				}
				if (toCacheStream != null) {
					toCacheStream.close();
				}
			}
			catch (IOException e3) {
				fail = true;
				if (Config.DEBUG) {
					Log.e(DownloadHelper.TAG, "IOError :" + e3);
				}
			}
		}
		if (fail) {
			throw new Exception("Unable to download file");
		}
		return fail;
	}

	
	/**
	 * Latches end of stream: once the wrapped stream returns -1 from the array read, every later
	 * array read returns -1 without touching it again. read(byte[]) goes through this method, but
	 * the single-byte read passes straight through.
	 */
	public static final class DoneHandlerInputStream extends FilterInputStream {

		private boolean done;
		
		public DoneHandlerInputStream(final InputStream in) {
			super(in);
		}
		
		@Override
		public int read(final byte[] buffer, final int offset, final int count) throws IOException {
			if (!this.done) {
				final int read = super.read(buffer, offset, count);
				if (read != -1) {
					return read;
				}
			}
			this.done = true;
			return -1;
		}
	}
	
	/**
	 * Downloads and decodes a bitmap, caching it under filename when filename is non-empty, with
	 * up to maxCount+1 attempts. Returns the bitmap, or null once every attempt has failed.
	 */
	public Bitmap getBitmapFromUrl(String url, final String filename, int maxCount) {
		Bitmap bm = null;
		HttpURLConnection connection = null;
		while (maxCount >= 0) {
			boolean downloadSuccessful = false;
			try {
				if(Config.DEBUG) {
					Log.d(DownloadHelper.TAG, Thread.currentThread().getName() + " getBitmapFromUrl " + url + ", count = " + maxCount);
				}
				URL bitmapUrl = new URL(url);
				connection = (HttpURLConnection)bitmapUrl.openConnection();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					connection.setRequestProperty("Connection", "close");
				}
				connection.setUseCaches(true);
				int responseCode = connection.getResponseCode();
				// A status of 400 or above becomes an exception and is retried like a network
				// error. A decode that returns null is also retried, since downloadSuccessful
				// stays false.
				if (responseCode >= 400) {
					throw new FileNotFoundException("Bitmap URL failed, Response Code: " + responseCode + " , URL: " + bitmapUrl);
				}
				InputStream is = connection.getInputStream();
				// Wrapped in FlushedInputStream so that skips requested by the decoder cover the
				// full count.
				bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
				if(bm != null) {
					if(Config.DEBUG) {
						Log.d(DownloadHelper.TAG, "Bitmap Fetched Successfully for URL: " + url);
					}
					downloadSuccessful = true;
				}
				else {
					if(Config.DEBUG) {
						Log.d(DownloadHelper.TAG, "Bitmap Fetched is null for URL: " + url);
					}
				}
				// downloadSuccessful is already true here, so an exception from
				// Utility.cacheBitmap still ends the loop and the bitmap is returned.
				if (filename != null && !filename.equals("") && bm != null){
					if(Config.DEBUG) {
						Log.d(DownloadHelper.TAG, "Storing the bitmap in external memory with file name: " + filename);
					}
					Utility.cacheBitmap(bm, filename);
				}
			}
			catch (MalformedURLException e) {
				// A malformed URL cannot succeed on retry, so maxCount is set to 0 and the finally
				// block ends the loop after this attempt.
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, "Url for retreiveing Bitmap is not correct " + url);
					e.printStackTrace();
				}
				EventManager.logExceptionEvent(e, false, 0);
				maxCount = 0;

			}
			catch (Exception  e) {
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, "Error while retrieving Bitmap from " + url);
					e.printStackTrace();
				}
				EventManager.logExceptionEvent(e, false, 0);
			}
			catch (OutOfMemoryError o) {
				// OutOfMemoryError is caught, logged and retried like any other failure.
				if (Config.DEBUG) {
					Log.d(DownloadHelper.TAG, "OutofmemoryError while retrieving Bitmap from " + url);
					o.printStackTrace();
				}
				EventManager.logExceptionEvent(o, false, 0);
			}
			finally {
				// Runs after every attempt: it disconnects, breaks out on success, and otherwise
				// either sleeps and counts down or drops to -1 to end the loop. Example: maxCount
				// 1 gives two attempts with one sleep between them.
				if (connection != null) {
					connection.disconnect();
				}
				if(downloadSuccessful) {
					break;
				}
				
				//decrement the count.
				if(maxCount > 0) {
					try {
						Thread.sleep(Config.RETRY_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					maxCount--;
				}
				else {
					if (Config.DEBUG) {
						Log.d(DownloadHelper.TAG, "BitmapDownloadFailed:  in getBitmapFromUrl for URL : " + url);
					}
					maxCount--;
				}
			}
			
		}
		return bm;
	}
	
	/**
	 * Makes skip advance the full n bytes unless the stream ends. When the wrapped stream skips
	 * zero bytes, one byte is read and counted instead. Example: for n = 10, if the stream skips
	 * 4, then 0 (so one byte is read), then 5, the total is 10.
	 */
	public class FlushedInputStream extends FilterInputStream {
		protected FlushedInputStream(final InputStream inputStream) {
		super(inputStream);
		}

		/**
		 * Returns fewer than n only at end of stream; for n of 0 or less it returns 0 without
		 * touching the stream.
		 */
		public long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = this.in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					final int b = this.read();
					if (b < 0) {
						break;
					}  // we reached EOF
					bytesSkipped = 1; // we read one byte
				}
			totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	
	/**
	 * Queues the task on the single worker thread and returns at once. request() runs on that
	 * thread. If it returns, onSuccess runs through Utility.safeExecute with the handler; if it
	 * throws any Exception, onFailure runs instead.
	 */
	public synchronized void asyncDownload(final IAsyncDownload asyncDownloadTask) {
		final Runnable downloadRequest = new Runnable() {

			@Override
			public void run() {
				try {
					asyncDownloadTask.request();
					Utility.safeExecute("onSuccess", asyncDownloadTask, DownloadHelper.this.handler, false);
				}
				catch (Exception e) {
					e.printStackTrace();
					Utility.safeExecute("onFailure", asyncDownloadTask, DownloadHelper.this.handler, false);
				}
			}
			
		};
		this.downloadManager.execute(downloadRequest);
	}
	
	
	/**
	 * Static state that doKey builds and decryptSymmetry then uses; each decryption replaces all
	 * three fields before using them.
	 */
	private static Cipher cipher;
	private static SecretKeySpec ks;
	private static IvParameterSpec iv;
 
	/**
	 * Decodes toDecrypt from hex, decrypts it with AES in CFB8 mode under key, and returns the
	 * result as UTF-8 text. Any exception, including empty input or bad hex, is printed and gives
	 * null. With CFB8 and no padding the output is as long as the input bytes: 32 hex characters
	 * become 16 bytes, which decrypt to 16 bytes.
	 */
	public static String decryptSymmetry(final String toDecrypt, final String key) {
		String res = null;
		try {
			if (toDecrypt == null || toDecrypt.length() == 0) {
				throw new Exception("Empty string");
			}
			doKey(key);
			// init must follow doKey, because doKey replaces cipher with a fresh instance that has
			// not been initialized.
			cipher.init(Cipher.DECRYPT_MODE, ks, iv);
			final byte[] decrypted = cipher.doFinal(hexToBytes(toDecrypt));
			res = new String(decrypted, "UTF-8");
			if (Config.DEBUG) {
				System.out.println("Publishing, Decrypted data......" + res);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Builds the IV from the bytes of Config.INITIAL_VECTOR and an AES key from key padded with
	 * spaces to 16 characters. Example: "abc" becomes "abc" plus 13 spaces, a 16-byte key for
	 * ASCII text. padRight never truncates, and AES accepts only 16-, 24- or 32-byte keys, so
	 * other lengths make init fail and decryptSymmetry return null.
	 */
	public static void doKey(final String key) {
		DownloadHelper.iv = new IvParameterSpec(Config.INITIAL_VECTOR.getBytes());
		final String s = padRight(key, 16);
		DownloadHelper.ks = new SecretKeySpec(s.getBytes(), "AES");
		try {
			DownloadHelper.cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Left-justifies s in a field of n characters, padding with spaces on the right; a longer
	 * string comes back whole.
	 */
	public static String padRight(final String s, final int n) {
		return String.format("%1$-" + n + "s", s);
	}
	
	
	/**
	 * Parses each pair of hex characters into one byte. An odd trailing character is ignored, and
	 * input shorter than 2 characters gives null. Example: "0aff" gives the bytes 10 and -1 (0xff
	 * as a signed byte).
	 */
	public static byte[] hexToBytes(final String str) {
		byte[] bytes = null;
		if (str != null && str.length() >= 2) {
			final int len = str.length() / 2;
			bytes = new byte[len];
			for (int i = 0; i < len; ++i) {
				bytes[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			}
		}
		return bytes;
	}
	
}
