package com.dalnovex.goutong.imagetools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dalnovex.goutong.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：http 地址或本地绝对路径；内存 LruCache + 磁盘缓存（cacheDir/images，文件名为 url 的 hash）
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static ImageLoader instance;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mCacheDir;
	/**
	 * At most three loads run at once; further requests wait in the queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 本进程请求过的 url，clearCacheById 按后缀清理磁盘缓存时使用 */
	private final Set<String> mKnownUrls = Collections.synchronizedSet(new HashSet<String>());
	/** 每个 ImageView 最后请求的 url（不占用 View 的 tag，列表的 ViewHolder 可能就放在那里） */
	private final Map<ImageView, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public interface ImageCallBack {
		void loadImage(Bitmap bitmap);
	}

	private ImageLoader(Context context) {
		// An eighth of the heap limit, in bytes to match sizeOf. For example, a 64 MB limit gives
		// 8,388,608 bytes.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Row bytes times height is the bitmap's pixel storage in bytes.
				return value.getRowBytes() * value.getHeight();
			}
		};
		mCacheDir = new File(context.getCacheDir(), "images");
		mCacheDir.mkdirs();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton never holds an Activity.
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 先显示默认图，加载完成后若该 ImageView 仍对应此 url 才显示
	 */
	public void displayImage(final String url, final ImageView imageView, int defaultResId) {
		// Recorded before the early returns, so a pending load for this view's previous url is not
		// shown even when the new url is empty.
		mViewUrls.put(imageView, url);
		if (defaultResId != 0) {
			imageView.setImageResource(defaultResId);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// On a cache miss the load runs on a worker thread, and the bitmap is posted back to the
		// main thread to touch the view.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A list row may have been rebound to another url while loading; only the
						// view's latest request is shown.
						if (url.equals(mViewUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * 只从缓存取：先内存，后磁盘
	 */
	public Bitmap getBitmap(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap == null) {
			// This disk read runs on the caller's thread; a hit is promoted to the memory cache.
			bitmap = BitmapFactory.decodeFile(getCacheFile(url).getAbsolutePath());
			if (bitmap != null) {
				mMemoryCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 后台加载，在 UI 线程回调（失败时回调 null）
	 */
	public void getBitmapAsync(final String url, final ImageCallBack callBack) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The callback runs even for a null url or a failed load.
				final Bitmap bitmap = url == null ? null : load(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.loadImage(bitmap);
					}
				});
			}
		});
	}

	/**
	 * 清除 key 为 id 或以 id 结尾的内存和磁盘缓存
	 */
	public void clearCacheById(String id) {
		if (id == null || id.length() == 0) {
			return;
		}
		// The id may itself be a cache key.
		getCacheFile(id).delete();
		// Iterates over a copy, so loads on other threads can add urls meanwhile. Only urls
		// requested in this process are matched.
		for (String url : new ArrayList<String>(mKnownUrls)) {
			if (url.endsWith(id)) {
				mMemoryCache.remove(url);
				getCacheFile(url).delete();
			}
		}
		mMemoryCache.remove(id);
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * 内存 -> 磁盘 -> 本地文件或网络
	 */
	private Bitmap load(String url) {
		mKnownUrls.add(url);
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null) {
			return bitmap;
		}
		// Local paths are decoded directly and not copied to the disk cache. Any other scheme
		// gives null.
		if (url.startsWith("/")) {
			bitmap = BitmapFactory.decodeFile(url);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			File file = getCacheFile(url);
			if (download(url, file)) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// An undecodable download is deleted so getBitmap does not retry it from disk.
				if (bitmap == null) {
					file.delete();
				}
			}
		}
		if (bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		// 同一 url 可能被几个线程同时下载，各写各的临时文件
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 10 seconds to connect, 20 seconds between reads.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			// The cache file appears only under its final name, so getBitmap never decodes a
			// partial download.
			return tmp.renameTo(file);
		} catch (Exception e) {
			LogUtil.logE(TAG, "load " + url + " failed: " + e.getMessage());
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private File getCacheFile(String url) {
		// The name is the decimal hashCode and may start with '-'.
		return new File(mCacheDir, String.valueOf(url.hashCode()));
	}
}
