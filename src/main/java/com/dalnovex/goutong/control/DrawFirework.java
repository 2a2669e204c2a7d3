/*
 * Shows a short firework burst on a translucent SurfaceView placed above the window.
 * setSurfaceView must run first: it decodes the four tip images, sizes an off-screen bitmap to the
 * view, and scatters the particles from its centre. begin() then starts one thread that repeatedly
 * copies that bitmap to the screen and calls change() to move every particle and redraw it
 * off-screen, both under the SurfaceHolder lock. After 2000 ms of 50 ms sleeps the loop stops and
 * the ExplosionFinished callback is run on that thread.
 */
package com.dalnovex.goutong.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnovex.goutong.R;

import java.util.Random;

/**SurfaceView控制类：开启视图 进入线程循环，画出烟花*/
public class DrawFirework implements Runnable, SurfaceHolder.Callback {
	private static final String TAG = DrawFirework.class.getSimpleName();
	protected Context mContext;
	protected SurfaceHolder mSurfaceHolder;
	protected SurfaceView mSurfaceView;
	protected Rect mSurfaceRect = new Rect(0, 0, 0, 0);
	protected Thread mThread = null; // 绘图线程
	/**
	 * Cap for downward speed in pixels per frame; change() adds 5 each frame until this is
	 * reached.
	 */
	private float maxvy = 20; // 充当重力作用，最大的下落速度
	private double minvy;
	private double minvx = 3;
	private double maxvx;
	private int m_nAppX;
	private int m_nAppY;
	private int m_sleepTime = 50;
	private Resources resources;
	private int explosionX, explosionY;
	private int bits;// 烟花碎裂的点的数量
	private float[] bit_px, bit_py, bit_vx, bit_vy, bit_degree;
	private int[] bit_index;// 每点的图像下标
	Bitmap offImage;// 双缓冲
	Canvas mCanvas;
	protected Paint mPaint = new Paint();
	private int[] bit_bitmap;
	/**
	 * Total run time in ms; with m_sleepTime 50 the loop ends after 40 sleeps.
	 */
	private long lastMillis = 2000;
	private long currentLastMillis = 0;
	private boolean isShowing = true;
	public ExplosionFinished task;

	public interface ExplosionFinished {
		void finished();
	}

	private Bitmap[] bitmapArray;
	/**
	 * Drawable ids indexed by bit_index, so each particle uses one of these four images.
	 */
	private int[] tipids = { R.drawable.tip1, R.drawable.tip2, R.drawable.tip3,
			R.drawable.tip4 };
	private Rect drawRect = new Rect(0, 0, 0, 0);
	/**
	 * Set by clearMemoryCache so the loop stops drawing bitmaps that have been recycled.
	 */
	private boolean mrecyling = false;

	/** 变化烟花每点的参数 */
	private void change() {
		clear(mCanvas);
		for (int i = 0; i < bits; i++) {
			bit_vx[i] = (float) (bit_vx[i] * .8);
			bit_vy[i] += 5;
			if (bit_vy[i] > maxvy) {
				bit_vy[i] = maxvy;
			}
			bit_px[i] = bit_px[i] + bit_vx[i];
			bit_py[i] = bit_py[i] + bit_vy[i];
			mCanvas.drawBitmap(bitmapArray[bit_index[i]], bit_px[i],
					bit_py[i], mPaint);
		}
	}

	private Random random = new Random();

	public DrawFirework(ExplosionFinished task) {
		this.task = task;
	}

	/** 刷新面板 */
	private void doWork(Canvas canvas) {
		if (offImage != null) {
			canvas.drawBitmap(offImage, drawRect, drawRect, mPaint);
		}
	}

	/**初始化每个点的属性*/
	private void initTips() {
		bits = random.nextInt(20) + 30;
		bit_px = new float[bits];
		bit_py = new float[bits];
		bit_vx = new float[bits];
		bit_vy = new float[bits];
		bit_index = new int[bits];
		bit_degree = new float[bits];
		for (int i = 0; i < bits; i++) {
			bit_px[i] = explosionX;
			bit_py[i] = explosionY;
			bit_vx[i] = random.nextInt(200) - 100;
			bit_vy[i] = random.nextInt(100) - 100;
			bit_index[i] = random.nextInt(4);
			bit_degree[i] = random.nextFloat() * 3;
		}
	}

	/**开始视图 ，进入线程循环*/
	public void begin() {
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**清空视图*/
	protected void clear() {
		synchronized (mSurfaceHolder) {
			Canvas canvas = mSurfaceHolder.lockCanvas();
			try {
				clear(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * CLEAR mode turns every pixel transparent. The paint is then left in SRC mode, so later
	 * bitmap draws with mPaint replace pixels, alpha included, instead of blending.
	 */
	protected void clear(Canvas canvas) {
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// 填充透明色
		canvas.drawPaint(mPaint);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void clearMemoryCache() {//清理掉图片缓存
		// Raised before recycling so the loop skips change(), which would draw these bitmaps.
		mrecyling = true;
		for (Bitmap bitmap : bitmapArray) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		System.gc();
	}

	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void run() {
		// Erases the visible surface before the first frame.
		clear();
		clear();
		// 如果没有被关闭，则一直循环
		while (isShowing) {
			synchronized (mSurfaceHolder) {
				// Locks only mSurfaceRect, which surfaceChanged keeps at the current surface size;
				// lockCanvas can return null, so the canvas is used and posted only when present.
				Canvas canvas = mSurfaceHolder.lockCanvas(mSurfaceRect);
				try {
					if (canvas != null) {
						clear(canvas);
						doWork(canvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
				if (!mrecyling) {// 当图片回收之后，不再更新
					change();
				}
			}
			try {
				Thread.sleep(m_sleepTime);
				currentLastMillis += m_sleepTime;
				// Elapsed time counts only completed sleeps; an interrupted sleep adds nothing.
				// Reaching lastMillis ends the loop and calls task.finished() on this thread.
				if (currentLastMillis >= lastMillis) {
					isShowing = false;
					task.finished();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Erases both the off-screen image and the screen, so nothing of the burst stays visible
		// once the loop ends.
		clear(mCanvas);
		clear();
	}

	/**
	 * Passing false ends the loop after the current frame; finished() is then not called by the
	 * loop.
	 */
	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}

	/**
	 * Must run after the view is laid out, since it reads the view's width and height: a zero size
	 * makes Bitmap.createBitmap throw. The off-screen bitmap and explosion centre keep this size
	 * even if surfaceChanged later reports another.
	 */
	public void setSurfaceView(SurfaceView sv) {
		this.mSurfaceView = sv;
		this.mContext = mSurfaceView.getContext();
		mSurfaceHolder = this.mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		this.mSurfaceRect.set(new Rect(0, 0, mSurfaceView.getWidth(),
				mSurfaceView.getHeight()));

		// Z-order on top plus a translucent format lets the pixels cleared to transparent show the
		// window underneath.
		this.mSurfaceView.setZOrderOnTop(true); // 设置该SurfaceView在顶层//设置surfaceview 透明
		this.mSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);// 设置透明

		resources = mContext.getResources();
		bitmapArray = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			bitmapArray[i] = BitmapFactory.decodeResource(resources,
					tipids[i]);
		}
		// 初始化位置数据
		m_nAppX = mSurfaceView.getWidth();
		m_nAppY = mSurfaceView.getHeight();
		explosionX = m_nAppX / 2;
		explosionY = m_nAppY / 2;
		drawRect = new Rect(0, 0, m_nAppX, m_nAppY);
		offImage = Bitmap
				.createBitmap(m_nAppX, m_nAppY, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas();
		mCanvas.setBitmap(offImage);
		initTips();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mSurfaceRect.set(new Rect(0, 0, width, height));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}
}
