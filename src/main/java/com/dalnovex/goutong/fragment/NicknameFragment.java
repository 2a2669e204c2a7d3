/*
 * Final registration screen: it collects a nickname, a city and an optional avatar, then posts the
 * registration and logs the new account in. SplashActivity holds the state that must survive
 * switching fragments, namely the chosen area and the avatar bitmap, and onResume reads both back
 * each time this fragment returns. An avatar comes from the gallery or the camera, goes through a
 * crop activity, and is kept as a Base64 JPEG string. toRegist turns the form into a map,
 * serializes it with Gson and posts it through RemotePostService; its callback stores the account
 * and hashed password and starts an XMPP login.
 */
package com.dalnovex.goutong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.SplashActivity;
import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.net.RemotePostService;
import com.dalnovex.goutong.proxy.ProfileProxy;
import com.dalnovex.goutong.utils.DialogUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.SHA1;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.utils.UIUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.RoundCornerImageView;
import com.dalnovex.goutong.widget.UpdateUserAvatar;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for its own views and also for the avatar popup's buttons
 * (select_pic_bt, capture_pic_bt, close_update_avatar), because UpdateUserAvatar is built with
 * this fragment and onClick handles those ids.
 */
public class NicknameFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "NicknameFragment";
    private boolean isPhoneRegist = false;
    private LayoutInflater mInflater;
    private LinearLayout ll;
    public LinearLayout llTitlebar;
    public TextView tvTitle;
    public NumButton btn_topleft;
    public NumButton btn_topright;

    public LinearLayout llMainContainer;

    public TextView etSelectCity;
    public RoundCornerImageView rivHeadPhoto;

    private EditText etNickName;

    private Button btnSave;

    private ProfileProxy mProfileProxy;//头像更新代理
    private UpdateUserAvatar mUpdateUserAvatar;

    private Bitmap mUpdateAvatar;//更新后的头像

    private Uri mCaptureFileUri;//拍照后的原文件
    private File mStorageFile;//拍照保存的文件

    /**
     * The three request codes tell the results apart in onActivityResult: camera and gallery
     * results both lead to a crop, and only the crop result produces the avatar.
     */
    private final int REQUEST_CODE_TAKE_PICTURE = 0;
    private final int REQUEST_CODE_CHOOSE_LIB = 1;
    private final int REQUEST_CODE_CROP = 2;
    private int areaCode;
    /**
     * Holds the Base64 of the avatar as a quality-75 JPEG; it stays null until an avatar is set,
     * and then IMAGE_STR is left out of the request.
     */
    private String base64headphotostr;
    private Gson gson = new Gson();

    private ProgressDialog pd;
    /**
     * btnSave is enabled only when both flags are true; isAreaOk is recomputed in onResume, while
     * isUserNameOk changes only inside the text watcher.
     */
    private boolean isUserNameOk;
    private boolean isAreaOk;

    /**
     * Null input gives null; Base64.DEFAULT wraps its output with line breaks.
     */
    protected String encodeBase64(byte[] bs) {
        return bs == null ? null : Base64.encodeToString(bs, Base64.DEFAULT);
    }

    @Override
    protected void findView() {
        // ll is inflated in onCreateView, so this lookup needs onCreateView to have run first.
        llTitlebar = (LinearLayout) ll.findViewById(R.id.top_title);
        tvTitle = (TextView) ll.findViewById(R.id.tv_toptitle);
        tvTitle.setText("完善信息");
        btn_topleft = (NumButton) ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topright = (NumButton) ll.findViewById(R.id.btn_topright);
        btn_topright.setVisibility(View.GONE);

        etNickName = (EditText) ll.findViewById(R.id.etNickName);

        etSelectCity = (TextView) ll.findViewById(R.id.etSelectCity);
        rivHeadPhoto = (RoundCornerImageView) ll.findViewById(R.id.rivHeadPhoto);
        btnSave = (Button) ll.findViewById(R.id.btnSave);
    }

    @Override
    public String getUmsAgentPageName() {
        return "注册_完善信息";
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            // The name flag changes only while the nickname field has focus; for example, typing
            // "a" sets it true and deleting back to empty sets it false.
            if (etNickName.isFocused()) {
                if (s.length() > 0) {
                    isUserNameOk = true;
                } else {
                    isUserNameOk = false;
                }
            }

            // The button state is recomputed on every change, using the same rule as the end of
            // onResume.
            if (isUserNameOk && isAreaOk) {
                btnSave.setClickable(true);
                btnSave.setBackgroundResource(R.drawable.btn_login);
            } else {
                btnSave.setClickable(false);
                btnSave.setBackgroundResource(R.drawable.btn_login_disable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the current avatar stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera wrote to mCaptureFileUri, set in the capture branch, so the result
                // Intent is not read here; any exception is swallowed and no crop starts.
                case REQUEST_CODE_TAKE_PICTURE:
                    try {
                        cropPicture(mCaptureFileUri);
                    } catch (Exception e) {
                    }
                    break;
                case REQUEST_CODE_CHOOSE_LIB:
                    try {
                        // The gallery returns the picked image's URI through data.getData().
                        if (data != null)
                            cropPicture(data.getData());
                    } catch (Exception e) {
                    }
                    break;
                case REQUEST_CODE_CROP:
                    try {
                        // Because cropPicture asks for return-data, the cropped bitmap arrives
                        // inline in the extras under "data".
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The dialog is created once, on first use, and reused for later
                            // crops.
                            if (pd == null) {
                                pd = new ProgressDialog(mContext);
                                pd.setCanceledOnTouchOutside(false);
                            }
                            pd.setContentView(R.layout.progress);

                            mUpdateAvatar = extras.getParcelable("data");
                            // The bitmap is compressed in memory to a JPEG at quality 75, and
                            // those bytes become the Base64 string sent as IMAGE_STR.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            mUpdateAvatar.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                            rivHeadPhoto.setImageBitmap(mUpdateAvatar);
                            // Storing the avatar in SplashActivity lets onResume restore it after
                            // the user comes back from another fragment such as area selection.
                            if (mUpdateAvatar != null) {
                                ((SplashActivity) getActivity()).setmRegistAvatar(mUpdateAvatar);
                            }

                            base64headphotostr = encodeBase64(baos.toByteArray());
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 320x320 and returned inline; the
     * result comes back with REQUEST_CODE_CROP.
     */
    private void cropPicture(Uri uri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("outputX", 320);
        cropIntent.putExtra("outputY", 320);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        startActivityForResult(cropIntent, REQUEST_CODE_CROP);
    }

    @Override
    public void onClick(View v) {
        // Any click except one on the nickname field hides the soft keyboard first.
        final int viewId = v.getId();
        if (viewId != R.id.etNickName) {
            UIUtil.hideSoftInput(mContext, etNickName);
        }
        switch (viewId) {
            case R.id.btn_topleft:
                // Back pops this fragment off the back stack and returns to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rivHeadPhoto:
                // Without a network the popup is not shown; the same check guards save, gallery
                // pick and camera capture.
                if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
                    DialogUtil.toast(mContext, "网络未连接，请稍后再试");
                    break;
                }
                // The popup is built once and reused, and it is shown anchored to the bottom of
                // the root layout.
                if (mUpdateUserAvatar == null) {
                    mUpdateUserAvatar = new UpdateUserAvatar(mContext, this);// 弹窗选择用户头像
                }

                mUpdateUserAvatar.showAtLocation(ll, Gravity.BOTTOM, 0, 0);

                break;
            case R.id.etSelectCity:
                toAreaSeclect();
                break;
            case R.id.btnSave:
                if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
                    DialogUtil.toast(mContext, "网络未连接，请稍后再试");
                    break;
                }
                UIUtil.hideSoftInput(getActivity(), etNickName);
                toRegist();
                break;

            case R.id.select_pic_bt:
                if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
                    DialogUtil.toast(mContext, "网络未连接，请稍后再试");
                    break;
                }
                try {
                    // Opens any openable image content; the popup closes once the picker has been
                    // launched.
                    Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
                    intentPick.addCategory(Intent.CATEGORY_OPENABLE);
                    intentPick.setType("image/*");
                    startActivityForResult(intentPick,REQUEST_CODE_CHOOSE_LIB);

                    if(mUpdateUserAvatar!=null&&mUpdateUserAvatar.isShowing()){
                        mUpdateUserAvatar.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.capture_pic_bt:
                if (!((AppContext) getActivity().getApplicationContext()).getNetworkAvailable()) {
                    DialogUtil.toast(mContext, "网络未连接，请稍后再试");
                    break;
                }
                try {
                    // The photo file lives in external storage and is named from the registering
                    // phone name; its URI is kept in fields because the camera result carries no
                    // data.
                    Intent intentCap = new Intent("android.media.action.IMAGE_CAPTURE");
                    File storageDir = Environment.getExternalStorageDirectory();
                    mStorageFile = new File(storageDir, FileUtil.getImageName(AppContext.appContext.registName, FileUtil.INDEX_LARGE));
                    mCaptureFileUri = Uri.fromFile(mStorageFile);
                    intentCap.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureFileUri);
                    startActivityForResult(intentCap, REQUEST_CODE_TAKE_PICTURE);

                    if(mUpdateUserAvatar!=null&&mUpdateUserAvatar.isShowing()){
                        mUpdateUserAvatar.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.close_update_avatar:
                if(mUpdateUserAvatar!=null&&mUpdateUserAvatar.isShowing()){
                    mUpdateUserAvatar.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the llMain container with AreaSelectFragment and adds the change to the back stack,
     * so pressing back returns here; commitAllowingStateLoss lets the commit go through even after
     * state has been saved, at the cost of that change possibly being lost on restore.
     */
    private void toAreaSeclect() {
        AreaSelectFragment areaSelectFragment = new AreaSelectFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("areaselectfragment");
        ft.replace(R.id.llMain, areaSelectFragment);
        ft.commitAllowingStateLoss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        isPhoneRegist = SpUtils.getBooleanToSp(mContext, "isPhoneRegist");
        ll = (LinearLayout) inflater.inflate(R.layout.nickname_fragment, container, false);
        mProfileProxy = new ProfileProxy(mContext);

        return ll;
    }

    /**
     * Clearing the area to "" and code 0 means a later instance starts with no city and with
     * isAreaOk false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SplashActivity) getActivity()).setArea("", 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The area chosen in AreaSelectFragment is stored comma-separated in SplashActivity and
        // shown here with spaces, so "A,B,C" becomes "A B C".
        String areaname = ((SplashActivity) getActivity()).getAreaname();
        if (areaname != null) {
            etSelectCity.setText(areaname.replaceAll(",", " "));
        }

        areaCode = ((SplashActivity) getActivity()).getAreaCode();

        // An area code of 0 means no city has been chosen.
        if (areaCode == 0) {
            isAreaOk = false;
        } else {
            isAreaOk = true;
        }

        // 从其他 Fragment 回到当前 Fragment 时， 对 UI 重新赋值。
        if (((SplashActivity) getActivity()).getmRegistAvatar() != null) {
            mUpdateAvatar = ((SplashActivity) getActivity()).getmRegistAvatar();

            rivHeadPhoto.setImageBitmap(mUpdateAvatar);

            // The stored avatar is re-encoded on each resume, so base64headphotostr always matches
            // the bitmap being shown.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mUpdateAvatar.compress(Bitmap.CompressFormat.JPEG, 75, baos);

            base64headphotostr = encodeBase64(baos.toByteArray());
        }

        // The gate is applied again here because isAreaOk may have changed while another fragment
        // was shown.
        if (isUserNameOk && isAreaOk) {
            btnSave.setClickable(true);
            btnSave.setBackgroundResource(R.drawable.btn_login);
        } else {
            btnSave.setClickable(false);
            btnSave.setBackgroundResource(R.drawable.btn_login_disable);
        }
    }

    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        // Returns true only when a key press closed the open avatar popup, which reports that the
        // key was used up; otherwise it returns false.
        boolean myruturn = false;

        if (mUpdateUserAvatar != null && mUpdateUserAvatar.isShowing()) {
            mUpdateUserAvatar.dismiss();
            myruturn = true;
        }

        return myruturn;
    }

    @Override
    protected void setListener() {
        // The popup's buttons are not registered here; they reach onClick through the popup
        // itself.
        btnSave.setOnClickListener(this);
        btn_topleft.setOnClickListener(this);
        rivHeadPhoto.setOnClickListener(this);
        etSelectCity.setOnClickListener(this);
        etNickName.addTextChangedListener(watcher);
    }


    public void toRegist() {
        // Checks the nickname and city again, showing a toast and stopping if either is empty.
        if (TextUtils.isEmpty(etNickName.getText().toString())) {
            DialogUtil.toast(mContext, "请填写昵称");
            return;
        }
        String areaname = ((SplashActivity) getActivity()).getAreaname();
        if (TextUtils.isEmpty(areaname)) {
            DialogUtil.toast(mContext, "请选择城市");
            return;
        }

        // The password is sent as a SHA-1 digest of registPsw, and that same digest is later saved
        // and used for the XMPP login.
        final String password = SHA1.getDigestOfString(AppContext.appContext.registPsw
                .getBytes());
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("PHONE_NUM", AppContext.appContext.registName);
        dataMap.put("PASSWORD", password);
        dataMap.put("NICKNAME", etNickName.getText().toString());
        dataMap.put("VCODE", AppContext.appContext.vcode);
        if (base64headphotostr != null)
            dataMap.put("IMAGE_STR", base64headphotostr);
        // The area code is sent as a decimal string, for example 0 becomes "0".
        dataMap.put("CITY_CODE", areaCode + "");
        // Drops the last comma-separated part and keeps the last part that remains, so "P,C,D"
        // becomes "P,C" and then "C"; an areaname without any comma makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        String[] tmp = areaname.substring(0, areaname.lastIndexOf(",")).split(",");
        dataMap.put("CITY_NAME", tmp[tmp.length - 1]);
        RemotePostService.IPostTask postTask = new RemotePostService.IPostTask() {

            @Override
            public void callBack(String responseResult, String responseFlag) {
                LogUtil.log(TAG, responseFlag);
                LogUtil.log(TAG, responseResult);
                try {
                    JSONObject jsonObject = new JSONObject(responseResult);
                    String rtnCode = jsonObject.getString("rtnCode");
                    String rtnMsg = jsonObject.getString("rtnMsg");
                    // On "000000" the account and hashed password go to SharedPreferences before
                    // the XMPP login starts; any other code shows the server's rtnMsg.
                    if ("000000".equals(rtnCode)) {
                        SpUtils.putValueToSp(mContext, "account", AppContext.appContext.registName);
                        SpUtils.putValueToSp(mContext, "psw", password);
                        ((SplashActivity) mContext).setNoticeRegist(true);
                        ((SplashActivity) mContext).xmppLogin(AppContext.appContext.registName, password);
                        DialogUtil.toast(mContext, "注册成功，祝您玩的愉快");
                    } else {
                        DialogUtil.toast(mContext, rtnMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtil.toast(mContext, "网络异常");
                }

            }
        };

        String postK = "CW0130";
        String postC = "{}";
        // The data map travels as Gson JSON in postV, and execute receives the base URL followed
        // by postK, postC and postV in that order.
        String postV = gson.toJson(dataMap);
        RemotePostService postService = new RemotePostService(mContext,
                postTask, false, false, 0);
        postService.execute(GTServerConfig.getBasicUrl(), postK, postC, postV);

    }
}
