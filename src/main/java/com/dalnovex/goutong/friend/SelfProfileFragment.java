package com.dalnovex.goutong.friend;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.MutilTouchImageActivity;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.db.dao.AreaTableDao;
import com.dalnovex.goutong.fragment.BaseFragment;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.ImageUtil;
import com.dalnovex.goutong.widget.NumButton;
import com.dalnovex.goutong.widget.RoundCornerImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Shows the active account's own profile with the friend profile layout, hiding the nickname,
 * rename and send-or-add controls.
 */
public class SelfProfileFragment extends BaseFragment implements View.OnClickListener{
	
	public static final int MSG_GET_CONTACT_INFO_SUCCESS = 0x1;
	public static final int MSG_UPDATE_CONTACT_AVATAR = 0x2;
	
	private RoundCornerImageView ivHead;
	private TextView tvName;
	private TextView tvgtId;
	private TextView tvgender;
	private TextView tvdistics;
	
	private TextView tvphoneNum;
	private LinearLayout llPhoneNumPanel;
	private Button SendOrAddButton;
	
	private ProfileModel mSelfProfile;	
	
	private LinearLayout fp_nickname_panel;
	private TextView fp_change_nickname;
	
	private LinearLayout ll;
	private Drawable mAvatarDrawable;
	private HashMap<String, SoftReference<Drawable>> mThumbnails;
	private LayoutInflater mInflater;
	private String mPhoneNumber;
	public TextView tvTitle;
	public NumButton btn_topleft;
	private ImageLoader loader;

	private ContactsOperation mContactsOperation;


	
	/**
	 * Falls back to R.drawable.default_head when the file cannot be shown.
	 */
	private void updateImage(ImageView imageView, String fileName) {
		loader.displayImage(fileName, imageView,
				R.drawable.default_head);
	}

	/**
	 * Needs onCreateView to have run first, since every view is looked up from ll and mSelfProfile
	 * is loaded there.
	 */
	@Override
	protected void findView() {
		tvTitle = (TextView)ll.findViewById(R.id.tv_toptitle);
    	tvTitle.setText("详细资料");
    	btn_topleft = (NumButton)ll.findViewById(R.id.btn_topleft);
    	btn_topleft.setText("");
    	btn_topleft.setBackgroundResource(R.drawable.btn_back);
    	
		fp_nickname_panel = (LinearLayout)ll.findViewById(R.id.fp_nickname_panel);
		fp_nickname_panel.setVisibility(View.GONE);
		
		ivHead = (RoundCornerImageView) ll.findViewById(R.id.fp_head);
		tvName = (TextView) ll.findViewById(R.id.fp_name);
		tvgtId = (TextView) ll.findViewById(R.id.fp_Id);
		fp_change_nickname = (TextView)ll.findViewById(R.id.fp_change_nickname);
		fp_change_nickname.setVisibility(View.GONE);
		tvphoneNum = (TextView) ll.findViewById(R.id.fp_number);
		llPhoneNumPanel = (LinearLayout) ll.findViewById(R.id.fp_number_panel);
		tvgender = (TextView) ll.findViewById(R.id.fp_gender);
		tvdistics = (TextView)ll.findViewById(R.id.fp_distics);
		
		SendOrAddButton = (Button)ll.findViewById(R.id.send_or_add);
		SendOrAddButton.setVisibility(View.GONE);
		
		llPhoneNumPanel.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		
		// With no active profile the fields keep their layout defaults.
		if (mSelfProfile!=null) {
			updateImage(ivHead, ImageUtil.getHeadPhotoImgUrl(getActivity(), mSelfProfile.getMsisdn()));
			tvName.setText(mSelfProfile.getNickName());
			tvgtId.setText(mSelfProfile.getCommunicationId());
			llPhoneNumPanel.setVisibility(View.GONE);
			// Any gender other than FEMALE, including an unknown value, is shown as male.
			if (mSelfProfile.getGender().equals(AgentElements.Gender.FEMALE)) {
				tvgender.setText("女");
			}else {
				tvgender.setText("男");
			}
		}
		
		// The country field holds a numeric area code that is mapped to a name below.
		String distincts = mSelfProfile != null ? mSelfProfile.getCountry() : null;
		
		// A null or non-numeric code makes parseInt throw; the exception is swallowed, so the
		// district label simply stays unchanged.
		try {
			int distMapValue = Integer.parseInt(distincts);
			String location = AreaTableDao.getInstance(mContext).querySingleAreaNameBycode(distMapValue);
			tvdistics.setText(location);
		} catch (Exception e) {
		}
	}	

	@Override
	public  String getUmsAgentPageName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Opens the large avatar view keyed by the profile's msisdn.
		case R.id.fp_head:
			//跳转至查看大图页面
			if (mSelfProfile!=null) {
				Intent viewPhotoIntent = new Intent(mContext, MutilTouchImageActivity.class);
                viewPhotoIntent.putExtra("uid", mSelfProfile.getMsisdn());
                startActivity(viewPhotoIntent);
			}
			
			break;
		// ACTION_CALL dials directly from the text of tvphoneNum; the panel is hidden when a
		// profile exists.
		case R.id.fp_number_panel:			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" +tvphoneNum.getText().toString()));
			startActivity(intent);
			break;
		case R.id.btn_topleft:
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		default:
			break;
		}
		
	}


	/**
	 * Loads the active profile before inflating so findView can fill the fields; the loader is
	 * created only once per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSelfProfile= AccountListCache.getInstance(getActivity().getApplicationContext()).getActiveProfile();
		mContactsOperation = new ContactsOperation(getActivity().getApplicationContext());
		mThumbnails=new HashMap<String, SoftReference<Drawable>>();
		if(loader==null){
			loader = ImageLoader.getInstance(getActivity().getApplicationContext());
		}
		mInflater = inflater;
		ll = (LinearLayout) inflater.inflate(R.layout.friend_profile_fragment,container,false);
		return ll;
	}

	@Override
	public boolean onkeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void setListener() {
		SendOrAddButton.setOnClickListener(this);
		btn_topleft.setOnClickListener(this);
	}

}
