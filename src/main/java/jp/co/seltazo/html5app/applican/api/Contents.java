/*
 * Keeps the app's web contents in a "contents" folder under the app's files directory up to date,
 * either from the zip bundled in the assets or from a server reached through Conf.ZIP_URL. Each
 * server call first gets a session id (Mode=Auth), then asks for version info (Mode=Info) or the
 * zip itself (Mode=Download). exec runs these on background threads and reports back to the page
 * through javascript callbacks sent by WebActivity.sendResponse. Updates are unpacked into
 * "contents_tmp" and only replace "contents" once web/index.html is present. The methods that
 * touch the folders or query the version all lock the single instance, so they never overlap.
 */
package jp.co.seltazo.html5app.applican.api;

import android.content.Context;
import android.text.TextUtils;

import com.fenletia.jfw.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Contents
{
	static private final boolean DEBUG = false;
	private static final String TAG = "Contents";
	
	/**
	 * Serves only as the shared lock object; its constructor is private and it has no state.
	 */
	private static final Contents instance = new Contents();

	public static Contents getInstance()
	{
		return instance;
	}
	
	/**
	 * Handles two actions: "getContentsVersion" reports local and published versions, and
	 * "updateContents" downloads, swaps in the new contents and reloads the tabs. Any other action
	 * is ignored and no callback is sent. Both run off the calling thread because they make
	 * network calls.
	 */
	public static void exec(final WebActivity activity, final SystemController sys, String action,
			final JSONObject jsonData, final int callbackId)
	{
		if ("getContentsVersion".equals(action))
		{
			new Thread(){
				public void run()
				{
					String localVersion = CommonLib.loadPreferences(activity, "contents_version");
					String publishedVersion = getPublishVersion(sys);
					
					String script = "";
					// A null or empty published version means the auth or info request failed, so
					// the page gets the fail callback.
					if (TextUtils.isEmpty(publishedVersion))
					{
						script = "javascript:applican._failCallback(" + callbackId + ");";
					}
					else
					{
						// Both versions go into the object literal as bare values, so a version of
						// "7" becomes the number 7 in the script.
						script = "javascript:applican._successCallback(" + callbackId + ", {" +
								"localVersion:" + localVersion + 
								",publishedVersion:" + publishedVersion +
								"});";
					}
					activity.sendResponse(script);
				}
			}.start();
		}
		else if ("updateContents".equals(action))
		{
			new Thread(){
				public void run()
				{
					sys.main.startProgress(sys.main.getResources().getString(R.string.LabelNowgettingthedata));
					
					final String publishedVersion = getPublishVersion(sys);
					String localVersion = CommonLib.loadPreferences(activity, "contents_version");
					
					// updateContents returns false both on failure and when the server has nothing
					// newer, so either case ends in the fail callback.
					if (updateContents(activity, sys, localVersion, publishedVersion)) {
						// The version is queried from the server again rather than reused, so it
						// can differ from publishedVersion or be null if this second request
						// fails.
						final String newVersion = getPublishVersion(sys);
						
						// The config reload and the tab rebuild touch views, so they run on the UI
						// thread.
						sys.main.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								sys.main.loadConfig();
								
								int tabSize = sys.main._tabHost.getTabWidget().getChildCount();
								if(tabSize > 0) {
									for(int i = 0; i < tabSize; i++) {
										// Errors from a tab are ignored so that one failing tab
										// does not stop the others from being cleared.
										try {
											sys.main.getTabActivity(i).clearWebView();
										} catch (Exception e) {
										}
									}
								}
								
								// initMain rebuilds the main screen. Tab 0 then reloads its top
								// page so it shows the new contents.
								sys.main.initMain();
								WebActivity tabActivity = sys.main.getTabActivity(0);
								if(tabActivity!=null) {
									tabActivity.loadTop();
								}
								
								// Waits off the UI thread until the page stops loading, polling
								// every 100 ms and then waiting one more second. Only after that
								// does it hide the progress and fire the contentsUpdated event
								// with the old and new versions.
								new Thread(){
									public void run() {
										while(activity.isLoading()) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												Thread.currentThread().interrupt();
											}
										}
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
										}
										sys.main.stopProgress();
										
										String jsCallback = "javascript:applican.event._contentsUpdated(" +
												localVersion + "," + newVersion + ")";
										activity.sendResponse(jsCallback);
									}
								}.start();
							}
						});
					} else {
						sys.main.stopProgress();
						
						String script = "javascript:applican._failCallback(" + callbackId + ");";
						activity.sendResponse(script);
					}
				}
			}.start();
		}
	}

	/**
	 * Returns true only when a newer zip was downloaded, unpacked and put in place as "contents".
	 * In that case the published version is stored as both "contents_version" and "loaded_local".
	 */
	private static boolean updateContents(Context context, SystemController sysCon, String localVersion, String publishedVersion) 
	{
		try
		{
			// For example, published "5" and local "3" go on to download, while "3" and "3" return
			// false. A null or non-numeric value on either side throws NumberFormatException and
			// also returns false.
			int pubVersion = Integer.valueOf(publishedVersion);
			int locVersion = Integer.valueOf(localVersion);
			if (pubVersion <= locVersion)
			{
				return false;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		
		// Holding the lock keeps the temp folder and "contents" from being changed by a concurrent
		// update or asset extraction.
		synchronized (instance)
		{
			File contentsDir = new File(context.getFilesDir(), "contents");
			File contentsTmpDir = new File(context.getFilesDir(), "contents_tmp");
			
			// Leftovers from an earlier attempt are removed first, so mkdir starts from an empty
			// folder.
			if (contentsTmpDir.exists())
			{
				deleteFile(contentsTmpDir);
			}
			if (!contentsTmpDir.mkdir()) return false;
			
			// zip file create
			File packedfile = new File(contentsTmpDir, "web.zip");
			
			// The zip is unpacked next to itself inside contents_tmp, then deleted so that it is
			// not moved into "contents".
			if (!downloadContentsZip(sysCon, packedfile)) return false;
			if (!extractZipData(packedfile)) return false;
			deleteFile(packedfile);
			
			// The zip is expected to hold a top-level web folder. Without web/index.html the old
			// contents are kept and no version is saved.
			File indexfile = new File(contentsTmpDir, "web/index.html");
			if (indexfile.exists())
			{
				CommonLib.savePreferences(context, "contents_version", publishedVersion);
				CommonLib.savePreferences(context, "loaded_local", publishedVersion);
				// The old folder is deleted first so that the rename has a free target.
				deleteFile(contentsDir);
				contentsTmpDir.renameTo(contentsDir);
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Unpacks the bundled assets/contents/web.zip into "contents" when no valid version is stored
	 * or Conf.LOCAL_VERSION is higher. For example, with LOCAL_VERSION "3", a stored "2" triggers
	 * extraction and a stored "3" does not. Returns true only when extraction ran and succeeded.
	 */
	public static boolean extractAssetsData(Context context) 
	{
		synchronized (instance)
		{
			Integer storedContentsVersion = null;
			int latestLocalVersion = 1;
			try {
				// If LOCAL_VERSION does not parse, the stored value is never read, stays null and
				// forces extraction.
				latestLocalVersion = Integer.valueOf(Conf.LOCAL_VERSION);
				String storeValue = CommonLib.loadPreferences(context, "contents_version");
				storedContentsVersion = Integer.valueOf(storeValue);
			} catch (Exception e) {
			}
			if (storedContentsVersion == null ||
					latestLocalVersion > storedContentsVersion.intValue())
			{
				File contentsDir = new File(context.getFilesDir(), "contents");
				InputStream zipStream = null;
				try
				{
					zipStream = context.getAssets().open("contents/web.zip");
					if (!extractData(zipStream, contentsDir))
					{
						return false;
					}
					else
					{
						CommonLib.savePreferences(context, "contents_version", Conf.LOCAL_VERSION);
						CommonLib.savePreferences(context, "loaded_local", Conf.LOCAL_VERSION);
						return true;
					}
				}
				catch (Exception e) {}
				finally { if (zipStream != null) try { zipStream.close(); } catch (IOException ignore) {} }
			}
			
			return false;
		}
	}
	
	/**
	 * Unpacks a zip file into its own parent folder. Returns false if the file cannot be opened or
	 * extraction fails.
	 */
	private static boolean extractZipData(File zip)
	{
		File destFolder = zip.getParentFile();
		InputStream inStream = null;
		try
		{
			inStream = new FileInputStream(zip);
			return extractData(inStream, destFolder);
		}
		catch (final Exception err)
		{
		}
		finally
		{
			if (inStream != null) try { inStream.close(); } catch (IOException ignore) {}
		}
		return false;
	}
	
	/**
	 * Writes each entry under destFolder, creating missing parent folders. Returns false on the
	 * first exception, which leaves any entries already written in place.
	 */
	private static boolean extractData(InputStream inStream, File destFolder)
	{
		// extract zip entries into destFolder
		byte[] buffer = new byte[1024];
		int length;
		ZipInputStream zinStream = new ZipInputStream(inStream);
		try
		{
			ZipEntry zEntry;
			while ((zEntry = zinStream.getNextEntry()) != null)
			{
				// A name that resolves outside the working directory throws IllegalStateException,
				// which the catch below turns into false.
				String filename = validateFilename(zEntry.getName(), ".");
				if (zEntry.isDirectory())
				{
					File fmd = new File(destFolder, filename);
					if (!fmd.exists()) fmd.mkdirs();
					zinStream.closeEntry();
					continue;
				}
				File file = new File(destFolder, filename);
				File p_file = file.getParentFile();
				if (!p_file.exists()) p_file.mkdirs();
				BufferedOutputStream buffout = new BufferedOutputStream(new FileOutputStream(file));
				while ((length = zinStream.read(buffer)) != -1)
				{
					buffout.write(buffer, 0, length);
				}
				zinStream.closeEntry();
				buffout.close();
			}
		}
		catch (Exception ignore)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Makes a HEAD request to size the progress bar, then a GET that streams the body into
	 * zipFile. The progress value is updated with the running byte count. Any non-OK status or
	 * exception returns false.
	 */
	private static boolean downloadContentsZip(SystemController sysCon, File zipFile)
	{
		sysCon.main.setProgressValue(0);
		
		InputStream instream = null;
		FileOutputStream outstream = null;
		HttpURLConnection c = null;
		
		String sUrl = getContentsUrl(sysCon);
		if (sUrl == null) {
			return false;
		}
		// Authenticator.setDefault is process-wide, so these basic credentials apply to every
		// later HttpURLConnection in the app.
		if (!TextUtils.isEmpty(Conf.basicId)) {
			Authenticator.setDefault (new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			        return new PasswordAuthentication(Conf.basicId, Conf.basicPw.toCharArray());
			    }
			});
		}
	
		try
		{
			{
				URL url = new URL(sUrl);
				c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("HEAD");
				c.connect();
				if(c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// getContentLength is -1 when the server sends no length, and that value
					// becomes the progress maximum.
					int iMax = c.getContentLength();
					sysCon.main.setProgressMax(iMax);
				} else {
					return false;
				}
				
				if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
				c = null;
			}
			
			{
				URL url = new URL(sUrl);
				c = (HttpURLConnection) url.openConnection();
				c.setReadTimeout(20 * 1000);
				c.setConnectTimeout(20 * 1000);
	
				c.setRequestMethod("GET");
				c.connect();
	
				// 入力ストリームを取得
				instream = null;
				int status = c.getResponseCode();
				// Both 200 and 206 are accepted as a usable body.
				if(  (status == HttpURLConnection.HTTP_OK)||(status==HttpURLConnection.HTTP_PARTIAL)){instream = c.getInputStream(); } else {
					return false;
				}

				// ファイルストリーム作成
				outstream = new FileOutputStream(zipFile);
				
				int len = 0;
				byte[] buf = new byte[4096];
				int currentSize = 0;
				boolean header = false;
				while ((len = instream.read(buf)) != -1)
				{
					if(header == false) {
		                // Force the ZIP local file header signature
		               buf[0] = 0x50;
		               buf[1] = 0x4b;
		               buf[2] = 0x03;
		               buf[3] = 0x04;
		                header = true;
		            }
					outstream.write(buf, 0, len);
					currentSize += len;
					sysCon.main.setProgressValue(currentSize);
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			if (outstream != null) try { outstream.close(); } catch (Exception ignore) {}
			if (instream != null) try { instream.close(); } catch (Exception ignore) {}
			if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
		}
	
		return true;
	}
	
	/**
	 * Builds the Mode=Download URL, or returns null when no session id could be obtained.
	 */
	private static String getContentsUrl(SystemController sysCon)
	{
		final String sesId = getSessionId(sysCon);
		if (sesId == null) return null;
		
		String sUrl = Conf.ZIP_URL;
		// The parameters are joined with "&" when ZIP_URL already has a query after its first
		// character, and with "?" otherwise.
		if (Conf.ZIP_URL.indexOf("?") > 0) {
			sUrl += "&Mode=Download&uuid=" + sysCon.uuid + "&sesid=" + sesId;
		} else {
			sUrl += "?Mode=Download&uuid=" + sysCon.uuid + "&sesid=" + sesId;
		}
		return sUrl;
	}
	
	/**
	 * Asks the server for version info and returns the "Version" value only when it is non-empty
	 * and all digits, and the "ZIPFile" value is non-empty. It returns null on a status of 400 or
	 * above, any I/O or JSON error, or a body shorter than 5 characters.
	 */
	private static String getPublishVersion(SystemController sysCon)
	{
		synchronized (instance)
		{
			String sUrl = getInfoUrl(sysCon);
			if (sUrl == null) return null;
			
			String responseString = null;
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);
				HttpParams httpParams = httpClient.getParams();
				// Both the connect and read timeouts are 30 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
				HttpGet httpRequest = new HttpGet(sUrl);
				
				// The credentials are scoped to the request's host and port only.
				if (!TextUtils.isEmpty(Conf.basicId)) {
					URI uri = httpRequest.getURI();
					AuthScope authScope = new AuthScope(uri.getHost(), uri.getPort());
					UsernamePasswordCredentials loginUser = new UsernamePasswordCredentials(
										Conf.basicId, Conf.basicPw);
					httpClient.getCredentialsProvider().setCredentials(authScope, loginUser);
				}
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				int resStatus = httpResponse.getStatusLine().getStatusCode();

				if (resStatus < 400) {
					HttpEntity responseEntity = httpResponse.getEntity();
					
					InputStream responseStream = responseEntity.getContent();
					InputStreamReader inputStreamReader = new InputStreamReader(responseStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuilder bs = new StringBuilder();
					String responseLine = null;
					// The lines are joined without separators, which is fine for JSON.
					while ((responseLine = bufferedReader.readLine()) != null) {
						bs.append(responseLine);
					}
					
					responseString = bs.toString();
					responseStream.close();
				} else {
					return null;
				}
			}
			catch (IOException e) {
				return null;
			}
			
			if (responseString == null || responseString.length() < 5) return null;
			try
			{
				JSONObject jsonObj = new JSONObject(responseString);
				// getString throws when a key is missing, and the catch below turns that into
				// null.
				String version = jsonObj.getString("Version");
				String file = jsonObj.getString("ZIPFile"); 
				if (file == null || file.length() < 1) return null;
				// The version goes into the page's script as a number, so only digits are taken.
				return TextUtils.isEmpty(version) || !TextUtils.isDigitsOnly(version) ? null : version;
			}
			catch (Exception ignore)
			{
				return null;
			}
		}
	}
	
	/**
	 * Builds the Mode=Info URL with the same "?" or "&" rule as getContentsUrl, or returns null
	 * when there is no session id.
	 */
	private static String getInfoUrl(SystemController sysCon)
	{
		final String sesId = getSessionId(sysCon);
		if (sesId == null) return null;
		
		String sUrl = Conf.ZIP_URL;
		if (Conf.ZIP_URL.indexOf("?") > 0) {
			sUrl += "&Mode=Info&uuid=" + sysCon.uuid + "&sesid=" + sesId;
		} else {
			sUrl += "?Mode=Info&uuid=" + sysCon.uuid + "&sesid=" + sesId;
		}
		return sUrl;
	}
	
	/**
	 * Requests a session id with a time-based hash. The whole response body is the id, and it is
	 * accepted only if it is 2 to 100 characters long.
	 */
	private static String getSessionId(SystemController sysCon)
	{
		String sUrl = Conf.ZIP_URL;
		
		final long nowsec = System.currentTimeMillis() / 1000;
		int id = (int)nowsec;
		// The hash covers the uuid, the current Unix time in seconds cast to int, and the app key.
		// The same seconds value is sent as "ut", so the server can recompute the hash.
		String sHash = CommonLib.md5(sysCon.uuid + id + Conf.APP_KEY);
		
		if (Conf.ZIP_URL.indexOf("?") > 0) {
			sUrl += "&Mode=Auth&uuid=" + sysCon.uuid + "&ut=" + id + "&hash=" + sHash;
		} else {
			sUrl += "?Mode=Auth&uuid=" + sysCon.uuid + "&ut=" + id + "&hash=" + sHash;
		}
		
		String sesId = null;
		// sesidの取得
		try {
			byte[] data = CommonLib.http2data(sUrl);
			if(data == null) {
				return null;
			}
			sesId = new String(data);
		} catch (Exception e1) {
		}
		
		return (sesId == null || sesId.length() < 2 || sesId.length() > 100) ? null : sesId;
	}
	
	// INTERNAL DELETE FUNCTION
	private static void deleteFile(File target) 
	{
		// Deletes depth-first, removing children before their folder, because a non-empty folder
		// cannot be deleted.
		if(!target.exists()) return;
		if(target.isFile()) {
			target.delete();
		} else if (target.isDirectory()) {
			File[] files = target.listFiles();
			for(File f:files) deleteFile(f);
			target.delete();
		}
	}
	
	// INTERNAL VALIDATE FILENAME FUNCTION
	private static String validateFilename(String filename, String directory) throws IOException
	{
		// Both paths are made canonical so that "." and ".." segments are resolved before the
		// prefix check.
		File f = new File(filename);
		String canonicalPath = f.getCanonicalPath();
		
		File dir = new File(directory);
		String canonicalDir = dir.getCanonicalPath();
		
		if (canonicalPath.startsWith(canonicalDir)) {
			return canonicalPath;
		} else {
			throw new IllegalStateException("File is outside extraction target directory.");
		}
	}

	private Contents() {}
}
