/*
 * Supplies images for Html-rendered text in a TextView. It serves each image from a file under
 * external storage, keyed by KFUtils.md5 of the URL plus its extension. When the file is missing,
 * it returns a 200×200 placeholder wrapped in URLDrawable and starts ImageAsync to download to
 * that same path. When the download finishes, the wrapper's inner drawable is swapped and the
 * TextView's text is set again so it redraws. KFMyTagHandler builds the identical path to open the
 * saved file.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.widget.TextView;

import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class KFMyImageGetter implements Html.ImageGetter {

    private Context context;

    private TextView tv;

    public KFMyImageGetter(Context context, TextView tv) {
        this.context = context;
        this.tv = tv;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = null;
        String urlMD5 = KFUtils.md5(source);
        String basePath = Environment.getExternalStorageDirectory().toString();
        // The extension is the text after the last dot; for example, ".../a.png" gives "png", and
        // the file is saved as <md5>.png.
        String[] match = source.split("\\.");
        String type = match[match.length - 1];
        String savePath = basePath + "/" + context.getPackageName() + "/" + urlMD5 + "." + type;
        File file = new File(savePath);
        if (file.exists()) {
            // createFromPath returns null for an unreadable file, and then getDrawable returns
            // null.
            drawable = Drawable.createFromPath(savePath);
            if (drawable != null)
                drawable.setBounds(0, 0, 200, 200);
        } else {
            // 图片未缓存时先显示占位图，再异步下载
            URLDrawable urlDrawable = new URLDrawable(
            		context.getResources().getDrawable(KFResUtil.getResofR(context).getDrawable("zaltetro_favoritespic_pic")));
            drawable = urlDrawable;
            // Parameter order matters: doInBackground reads params[0] as the save path and
            // params[1] as the URL.
            new ImageAsync(urlDrawable).execute(savePath, source);
        }
        return drawable;
    }

    /**
     * A fixed 200×200 drawable whose draw call is delegated to a replaceable inner drawable. The
     * object handed to the TextView stays the same while its content changes.
     */
    public class URLDrawable extends BitmapDrawable {
        private Drawable drawable;

        public URLDrawable(Drawable drawable) {
            super();
            setDrawable(drawable);
        }

        private void setDrawable(Drawable drawable) {
            this.drawable = drawable;
            // Both the inner drawable and the wrapper are sized 200×200, whatever the downloaded
            // image's own size.
            this.drawable.setBounds(0, 0, 200, 200);
            this.setBounds(0, 0, 200, 200);
        }

        @Override
        public void draw(Canvas canvas) {
            drawable.draw(canvas);
        }

    }

    private class ImageAsync extends AsyncTask<String, Integer, Drawable> {

        private URLDrawable drawable;

        public ImageAsync(URLDrawable drawable) {
            this.drawable = drawable;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String savePath = params[0];
            String source = params[1];

            InputStream is = null;
            try {
                HttpGet httpGet = new HttpGet(source);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);
                // BufferedHttpEntity reads the whole response body into memory before getContent
                // is called.
                HttpEntity entity = new BufferedHttpEntity(response.getEntity());
                is = entity.getContent();
            } catch (Exception e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) {
                    }
                }
                is = null;
            }
            // Any request failure ends here with null, and the placeholder stays in place.
            if (is == null) {
                return null;
            }
            try {
                File file = new File(savePath);
                String pfile = file.getParent();
                File pFile = new File(pfile);
                if (!pFile.exists())
                    pFile.mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // Copies the body to the file in 4 KB chunks until read returns -1.
                byte[] buffer = new byte[1024 * 4];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                // Decodes from the written file rather than the stream, so the returned image is
                // exactly what later cache hits will load.
                Drawable drawable = Drawable.createFromPath(savePath);
                return drawable;
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            if (result != null) {
                drawable.setDrawable(result);
                // Setting the same text again makes the TextView lay out and draw its spans anew,
                // which shows the swapped image.
                tv.setText(tv.getText());
            }
        }

    }
}
