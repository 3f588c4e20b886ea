/*
 * Downloads one file described by a DownloadInfo on a background thread, resumes from a partial
 * file on disk when it can, and reports each stage to a DownloadListener. doInBackground passes
 * the DownloadInfo to downloadFile. That method checks the cached length, opens a connection
 * through openConnection, chooses a target path when none is set, streams bytes into a
 * RandomAccessFile and publishes progress in percent. Every failure goes through reportStatus,
 * which sets status 6 and calls onError, and the method then returns null. For type 5 downloads,
 * checkPackage reads the finished archive with PackageManager before success is returned. The
 * fields task and urlPath are set during the download and read by onProgressUpdate and the
 * file-naming logic.
 */
package com.jallatix.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each instance handles a single download, and doInBackground uses only the first DownloadInfo it
 * is given.
 */
public final class DownloadTask
  extends TaskBase
{  
    /**
     * Directory prefix for files named from the URL hash when the DownloadInfo has no path; it is
     * read once, when the class loads.
     */
    private static final String baseDir = PathHelper.getDownloadDir();
    protected DownloadListener listener = null;
    /**
     * The DownloadInfo being processed, set in downloadFile so that onProgressUpdate can hand it
     * to the listener.
     */
    private DownloadInfo task;
    /**
     * Path of the final URL after a successful open, or the Location value after a redirect; it is
     * the fallback source of a file name when Content-Disposition has none.
     */
    private String urlPath = "";
    /**
     * When set, a downloaded type 5 archive must declare this package name or checkPackage rejects
     * it and deletes it; when empty, the archive's own name is copied into the DownloadInfo.
     */
    private String expectedPackage;
    
    @Override
	protected final Object doInBackground(Object[] paramArrayOfObjects)
    {
        return downloadFile((DownloadInfo[])paramArrayOfObjects);
    }
    
    @Override
	protected final void onPostExecute(Object resultObj)
    {
    	// downloadFile returns null on every failure path, and those paths have already called
    	// onError, so onFinished fires only for a finished or already complete download.
    	DownloadInfo result = (DownloadInfo) resultObj;
        super.onPostExecute(result);
        if ((this.listener != null) && (result != null)) {
        	this.listener.onFinished(result);
        }
    }
    
    @Override
	protected final void onCancelled(Object paramObject)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
          super.onCancelled(paramObject);
        }
    }
    
    @Override
	protected final void onProgressUpdate(Object[] paramArrayOfInteger)
    {
        super.onProgressUpdate(paramArrayOfInteger);
        if (this.listener != null) {
          // Values are whole percents published by downloadFile, and the current task goes with
          // them.
          this.listener.onProgress(((Integer[])paramArrayOfInteger)[0], this.task);
        }
    }

    public DownloadTask(DownloadListener listener)
    {
        this.listener = listener;
    }
    
    public DownloadTask(DownloadListener listener, String expectedPackage)
    {
        this(listener);
        this.expectedPackage = expectedPackage;
    }
    
    /**
     * Sets status 6 before forwarding the numeric code to onError; a null info is still passed to
     * the listener.
     */
    private void reportStatus(DownloadInfo downloadInfo, int errorCode)
    {
        if (downloadInfo != null) {
          downloadInfo.setStatus(6, true);
        }
        if (this.listener != null) {
          this.listener.onError(downloadInfo, errorCode);
        }
    }
    
    /**
     * Returns the same DownloadInfo on success and null on any failure. Every failure sets status
     * 6 before returning.
     */
    private DownloadInfo downloadFile(DownloadInfo... param) {
	    	if (param.length <= 0) {
	    		return null;
	    	}
	    	DownloadInfo downloadInfo = param[0];
	    	// A missing or invalid info is reported with code 3, and param[0] may be null here.
	    	if (downloadInfo == null || !downloadInfo.isValid()) {
	    		reportStatus(param[0], 3);
	    		return null;
	    	}
		    // The preparation step runs only when a listener exists; a record found by URL
		    // supplies its package name before onPrepare.
		    if (listener != null) {
				downloadInfo.setStatus(1, true);
				ResourceResolver mResourceResolver = new ResourceResolver(downloadInfo.getContext());
				DownloadInfo mDownloadInfo = mResourceResolver.findByUrl(downloadInfo.getUrl());
				if (mDownloadInfo != null) {
					downloadInfo.setPackageName(mDownloadInfo.getPackageName());
				}
		    	listener.onPrepare(downloadInfo);
		    }
	    	task = downloadInfo;
	    	String path = downloadInfo.getFilePath();
        	File targetFile = new File(path);
        	//https链接删除老的file下载
	        if(downloadInfo.getUrl().startsWith("https://")){
	        	targetFile.delete();
	        }
        	HttpURLConnection connection = null;
	        InputStream input = null;
	        RandomAccessFile output = null;
	        long position = 0;
	        try {
	        	// File.length gives 0 for a file that does not exist, so a missing file counts as
	        	// nothing downloaded.
	        	long fileLength = targetFile.length();
	        	long totalLength = downloadInfo.getTotalLength();
	        	String contentType = downloadInfo.getContentType();

	        	// For example, with a recorded total of 2048 and a 2048-byte file on disk, no
	        	// request is made and only checkPackage runs.
	        	if (fileLength !=0 && totalLength == fileLength) {	
	        		//缓存存储目录有同名文件，并且已经下载完成
		            if(downloadInfo.getStatus() != 5) {
	                	downloadInfo.setStatus(5, true);
		            }
		                
	                if (!checkPackage(downloadInfo)) {
	                	return null;
	                }
	                return downloadInfo;
                }

	            // For example, with a recorded total of 1000 and a 1500-byte file, the file is
	            // discarded and the download restarts from 0.
	            if (totalLength != 0 && fileLength > totalLength) {
	            	//缓存存储目录有同名文件，但大小比总长度大，所以删除文件
	            	if (targetFile.exists()) {
	            		targetFile.delete();
	            	}
	            	fileLength = 0;
	            }
	            position = fileLength;
	            String url = downloadInfo.getUrl();
	            // position becomes the Range start; null means openConnection has already reported
	            // the cause.
	            connection = openConnection(url, null, position, downloadInfo);
	            if (connection == null) {
	        	  downloadInfo.setKeepFile(true, false);
	          	  downloadInfo.setStatus(6, true);
	          	  return null;
	            }
	            // Only a download from byte 0 takes its length and content type from the response.
	            // getContentLength gives -1 when the length is unknown, and it is clamped to 0,
	            // which the code below treats as unknown.
	            if (position == 0) {
	            	totalLength = Math.max(connection.getContentLength(), 0);
	            	downloadInfo.setTotalLength(totalLength);
	            	if (contentType != connection.getContentType()) {
	            		downloadInfo.setContentType(connection.getContentType());
	            	}
	            	// With no path set, the name comes from Content-Disposition first, then from
	            	// the last segment of urlPath or url. For example, attachment;
	            	// filename="a.apk"; size=3 loses its quotes, is cut at the next ';', and gives
	            	// a.apk.
	            	if (TextUtils.isEmpty(path)) {
	            		String name;
		        		String str = connection.getHeaderField("Content-Disposition");
		        		if (!TextUtils.isEmpty(str) && str.contains("filename=")) {
		        			String disposition = str.replace("\"", "");
		                    int i = disposition.indexOf("filename=");
		                    int j = disposition.indexOf(';', i);
		                    name = disposition.substring(i + "filename=".length(), j > 0 ? j : disposition.length());
	        			} else if (TextUtils.isEmpty(urlPath)) {
	        				name = url.substring(url.lastIndexOf("/") + 1, url.length());
	        			} else {
		                    name = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
	        			}
	        			downloadInfo.setFileName(name);
	        			try {
	        				// The target is baseDir plus the URL hash plus the last extension. For
	        				// example, game.v2.apk splits into game, v2 and apk, so the target
	        				// ends in .apk.
	        				String target = DownloadTask.baseDir + UrlHasher.hash(url);
	        				String fileName = downloadInfo.getFileName();
	        				if (fileName.contains(".")) {
	        					String ss[]=fileName.split("\\.");
	        					String fix = ss[ss.length-1];
	        					// A type 5 download whose extension is not apk fails with code 10;
	        					// a name without a dot skips this check.
	        					if (downloadInfo.getType() == 5 && !fix.equals("apk")) {
	        						//后缀名为非apk的不下载到目标文件
	        						reportStatus(downloadInfo, 10);
	        						downloadInfo.setKeepFile(false, false);
	        						downloadInfo.setStatus(6, true);
	        						return null;
	        					}
	        					target += "." +fix;
	        				}
	        				targetFile = new File(target);
	        				File file = targetFile.getParentFile();
	        				if (!file.exists() && !file.mkdirs()) {
	        					reportStatus(downloadInfo, 17);
	        					downloadInfo.setKeepFile(true, false);
	        					downloadInfo.setStatus(6, true);
	        					return null;
	        				}
	        				if(url.startsWith("https://")){
	        					targetFile.delete();
	        				}
	        				// createNewFile returns false when the file already exists, so its
	        				// length becomes the resume point and the connection is reopened with
	        				// that Range.
	        				boolean created = targetFile.createNewFile();
	        				downloadInfo.setFilePath(target);
	        				if (!created && targetFile.isFile() && targetFile.exists()) {
	        					fileLength = targetFile.length();
	        					if (connection != null) {
	        						connection.disconnect();
	        					}
	        					connection = openConnection(url, null, fileLength, downloadInfo);
	        					if (connection == null) {
	        						downloadInfo.setKeepFile(true, false);
	        						downloadInfo.setStatus(6, true);
	        						return null;
	        					}
	        					// This compares against the totalLength just read from the first
	        					// response.
	        					if (fileLength != 0 && fileLength == totalLength) {
	        						downloadInfo.setStatus(5, true);
	        						if (!checkPackage(downloadInfo)) {
	        							downloadInfo.setKeepFile(false, false);
	        							downloadInfo.setStatus(6, true);
	        							return null;
	        						}
	        						return downloadInfo;
	        					}
	        					// When the length is unknown, totalLength is 0, so any non-empty
	        					// existing file also lands here and the download restarts from 0.
	        					if (fileLength > totalLength) {
	        						targetFile.delete();
	        						if (connection != null) {
	        							connection.disconnect();
	        						}
	        						connection = openConnection(url, null, 0, downloadInfo);
	        						if (connection == null) {
	        							downloadInfo.setKeepFile(true, false);
	        							downloadInfo.setStatus(6, true);
	        							return null;
	        						}
	        						fileLength = 0;
	        						position = 0;
	        					} else {
	        						position = fileLength;
	        					}
	        				}
	        			} catch (IOException e) {
	        				// An I/O failure while naming or creating the target is reported with
	        				// code 4.
	        				downloadInfo.setKeepFile(true, false);
	        				downloadInfo.setStatus(6, true);
	        				reportStatus(downloadInfo, 4);
	        				return null;
	        			} finally {
	        				//重新保存当前状态
	        				downloadInfo.setStatus(downloadInfo.getStatus(), true);
	        			}
	            	}
	            }
	            // A 200 instead of 206 means the server sent the whole body, so writing must start
	            // at offset 0 or the data would land after the old bytes.
	            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	//服务器未续传时从头写入
	            	position = fileLength = 0;
	            }
	            downloadInfo.setStartTime(System.currentTimeMillis());
	            boolean folderReady = true;
	            File folder = targetFile.getParentFile();
	            // The folder is checked again because a path supplied by the DownloadInfo skips
	            // the earlier mkdirs.
	            if (!folder.exists() && !folder.mkdirs()) {
	            	folderReady = false;
	            }
	            if (!folderReady) {
    				reportStatus(downloadInfo, 17);
                	downloadInfo.setKeepFile(true, false);
                	downloadInfo.setStatus(6, true);
	                return null;
	            }
	            // The loop below stops as soon as any other code moves the status away from 2.
	            downloadInfo.setStatus(2, true);
	    		task = downloadInfo;
	            // onStart fires only for fresh downloads, not for resumed ones.
	            if (position == 0 && listener != null) {
		    		listener.onStart(downloadInfo);
	            }
	            output = new RandomAccessFile(targetFile, "rw");
	            // Seeking to position appends after the bytes already on disk.
	            output.seek(position);
	            input = new BufferedInputStream(connection.getInputStream());
	            boolean success = true;
	            byte[] buff = new byte[1024];
	            int percent = -1;
	            int lastPercent = 0;
	            if (totalLength != 0) {
	            	// The first update shows the resumed share; for example, 512 of 2048 bytes
	            	// gives 25.
	            	publishProgress(new Integer[]{(int) (100 * fileLength / totalLength)});
	            }
	            // When totalLength is 0, percent stays -1, so no progress is published during the
	            // read.
	            while (true) {
	            	int downloadPart = input.read(buff, 0, buff.length);
	            	if (downloadPart <= 0) {
	            		break;
	            	}
	            	output.write(buff, 0, downloadPart);
	            	fileLength += downloadPart;
	            	if (totalLength != 0) {
	            		percent = (int) (100 * fileLength / totalLength);
	            	}
	            	// Updates are throttled to steps of at least 5 percent. For example, after 3
	            	// comes 7, which publishes and sets lastPercent to 7, so the next update waits
	            	// for 12 or 100.
	            	if (percent - lastPercent >= 5 || percent == 100) {
	            		publishProgress(new Integer[]{percent});
	            		lastPercent = percent;
	            	}
	            	// Cancellation is checked after each 1024-byte chunk is written, so at most
	            	// one chunk is written after cancel.
	            	if (isCancelled()) {
            			downloadInfo.setStatus(3, true);
            			success = false;
                        if (this.listener != null && downloadInfo != null) {
                          this.listener.onCancel(downloadInfo);
                        }
		            	break;
	            	} 
	            	//状态不再是下载中时停止
	            	if (downloadInfo.getStatus() != 2) {
	            		success = false;
	            		break;
	            	}
	            }
	            // Cancelling or a status change keeps the partial file with setKeepFile(true,
	            // false), so a later run can resume from its length.
	            if (!success) {
	            	downloadInfo.setKeepFile(true, false);
	            	downloadInfo.setStatus(6, true);
	            	return null;
	            }
	            // With an unknown length, the bytes received become the total.
	            if (totalLength == 0 && fileLength != 0) {
	            	downloadInfo.setTotalLength(fileLength);
	            }
	            // The final check uses the real file length on disk. An empty file, or a size that
	            // differs from the known total, fails with code 2.
	            long fileCompletedLength = targetFile.length();
	            long totalLength2 = downloadInfo.getTotalLength();
	        	if(fileCompletedLength != 0 && 0 == totalLength2) {
		            downloadInfo.setTotalLength(fileCompletedLength);
	        	} else {
		            if (fileCompletedLength == 0 || (fileCompletedLength != 0 && totalLength2 != 0 && fileCompletedLength != totalLength2)) {
	    				reportStatus(downloadInfo, 2);
	                	downloadInfo.setKeepFile(true, false);
	                	downloadInfo.setStatus(6, true);
	                	return null;
	        		}
	        	}
	            
	            // The archive check runs last, after the size is confirmed.
	            if (!checkPackage(downloadInfo)) {
	            	downloadInfo.setKeepFile(false, false);
                	downloadInfo.setStatus(6, true);
	                return null;
	            }
	            downloadInfo.setFinishTime(System.currentTimeMillis());
	            downloadInfo.setStatus(5, true);
	            return downloadInfo;
	        } catch (MalformedURLException e) {
	        	reportStatus(downloadInfo, 6);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } catch (ProtocolException e) {
	        	reportStatus(downloadInfo, 7);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } catch (FileNotFoundException e) {
	        	reportStatus(downloadInfo, 8);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } catch (SocketException e) {
	        	reportStatus(downloadInfo, 18);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } catch (SocketTimeoutException e) {
	        	reportStatus(downloadInfo, 14);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } catch (IOException e) {
	        	reportStatus(downloadInfo, 9);
	        	e.printStackTrace();
	        	downloadInfo.setKeepFile(true, false);
	        	downloadInfo.setStatus(6, true);
	        	return null;
	        } finally {
	        	// This runs on every return, including the early ones, to close the streams and
	        	// drop the connection.
	        	try {
					if (input != null){
						input.close();
					}
					if (output != null){
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	if (connection != null) {
	        		connection.disconnect();
	        	}
	        }
    }
    
    /**
     * Returns true for any type other than 5. For type 5, an archive that cannot be parsed fails
     * with code 15 and a package mismatch fails with code 11; both delete the file.
     */
    private boolean checkPackage(DownloadInfo downloadInfo) {
    	boolean result = true;
    	if (downloadInfo.getType() == 5) {	
        	Context con = downloadInfo.getContext();
        	PackageManager pm = con.getPackageManager();
        	// getPackageArchiveInfo returns null when the file is not a readable package archive.
        	PackageInfo pinfo = pm.getPackageArchiveInfo(downloadInfo.getFilePath(), PackageManager.GET_ACTIVITIES);
	        if (pinfo != null) {
	            String packageName = pinfo.applicationInfo.packageName;
	            if (TextUtils.isEmpty(expectedPackage)) {
	            	downloadInfo.setPackageName(packageName);
	            } else if (!packageName.equals(expectedPackage)) {
	            	reportStatus(downloadInfo, 11);
	            	File localFile = new File(downloadInfo.getFilePath());
	            	 if (localFile.isFile() && localFile.exists()) {
	            		 localFile.delete();
	            	 }
	            	downloadInfo.setKeepFile(false, false);
	            	downloadInfo.setStatus(6, true);
	            	return false;
	            }
	        } else {
	        	reportStatus(downloadInfo, 15);
	        	File localFile = new File(downloadInfo.getFilePath());
	            if (localFile.isFile() && localFile.exists()) {
	                localFile.delete();
	            }
	        	downloadInfo.setKeepFile(false, false);
	        	downloadInfo.setStatus(6, true);
	            return false;
	        }
    	}
    	return result;
    }
    
    /**
     * Returns an open connection with a 200 or 206 response, or null after reporting code 16 (no
     * connected network) or code 13 (no successful response). Redirects are followed in the loop,
     * and a Set-Cookie value is carried into the next request.
     */
    private HttpURLConnection openConnection(String url, String cookie, long startPos, DownloadInfo downloadInfo) throws IOException {
        HttpURLConnection connection = null;
		ConnectivityManager connManager = (ConnectivityManager) downloadInfo.getContext()
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isConnected()) {
        	reportStatus(downloadInfo, 16);
        	return connection;
        }
        boolean isLocation = false;
        boolean openSuc = false; 
        do{
        	URL url2 = new URL(url);
        	
    		// HTTPS URLs call SslHelper.init before the connection is opened.
    		if(url2.getProtocol().toUpperCase().equals("HTTPS")){
    			SslHelper.init();
    		    connection = (HttpsURLConnection) url2.openConnection();
    		}else{
    		     connection = (HttpURLConnection)url2.openConnection();
    		}
    		
            connection.setConnectTimeout(DownloadConfig.TIMEOUT);
            connection.setReadTimeout(DownloadConfig.TIMEOUT);
            connection.setRequestProperty("User-Agent", "JallaTixSDK");
            connection.setRequestProperty("Connection", "Keep-Alive");
            if (!TextUtils.isEmpty(cookie)) {
            	connection.setRequestProperty("Cookie", cookie);
            }
            connection.setRequestMethod("GET");
        	// Range is sent only for a positive start on non-https URLs.
        	if(startPos > 0&& (!url.startsWith("https://"))){
        		connection.setRequestProperty("Range", "bytes=" + startPos + "-");
        	}
            int responseCode = connection.getResponseCode();
            // A 416 means the requested range cannot be served, so the request is repeated from
            // byte 0. A null result from that call has already been reported inside it.
            if (responseCode == 416) {
    			connection.disconnect();
    			connection = openConnection(url, cookie, 0, downloadInfo);
    			if (connection == null) {
    				return null;
    			}
    			responseCode = connection.getResponseCode();
        	}
            isLocation = false;
            // 200 and 206 succeed, 301, 302 and 303 loop again with the Location value, and any
            // other code ends the loop as a failure.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: 
                	openSuc = true;
                	urlPath = connection.getURL().getPath();
                	connection.getHeaderField("Transfer-Encoding");
                	// 是否支持断点续传
                	String acceptRanges = connection.getHeaderField("Accept-Ranges");
                	if (TextUtils.isEmpty(acceptRanges) || !acceptRanges.equalsIgnoreCase("bytes")) {
                		startPos = 0;
                	} 
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                	isLocation = true;
                	openSuc = false;
                	// The redirect target is also stored in urlPath, so naming can use it.
                	url = urlPath = connection.getHeaderField("Location");
                	cookie = connection.getHeaderField("Set-Cookie");
                    break;
                default:
                	openSuc = false;
                	break;
            }
        }while(isLocation);
        // A failed final response is reported with code 13, and null is returned.
        if (!openSuc) {
        	reportStatus(downloadInfo, 13);
        	connection = null;
        }
        return connection;
    }
}
