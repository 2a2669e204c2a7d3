package com.dalnovex.goutong.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnovex.goutong.R;

/**
 * 抽奖界面使用的图片，init 时一次性解码
 */
public class ImageSet {
	/** 气球，与 explosions 按下标一一对应 */
	public static Bitmap[] bitmaps;
	/** 气球爆炸 */
	public static Bitmap[] explosions;
	/** 中奖时飘落的碎片 */
	public static Bitmap[] fragments;
	/** 中奖背景：[0] 抖动礼物时，[1] 碎片飘落时 */
	public static Bitmap[] price_bg;
	public static Bitmap clound;
	public static Bitmap minus;
	public static Bitmap icon_qa;
	public static Bitmap icon_message;
	public static Bitmap icon_gift;
	public static Bitmap icon_close;
	public static Bitmap treasure_box;
	public static Bitmap btn_back;

	/** 与 LotteryFragment.balloonId 的顺序一致 */
	private static final int[] BALLOON_IDS = { R.drawable.balloon_blue,
			R.drawable.balloon_green, R.drawable.balloon_orange,
			R.drawable.balloon_read, R.drawable.balloon_purple };
	/** 与 LotteryFragment.explosionId 的顺序一致 */
	private static final int[] EXPLOSION_IDS = { R.drawable.explosion_blue,
			R.drawable.explosion_green, R.drawable.explosion_orange,
			R.drawable.explosion_red, R.drawable.explosion_purple };
	/** 与 DrawFirework 的烟花碎片相同 */
	private static final int[] FRAGMENT_IDS = { R.drawable.tip1,
			R.drawable.tip2, R.drawable.tip3, R.drawable.tip4 };
	/**
	 * Order matters: [0] and [1] are the two price_bg uses described above.
	 */
	private static final int[] PRICE_BG_IDS = { R.drawable.bg_explosion,
			R.drawable.bg_explosion2 };

	/**
	 * Idempotent. Later calls return at once and keep the bitmaps from the first Resources.
	 */
	public static synchronized void init(Resources res) {
		if (bitmaps != null) {
			return;
		}
		explosions = decode(res, EXPLOSION_IDS);
		fragments = decode(res, FRAGMENT_IDS);
		price_bg = decode(res, PRICE_BG_IDS);
		clound = BitmapFactory.decodeResource(res, R.drawable.bg_cloud);
		minus = BitmapFactory.decodeResource(res, R.drawable.minus);
		icon_qa = BitmapFactory.decodeResource(res, R.drawable.icon_qa);
		icon_message = BitmapFactory.decodeResource(res, R.drawable.icon_message);
		icon_gift = BitmapFactory.decodeResource(res, R.drawable.icon_gift);
		icon_close = BitmapFactory.decodeResource(res, R.drawable.icon_close);
		treasure_box = BitmapFactory.decodeResource(res, R.drawable.treasure_box_l);
		btn_back = BitmapFactory.decodeResource(res, R.drawable.btn_back);
		// bitmaps 最后赋值，作为已初始化的标志
		bitmaps = decode(res, BALLOON_IDS);
	}

	/**
	 * The result has the same length and order as ids, which keeps explosions[i] paired with
	 * bitmaps[i]. A resource that cannot be decoded leaves null in its slot.
	 */
	private static Bitmap[] decode(Resources res, int[] ids) {
		Bitmap[] result = new Bitmap[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = BitmapFactory.decodeResource(res, ids[i]);
		}
		return result;
	}
}
