/*
 * Builds and shows the app's custom dialogs and toasts from its own layouts. Each dialog method
 * creates a new untitled Dialog with the shared style, fills its message view, wires the supplied
 * button listeners, shows it and returns it so the caller can dismiss it later. The two toast
 * methods inflate a layout, fill it and show it briefly, raised by a vertical margin. The only
 * shared state is the static dialog field, which the short confirm overload uses so its default
 * cancel action can reach the dialog it built.
 */
package com.dalnovex.goutong.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.goutong.R;

public class DialogUtil {
  
  private static final String TAG = DialogUtil.class.getSimpleName();

  /**
   * Holds the dialog most recently built by the three-argument confirm; the default cancel
   * listener reads this field when clicked, not when it was created.
   */
  private static Dialog        dialog;

  public static Dialog confirm(Context context, CharSequence msg, final OnClickListener confirmBtnListener) {
    // Delegates to the four-argument overload with a cancel listener that only dismisses, then
    // stores the result in the shared field before returning it.
    dialog = confirm(context, msg, confirmBtnListener, new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    return dialog;
  }

  public static Dialog confirm(Context context,
                               CharSequence msg,
                               final OnClickListener confirmBtnListener,
                               final OnClickListener cancelBtnListener) {
    Dialog dialog = new Dialog(context, R.style.dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.confirm_dialog);
    TextView tv_msg = (TextView) dialog.findViewById(R.id.tvDlgMsg);
    tv_msg.setText(msg);
    // Touching outside the dialog cancels it, as well as the two buttons.
    dialog.setCanceledOnTouchOutside(true);
    Button confirmBtn = (Button) dialog.findViewById(R.id.btnConfirm);
    confirmBtn.setOnClickListener(confirmBtnListener);
    View cancelBtn = dialog.findViewById(R.id.btnCancel);
    cancelBtn.setOnClickListener(cancelBtnListener);
    if (!dialog.isShowing()) {
      dialog.show();
    }
    return dialog;
  }

  public static void imgtoast(Context context, String text, String num) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.custom_toast, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.toast_img);
    TextView toastText = (TextView) view.findViewById(R.id.toast_text);
    TextView mNum = (TextView) view.findViewById(R.id.tvNum);
    // The count and gold icon appear only for a non-empty count other than "0"; with "5" the toast
    // reads "+5" beside the icon, while null, "" or "0" hide both and leave just the text.
    if (!("0").equals(num) && !TextUtils.isEmpty(num)) {
      mNum.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.VISIBLE);
    } else {
      mNum.setVisibility(View.GONE);
      imageView.setVisibility(View.GONE);
    }
    imageView.setImageResource(R.drawable.icon_gold);
    mNum.setText("+" + num);
    toastText.setText(text);
    Toast toast = new Toast(context);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setView(view);
    // A vertical margin of 0.1 lifts the toast by a tenth of the screen height from its default
    // position.
    toast.setMargin(0, (float) 0.1);
    toast.show();
  }

  public static Dialog sendConfirm(Context context, CharSequence msg, final OnClickListener confirmBtnListener) {
    Dialog dialog = new Dialog(context, R.style.dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.send_confirm_dialog);
    TextView tv_msg = (TextView) dialog.findViewById(R.id.tvDlgMsg);
    tv_msg.setText(msg);
    dialog.setCanceledOnTouchOutside(true);
    // This runs after the touch-outside flag, so the back key cannot cancel this dialog; closing
    // it is left to the confirm listener or the caller.
    dialog.setCancelable(false);
    Button confirmBtn = (Button) dialog.findViewById(R.id.btnConfirm);
    confirmBtn.setOnClickListener(confirmBtnListener);
    if (!dialog.isShowing()) {
      dialog.show();
    }
    return dialog;
  }

  public static Dialog showProgress(Context context) {
    // Passing null keeps the message text defined in the layout.
    return DialogUtil.showProgress(context, null);
  }

  public static Dialog showProgress(Context context, CharSequence message) {
    View contentView = View.inflate(context, R.layout.progress_dialog, null);
    Dialog dialog = new Dialog(context, R.style.dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(contentView);
    // Unlike sendConfirm, the back key can cancel this progress dialog.
    dialog.setCancelable(true);
    TextView tvMessage = (TextView) contentView.findViewById(R.id.tvMessage);
    // A null or empty message leaves the layout's default text in place.
    if (!TextUtils.isEmpty(message)) {
      tvMessage.setText(message);
    }
    dialog.show();
    return dialog;
  }

  public static void toast(Context context, String msg) {
    // makeText only supplies the short duration here; its default view is replaced below by the
    // app's own toast layout.
    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
    View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
    TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
    tvMessage.setText(msg);
    toast.setView(view);
    toast.setMargin(0, (float) 0.1);
    toast.show();
  }

}
