/*
 * Downloads one URL into a file with several threads, each fetching its own byte range, and can
 * resume across runs. The constructor asks the server for the length, names the file from the URL
 * and loads the per-thread lengths that FileService kept. download then sizes the file, starts a
 * DownloadThread for each unfinished range, and polls every 900 ms, restarting failed threads and
 * reporting the total. Threads share data and downloadSize with the loop through the synchronized
 * update and append. Each write is followed by a record update, so a later run continues from the
 * last written byte.
 */
package com.dalnovex.goutong.update;

import android.content.Context;

import com.dalnovex.goutong.utils.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 多线程断点续传下载器：每条线程用 Range 请求下载文件的一段，
 * 已下载长度通过 FileService 记录在 file_down_log 表中，下次下载时从记录处继续。
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
	/** 失败线程重新开始的最多次数，超过则放弃下载 */
	private static final int MAX_RESTARTS = 3;

	private FileService fileService;
	private String downloadUrl;
	private File saveFile;
	private int fileSize = 0;
	/** 已下载的总长度 */
	private int downloadSize = 0;
	/** 每条线程负责下载的长度 */
	private int block;
	/**
	 * One slot per range. A slot is null when its range was already complete, and the poll loop
	 * counts a null slot as done.
	 */
	private DownloadThread[] threads;
	/** 线程id -> 该线程已下载的长度 */
	private Map<Integer, Integer> data = new HashMap<Integer, Integer>();

	/**
	 * 连接服务器取得文件长度和文件名，并读取上次的下载记录
	 *
	 * @param context
	 * @param downloadUrl 下载地址
	 * @param saveDir 文件保存目录
	 * @param threadNum 下载线程数
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		try {
			this.downloadUrl = downloadUrl;
			fileService = new FileService(context);
			threads = new DownloadThread[threadNum];
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new RuntimeException("server no response, code " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the length is missing or larger than an int, and the
			// check below refuses that, since the ranges are computed from the length.
			fileSize = conn.getContentLength();
			conn.disconnect();
			if (fileSize <= 0) {
				throw new RuntimeException("unknown file size");
			}
			saveFile = new File(saveDir, getFileName());

			// 只有文件还在、且记录的线程数一致时才续传
			Map<Integer, Integer> logData = fileService.getData(downloadUrl);
			if (saveFile.exists() && logData.size() == threads.length) {
				data.putAll(logData);
				for (int i = 0; i < threads.length; i++) {
					// The resume total is the sum of the recorded lengths: for 3 threads with 100,
					// 0 and 50, it starts at 150.
					downloadSize += data.get(i + 1);
				}
				LogUtil.logD(TAG, "resume from " + downloadSize);
			}
			// Rounds up so the ranges cover the whole file: 10 bytes over 3 threads gives a block
			// of 4 and ranges 0-3, 4-7 and 8-9.
			block = (fileSize % threads.length) == 0 ? fileSize / threads.length
					: fileSize / threads.length + 1;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("can't connect " + downloadUrl, e);
		}
	}

	/**
	 * 获取文件大小
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 开始下载，阻塞到下载结束
	 *
	 * @param listener 下载进度监听，回调已下载的总长度
	 * @return 已下载的总长度
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// Sizing the file first lets each thread seek to its own start and write there.
		RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
		if (fileSize > 0) {
			randOut.setLength(fileSize);
		}
		randOut.close();

		if (data.size() != threads.length) {
			// 没有可用的续传记录，从头开始
			data.clear();
			downloadSize = 0;
			for (int i = 0; i < threads.length; i++) {
				data.put(i + 1, 0);
			}
			// The old record is replaced with zeros for every thread before any thread writes.
			fileService.delete(downloadUrl);
			fileService.save(downloadUrl, data);
		}

		for (int i = 0; i < threads.length; i++) {
			startThread(i);
		}

		// Restarts are counted over all threads together, so the fourth failure in total ends the
		// download.
		int restarts = 0;
		boolean notFinish = true;
		while (notFinish) {
			Thread.sleep(900);
			// Assumed finished until a live thread proves otherwise.
			notFinish = false;
			for (int i = 0; i < threads.length; i++) {
				if (threads[i] != null && !threads[i].isFinish()) {
					notFinish = true;
					// -1 is how a thread reports failure. The record still holds the length that
					// update saved, so the new thread continues from there.
					if (threads[i].getDownLength() == -1) {
						// 该线程下载失败，重新开始；失败太多次则放弃
						if (++restarts > MAX_RESTARTS) {
							throw new RuntimeException("download failed: " + downloadUrl);
						}
						startThread(i);
					}
				}
			}
			if (listener != null) {
				listener.onDownloadSize(downloadSize);
			}
		}
		// A completed download leaves no record, so the next run for this URL starts from zero.
		fileService.delete(downloadUrl);
		return downloadSize;
	}

	private void startThread(int i) {
		int downLength = data.get(i + 1);
		// 最后一段可能比 block 短
		int length = Math.min(block, fileSize - block * i);
		if (downLength < length) {
			threads[i] = new DownloadThread(i + 1, downLength);
			threads[i].setPriority(Thread.NORM_PRIORITY);
			threads[i].start();
		} else {
			threads[i] = null;
		}
	}

	/**
	 * 累计已下载的长度
	 */
	private synchronized void append(int size) {
		downloadSize += size;
	}

	/**
	 * 更新某条线程已下载的长度并保存记录
	 */
	private synchronized void update(int threadId, int pos) {
		data.put(threadId, pos);
		fileService.update(downloadUrl, data);
	}

	/**
	 * 取下载地址最后一段作为文件名
	 */
	private String getFileName() {
		String path = downloadUrl;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = String.valueOf(downloadUrl.hashCode()) + ".tmp";
		}
		return name;
	}

	/**
	 * 下载文件中 [startPos, endPos] 一段的线程
	 */
	private class DownloadThread extends Thread {
		private int threadId;
		private int downLength;
		private boolean finish = false;

		DownloadThread(int threadId, int downLength) {
			this.threadId = threadId;
			this.downLength = downLength;
		}

		@Override
		public void run() {
			// Starts after the bytes this thread already wrote. endPos is inclusive, as in HTTP
			// ranges, and clamped to the file's last byte.
			int startPos = block * (threadId - 1) + downLength;
			int endPos = Math.min(block * threadId, fileSize) - 1;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				InputStream in = conn.getInputStream();
				// "rwd" writes each change to the device before returning, so the file content is
				// never behind the record saved just after it.
				RandomAccessFile out = new RandomAccessFile(saveFile, "rwd");
				out.seek(startPos);
				byte[] buffer = new byte[8 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					downLength += len;
					update(threadId, downLength);
					append(len);
				}
				out.close();
				in.close();
				finish = true;
			} catch (Exception e) {
				LogUtil.logE(TAG, "thread " + threadId + " failed: " + e.getMessage());
				// Marks failure for the poll loop; finish stays false, so the thread still counts
				// as unfinished.
				downLength = -1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		boolean isFinish() {
			return finish;
		}

		int getDownLength() {
			return downLength;
		}
	}
}
