/*
 * Makes inline images in Html-rendered text clickable. For an "img" tag it adds an ImageClick span
 * over the character that carries the ImageSpan. A click rebuilds the same external-storage path
 * that KFMyImageGetter saves to and opens that file in an image viewer.
 */
package com.zaltetro.lib.image.cache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.zaltetro.lib.utils.KFUtils;

import java.io.File;

import org.xml.sax.XMLReader;

public class KFMyTagHandler implements Html.TagHandler {
    private Context context;

    public KFMyTagHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The opening flag is not checked, so this runs on every callback for an img tag.
        if (tag.toLowerCase().equals("img")) {
            int length = output.length();
            // Takes the last character of output as the image, so an ImageSpan must cover it; with
            // no span there, index [0] of the empty array throws.
            String part = output.getSpans(length - 1, length, ImageSpan.class)[0].getSource();
            output.setSpan(new ImageClick(context, part), length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class ImageClick extends ClickableSpan {
        private Context context;

        private String url;

        public ImageClick(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Must stay identical to KFMyImageGetter.getDrawable's path rule, or clicks will not
            // find downloaded images.
            String urlMD5 = KFUtils.md5(url);
            String basePath = Environment.getExternalStorageDirectory().toString();
            String[] match = url.split("\\.");
            String type = match[match.length - 1];
            String savePath = basePath + "/" + context.getPackageName() + "/" + urlMD5 + "." + type;
            File file = new File(savePath);
            // An image that has not finished downloading does nothing on click.
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "image/*");
                context.startActivity(intent);
            }
        }
    }
}
