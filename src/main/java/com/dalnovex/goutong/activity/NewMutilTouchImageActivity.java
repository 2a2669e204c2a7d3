/*
 * Shows a swipeable gallery of images, one page per URL in the "pic_url" string-array extra, with
 * a row of dots marking the current page. onCreate reads the extras and gives the URL array to
 * MyAdapter. It then moves the pager to the "position" extra, builds the dots for that same index
 * and registers itself as the page-change listener. The adapter pages and the imageViews dots are
 * both indexed by that one array, so dot i always belongs to page i, and onPageSelected repaints
 * the dots on each swipe.
 */
package com.dalnovex.goutong.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.HackyViewPager;
import com.dalnovex.goutong.widget.photoview.PhotoView;

public class NewMutilTouchImageActivity extends Activity  implements ViewPager.OnPageChangeListener{

    /**
     * Intent extra keys; onCreate reads the URL list under the same "pic_url" string that PIC_URL
     * holds.
     */
    public static final String PIC_URL = "pic_url";
    public static final String PRE_PIC_URL = "pre_pic_url";
    public static final String UID = "uid";

    private HackyViewPager vp;
    private LayoutInflater inflater;
    private String[] mlist;
    private ImageLoader loader;
    private LinearLayout llPoint;
    /**
     * One dot per URL, in URL order; filled by initGuidePoint and recoloured by onPageSelected.
     */
    private ImageView[] imageViews;


    private void changeGuidePointIndex() {
    }

    /**
     * Adds one dot per URL to llPoint, green at position and white elsewhere: with 3 URLs and
     * position 1 the row reads white, green, white. A null or empty list adds nothing.
     */
    private void initGuidePoint(int position) {
	
	if (mlist != null && mlist.length > 0) {
	    imageViews = new ImageView[mlist.length];
            for (int i = 0; i < mlist.length; i++) {
                ImageView imageView = new ImageView(this);
                // LayoutParams sizes are raw pixels, so each dot is 20x20 px with 10 px of space
                // on each side.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
                layoutParams.setMargins(10, 0, 10, 0);
                imageView.setLayoutParams(layoutParams);
                if (i == position) {
                    imageView.setImageResource(R.drawable.round_ball_green);
                } else {
                    imageView.setImageResource(R.drawable.round_ball_white);
                }
	        imageViews[i] = imageView;
                llPoint.addView(imageView);
            }
	}
    }
	    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置当前UI
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mutil_image_);
        loader = ImageLoader.getInstance(getApplicationContext());
        Intent intent = this.getIntent();

        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int position = 0;
	
	// With no "position" extra the gallery opens on the first image.
	position = intent.getIntExtra("position", 0);
	llPoint = (LinearLayout) findViewById(R.id.llPoint);
	
        if (intent != null) {
            mlist = intent.getStringArrayExtra("pic_url");
        }
        vp = (HackyViewPager) findViewById(R.id.vp);

        // The adapter is set before setCurrentItem because the pager chooses the page from the
        // adapter's item count.
        vp.setAdapter(new MyAdapter(mlist));
	vp.setCurrentItem(position);
	// Dots are built with the same start index the pager was given, so the green dot matches the
	// shown page before any swipe happens.
	initGuidePoint(position);
	vp.setOnPageChangeListener(this);
    }


    /**
     * Creates a PhotoView for each page when the pager asks for it and removes it when the page is
     * dropped; the view itself is the page key, so isViewFromObject is an identity check.
     */
    class MyAdapter extends PagerAdapter {

        private String[] mlist;

        public MyAdapter(String[] mlist) {
            this.mlist = mlist;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mlist.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());

            String mpurl = mlist[position];
	    // Each page loads the large-image URL that ImageUtil derives from the raw URL, with
	    // qr_default passed as the default drawable.
	    loader.displayImage(ImageUtil.getLargeImageUrl(NewMutilTouchImageActivity.this, mpurl), photoView, R.drawable.qr_default);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Resets every dot to white, then marks the selected one green: swiping to page 2 of 4 gives
     * white, white, green, white.
     */
    @Override
    public void onPageSelected(int position) {
	for (int i = 0; i < mlist.length; i++) {
	    imageViews[i].setImageResource(R.drawable.round_ball_white);
	}
	imageViews[position].setImageResource(R.drawable.round_ball_green);
    }

}
