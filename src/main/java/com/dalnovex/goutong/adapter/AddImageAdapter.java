/*
 * Supplies image cells to an adapter view from two parallel lists: mlist holds a string per cell
 * and bitmapList the Bitmap at the same index. The string picks the cell's look: empty hides it,
 * "bt_add_img" shows the add button, and any other value shows the bitmap. When showClose is on,
 * each picture cell gets a close icon that removes its entry from both lists at once and redraws.
 * A JPEG helper re-encodes a bitmap at falling quality until length/1024 is no more than 100.
 */
package com.dalnovex.goutong.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.imagetools.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AddImageAdapter extends BaseAdapter {

    private boolean showClose;

    private Context mContext;

    /**
     * Cell keys; indexes line up with bitmapList, so the two lists must stay the same length for
     * getView to find each picture.
     */
    private ArrayList<String> mlist;

    private ArrayList<Bitmap> bitmapList;

    private ImageLoader loader;

    public AddImageAdapter(Context mContext, ArrayList<String> mlist, ArrayList<Bitmap> bitmapList) {
        this.mContext = mContext;
        this.mlist = mlist;
        this.bitmapList = bitmapList;
        loader = ImageLoader.getInstance(mContext.getApplicationContext());
    }

    private Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Integer division rounds down, so 103,423 bytes counts as 100 and stops the loop while
        // 103,424 counts as 101 and lowers quality again; each pass re-encodes the original bitmap
        // at 10 points less, e.g. 100, 90, 80.
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);

        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // 把ByteArrayInputStream数据生成图片
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;

    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        String image = mlist.get(position);
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(mContext, R.layout.gallery_list_item2, null);
            holder = new ViewHolder();
            holder.ivImg = (ImageView) convertView.findViewById(R.id.gallery_item_img);

            holder.ivClose = (ImageView) convertView.findViewById(R.id.gallery_item_close);

            convertView.setTag(holder);
        }

        if (TextUtils.isEmpty(image)) {
            holder.ivImg.setVisibility(View.GONE);
            holder.ivImg.setImageDrawable(null);
            if (holder.ivClose != null) {
                holder.ivClose.setVisibility(View.INVISIBLE);
            }
        } else if (image.equalsIgnoreCase("bt_add_img")) {
            holder.ivImg.setVisibility(View.VISIBLE);
            holder.ivImg.setImageResource(R.drawable.bt_add_img);
            holder.ivClose.setVisibility(View.INVISIBLE);

        } else {
            holder.ivImg.setVisibility(View.VISIBLE);

            // Read by the same position as mlist; a null entry sets no image, so a recycled view
            // keeps whatever picture it showed before.
            Bitmap bitmap = bitmapList.get(position);
            if (bitmap != null) {
                holder.ivImg.setImageBitmap(bitmap);
            }

            if (showClose && holder.ivClose != null) {
                holder.ivClose.setVisibility(View.VISIBLE);

                // The listener captures this row's position; removing from both lists at that
                // index keeps them aligned, and notifyDataSetChanged rebinds every cell so later
                // cells get listeners for their new positions.
                holder.ivClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mlist.remove(position);
                        bitmapList.remove(position);
                        notifyDataSetChanged();
                    }
                });

            } else if (holder.ivClose != null) {
                holder.ivClose.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    class ViewHolder {
        private ImageView ivClose;

        private ImageView ivImg;
    }
}
