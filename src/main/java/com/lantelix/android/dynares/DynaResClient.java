/*
 * Keeps a local cache of files and zip archives fetched from remote URLs and refreshes them over
 * HTTP using ETags. updateResources must run first: it loads the entry table, keeps matching items
 * under "formal" with their saved ETags, installs pending downloads from "incomming", and rewrites
 * the saved ETag list. startUpdate then runs downloadAll on a daemon thread, which sends
 * conditional GETs, saves new bodies to "incomming" and installs direct entries at once.
 * getResourcePath and openResource resolve names against each entry's installedFile.
 */
package com.lantelix.android.dynares;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * DynaResClient is a client for downloading, updating the resources from remote
 * server.
 */
public class DynaResClient {
	/**
	 * Default shared preferences; they hold the app version code, both ETag lists and the host
	 * override string.
	 */
	private SharedPreferences prefs;
	/**
	 * Private app directory "dynaRes", which holds the "formal" (installed) and "incomming"
	 * (downloaded, not yet installed) subfolders.
	 */
	private File cacheDir;
	/**
	 * Resource entries keyed by fileName, so a later entry with the same name replaces an earlier
	 * one.
	 */
	private Hashtable<String, ResourceEntry> entries;
	/**
	 * Set by startUpdate and cleared by updateTask; while true, updateResources refuses to touch
	 * the table.
	 */
	private boolean updating;
	/**
	 * Called on the download thread, and only for direct entries after they are installed.
	 */
	public UpdateListener listener;

	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			downloadAll();
			// Cleared only after every entry has been tried, so updateResources keeps returning
			// false until the whole pass ends.
			updating = false;
		}
	};

	/**
	 * DynaRes update listener.
	 */
	public interface UpdateListener {
		/**
		 * This method is called when the specified resource file is updated.
		 * 
		 * @param filename
		 *            the name of the updated resource.
		 */
		public void onResourceUpdated(String filename);
	}

	public DynaResClient(Context context) {
		entries = new Hashtable<String, ResourceEntry>();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// checkVersion runs before cacheDir is assigned here, so it sets cacheDir itself before
		// clearing it.
		checkVersion(context);
		cacheDir = context.getDir("dynaRes", Context.MODE_PRIVATE);
		updating = false;
	}

	private void checkVersion(Context context) {
		PackageInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Log.e("DynaResClient", "", e);
		}

		// A missing stored code reads as 0, so the first run after install also wipes the cache
		// and the stored keys.
		if (appInfo != null
				&& prefs.getInt("dynaResVerCode", 0) != appInfo.versionCode) {
			// Version changed, clear all local resources.
			cacheDir = context.getDir("dynaRes", Context.MODE_PRIVATE);
			// Removes the "dynaRes" directory and everything in it; later getDir and mkdir calls
			// create the folders again.
			deleteRecursive(cacheDir);
			// Clear all ETAG
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("etag_dynaRes");
			editor.remove("etag_dynaRes_new");
			editor.remove("dynaResUrl");
			editor.putInt("dynaResVerCode", appInfo.versionCode);
			editor.commit();
		}
	}

	/**
	 * Extracts every entry of the archive below targetFolder, creating directories for directory
	 * entries and copying each file entry in 4096-byte chunks.
	 */
	public static void unzip(File zip, File targetFolder) throws IOException {
		int BUFFER = 4096;

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(zip), 8192));
		try {
			ZipEntry ze = null;
			byte data[] = new byte[BUFFER];
			int count;

			targetFolder.mkdirs();
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				if (ze.isDirectory()) {
					entryFile(targetFolder, fileName).mkdirs();
				} else {
					FileOutputStream fos = null;
					try {
						File file = entryFile(targetFolder, fileName);

						fos = new FileOutputStream(file);
						// ZipInputStream returns -1 at the end of the current entry, so this loop
						// copies one entry only.
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							fos.write(data, 0, count);
						}
					} finally {
						if (fos != null)
							fos.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Resolves an entry name against the target folder and rejects names whose canonical path
	 * leaves it. For example, with target /d/x, "../y" resolves to /d/y and throws.
	 */
	private static File entryFile(File targetFolder, String entryName)
			throws IOException {
		File file = new File(targetFolder, entryName);
		String basePath = targetFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as /d/xy does not pass as inside /d/x.
		if (!filePath.equals(basePath)
				&& !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target folder: "
					+ entryName);
		}
		return file;
	}

	/**
	 * Deletes children depth first, then the directory itself; a plain file just falls through to
	 * the final delete.
	 */
	private boolean deleteRecursive(File dir) {
		if (dir.isDirectory()) {
			File[] sub = dir.listFiles();
			for (int i = 0; i < sub.length; i++) {
				File item = sub[i];
				if (item.isDirectory()) {
					deleteRecursive(item);
				} else {
					item.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Fetches each entry, skipping unchanged ones by ETag, and stores the ETags of new bodies as
	 * the pending list for the next updateResources.
	 */
	private void downloadAll() {
		// Created by updateResources, which therefore has to run before the first download.
		File incomming = new File(cacheDir, "incomming");
		StringBuilder etagSb = new StringBuilder();
		
//使用Http1.1协议
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
//create a new HTTP Client
		HttpClient httpClient = new DefaultHttpClient(params);
		// A failure on one entry is logged in the catch below and the loop goes on with the next
		// entry.
		for (ResourceEntry e : entries.values()) {
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				HttpGet httpGet = new HttpGet(e.url);
				// The ETag comes from updateResources, so an entry whose file was missing or never
				// saved gets a full download.
				if (e.etag != null) {
					httpGet.addHeader("If-None-Match", e.etag);
				}
				response = httpClient.execute(httpGet);
				entity = response.getEntity();
				int statusCode = response.getStatusLine().getStatusCode();
				// A 200 body is written to incomming under the entry's fileName, replacing any
				// earlier pending copy.
				if (statusCode == HttpStatus.SC_OK) {
					InputStream instream = entity.getContent();
					File fileIn = new File(incomming, e.fileName);
					FileOutputStream fos = new FileOutputStream(fileIn);
					try {
						byte[] buffer = new byte[2048];
						int len;
						while ((len = instream.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						fos.close();
					}
					// Direct entries are installed now; other entries wait in incomming until
					// updateResources installs them.
					if (e.direct) {// direct mode
						File rootFile = new File(cacheDir, "formal");
						// Unpacking or copying into a _tmp sibling first means the old installed
						// copy is removed only after the new one is complete.
						File tmpFile = new File(rootFile, e.fileName + "_tmp");
						File formalFile = new File(rootFile, e.fileName);
						if (e.zipped) {
							try {
								unzip(fileIn, tmpFile);
								if (e.installedFile != null) {
									deleteRecursive(e.installedFile);
								}
								tmpFile.renameTo(formalFile);
								e.installedFile = formalFile;
							} catch (Exception ex) {
								deleteRecursive(tmpFile);
								Log.e("DynaResClient", "unZip error, filename:"
										+ fileIn, ex);
								// Rethrown so the outer catch logs it and no ETag is recorded for
								// this entry.
								throw ex;
							}
						} else {
							copyFile(fileIn, tmpFile);
							if (e.installedFile != null) {
								deleteRecursive(e.installedFile);
							}
							tmpFile.renameTo(formalFile);
							e.installedFile = formalFile;
						}
						if (listener != null) {
							listener.onResourceUpdated(e.fileName);
						}
					}
					// recorded once the file is saved (and, in direct mode, installed)
					Header eTag = response.getFirstHeader("ETag");
					if (eTag != null) {
						if (etagSb.length() > 0) {
							etagSb.append(',');
						}
						etagSb.append(e.fileName).append(e.url).append(',')
								.append(eTag.getValue());
					}
				} else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
					// Do nothing here.
				} else {
					throw new IOException("Unexpected status code: "
							+ statusCode + ","
							+ response.getStatusLine().getReasonPhrase()
							+ ", " + e.url);
				}
			} catch (Exception ex) {
				// Covers network errors, unexpected status codes and install failures alike; the
				// next entry is still tried.
				Log.e("DynaResClient", "Get resource fail, url:" + e.url, ex);
			} finally {
				// Releases the response body so the connection can be reused for the next request.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		}
		SharedPreferences.Editor seditor = prefs.edit();
		// Replaces the whole pending list, so it holds only the entries that returned 200 with an
		// ETag in this pass.
		seditor.putString("etag_dynaRes_new", etagSb.toString());
		seditor.commit();
	}

	/**
	 * Copies src to dst in 2048-byte chunks; close failures are ignored and the result is always
	 * true.
	 */
	private boolean copyFile(File src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore.
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore.
				}
			}
		}
		return true;
	}

	/**
	 * Map host url to a new host for downloading resource. Note: The old and
	 * new host url should be able to access the same resource using the same
	 * path.
	 * 
	 * @param oldHost
	 *            Old Host
	 * @param newHost
	 *            New Host
	 */
	public void setHostOverride(String oldHost, String newHost) {
		SharedPreferences.Editor seditor = prefs.edit();
		// Stored as old$new, for example a.com$b.com, and read back by mapHost.
		seditor.putString("dynaResUrl", oldHost + "$" + newHost);
		seditor.commit();
	}

	/**
	 * Returns the override host when host equals the stored old host, otherwise host unchanged.
	 */
	public String mapHost(String host) {
		String url = prefs.getString("dynaResUrl", null);
		if (url != null) {
			// $ is a regex metacharacter, so it is escaped; a host containing $ gives more than
			// two parts and no mapping.
			String[] part = url.split("\\$");
			if (part.length == 2 && host.equals(part[0])) {
				return part[1];
			}
		}
		return host;
	}

	/**
	 * Start a new thread for downloading and updating all resources.
	 */
	public void startUpdate() {
		// The check-then-set keeps a second call from starting another thread while a pass is
		// still running.
		if (!updating) {
			updating = true;
			Thread thread = new Thread(updateTask, "DynaResClient");
			// As a daemon thread it does not keep the process alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Update local resources table. This method should be called before using
	 * any DynaResources.
	 * 
	 * @param updateTable
	 *            all resources
	 * 
	 * @return true: update success false: update fail, currently updating
	 */
	public boolean updateResources(ResourceEntry[] updateTable) {
		// Returns false without changing anything while a download pass is running.
		if (updating) {
			return false;
		}
		// 1. first update the entry table
		entries.clear();
		if (updateTable != null) {
			for (ResourceEntry e : updateTable) {
				entries.put(e.fileName, e);
			}
		}
		// 2. check current etags.
		String etagStr = prefs.getString("etag_dynaRes", null);// filename+url+etag
		// Saved list alternates key and ETag, so even indices are keys and odd indices are values.
		Map<String, String> etags = new HashMap<String, String>();
		if (etagStr != null && etagStr.length() > 0) {
			String[] parts = etagStr.split(",");
			for (int k = 0; k < parts.length; k += 2) {
				etags.put(parts[k], parts[k + 1]);
			}
		}
		// 3. scan the directory
		File cacheRoot = new File(cacheDir, "formal");
		if (!cacheRoot.exists()) {
			cacheRoot.mkdir();
		}
		File[] files = cacheRoot.listFiles();
		if (files != null) {
			for (File f : files) {
				// A cached item is kept only if an entry has its name and its kind matches: a
				// directory for zipped, a regular file otherwise.
				ResourceEntry e = entries.get(f.getName());
				boolean cancel = true;
				if (e != null) {
					if (e.zipped) {
						if (f.isDirectory()) {
							e.installedFile = f;
							e.etag = etags.get(e.fileName + e.url);
							cancel = false;
						}
					} else {
						if (f.isFile()) {
							e.installedFile = f;
							e.etag = etags.get(e.fileName + e.url);
							cancel = false;
						}
					}
				}
				// Unknown names, kind mismatches and leftover _tmp items are removed here.
				if (cancel) {
					deleteRecursive(f);
				}
			}
		}
		// 4. check downloaded entries(pending update)
		etagStr = prefs.getString("etag_dynaRes_new", null);
		// Reuses the map for the pending list written by downloadAll.
		etags.clear();
		if (etagStr != null && etagStr.length() > 0) {
			String[] parts = etagStr.split(",");
			for (int k = 0; k < parts.length; k += 2) {
				etags.put(parts[k], parts[k + 1]); // filename+url,etag
			}
		}
		File incomming = new File(cacheDir, "incomming");
		if (!incomming.exists()) {
			incomming.mkdir();
		}
		files = incomming.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				ResourceEntry e = entries.get(f.getName());
				String etag = null;
				if (e != null) {
					etag = etags.get(e.fileName + e.url);
				}
				// A downloaded file is installed only if downloadAll recorded its ETag; otherwise
				// it is discarded.
				if (e != null && etag != null) {
					File tmpFile = new File(cacheRoot, e.fileName + "_tmp");
					File formalFile = new File(cacheRoot, e.fileName);
					// Direct entries were installed during the download, so only the leftover copy
					// is deleted and the new ETag accepted.
					if (e.direct) {
						f.delete();
						e.installedFile = formalFile;
						e.etag = etag;
					} else if (e.zipped) {
						try {
							unzip(f, tmpFile);
							if (e.installedFile != null) {
								deleteRecursive(e.installedFile);
							}
							tmpFile.renameTo(formalFile);
							e.installedFile = formalFile;
							e.etag = etag;
						} catch (Exception ex) {
							deleteRecursive(tmpFile);
							Log.e("DynaResClient", "unZip error, filename:" + f,
									ex);
						} finally {
							// The downloaded zip is deleted whether or not unpacking succeeded.
							f.delete();
						}
					} else {
						// Plain files are moved rather than copied, through _tmp, before the old
						// copy is deleted.
						f.renameTo(tmpFile);
						if (e.installedFile != null) {
							deleteRecursive(e.installedFile);
						}
						tmpFile.renameTo(formalFile);
						e.installedFile = formalFile;
						e.etag = etag;
					}
				} else {
					f.delete();
				}
			}
		}
		// 5. prepare the etags
		SharedPreferences.Editor seditor = prefs.edit();
		// Rebuilds the saved list from the current entries only, dropping ETags of removed or
		// uninstalled resources.
		StringBuilder sb = new StringBuilder();
		for (ResourceEntry e : entries.values()) {
			if (e.etag != null) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(e.fileName).append(e.url).append(',').append(e.etag);
			}
		}
		seditor.putString("etag_dynaRes", sb.toString());
		seditor.commit();
		return true;
	}

	/**
	 * Open a file stream for a specific resource.
	 * 
	 * @param resourceFileName
	 *            resource filename
	 * @param entryName
	 *            the entry name inside the resource(zip) file
	 * @return InputStream can be used for reading content of the resource.
	 */
	public InputStream openResource(String resourceFileName, String entryName) {
		try {
			String path = this.getResourcePath(resourceFileName, entryName);
			// A null path means the resource is not installed or the entry is missing; the caller
			// then gets null.
			if (path != null) {
				return new FileInputStream(path);
			}
		} catch (Exception e) {
			Log.e("DynaResClient", "Create FileInputStream Error", e);
		}
		return null;
	}

	/**
	 * Get full path of a specific resource entry.
	 * 
	 * @param resourceFileName
	 *            resource filename
	 * @param entryName
	 *            the entry name inside the resource(zip) file; unused for a
	 *            plain file
	 * @return full path of a resource entry
	 */
	public String getResourcePath(String resourceFileName, String entryName) {
		String fullPath = null;
		// Lookup is by fileName, the same key used when building the table.
		ResourceEntry re = entries.get(resourceFileName);
		if (re != null && re.installedFile != null) {
			// Zipped entries resolve entryName inside the extracted directory; the result is null
			// unless it is a regular file.
			if (re.zipped) {
				File file = new File(re.installedFile, entryName);
				if (file.isFile()) {
					fullPath = file.getAbsolutePath();
				}
			} else if (re.installedFile.isFile()) {
				fullPath = re.installedFile.getAbsolutePath();
			}
		}
		return fullPath;
	}

}
