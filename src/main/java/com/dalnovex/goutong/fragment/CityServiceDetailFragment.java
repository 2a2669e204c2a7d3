/*
 * Shows a web page under a given title in a WebView, with a back button. Title and url arrive
 * through the package-private constructor and are mirrored into the arguments, which onCreate
 * reads back when url is still null after recreation. onCreateView inflates the layout into ll,
 * and findView then sets the title, wires the back button, enables JavaScript and loads url.
 */
package com.dalnovex.goutong.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.activity.BaseActivity;
import com.dalnovex.goutong.widget.NumButton;

/**
 * Suppresses the lint check on the non-default constructor; recreation relies on the arguments
 * that constructor also writes.
 */
@SuppressLint("ValidFragment")
public class CityServiceDetailFragment extends BaseFragment implements View.OnClickListener{

	public TextView tvTitle;
	private WebView wvCityService;
	private boolean javascriptInterfaceBroken;
	private String title;
	private String url;
	public NumButton btn_topleft;
	public NumButton btn_topright;
    public CityServiceDetailFragment() {
    }

    CityServiceDetailFragment(String title,String url){
		this.title = title;
		this.url = url;
		// Also in the arguments, which the system keeps when it recreates the fragment.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		setArguments(args);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreated has only its arguments.
        if (url == null && getArguments() != null) {
            title = getArguments().getString("title");
            url = getArguments().getString("url");
        }
    }

    @Override
    protected void setListener() {
	}
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void findView() {
    	tvTitle = (TextView)ll.findViewById(R.id.tv_toptitle);
    	tvTitle.setText(title);
    	btn_topleft = (NumButton)ll.findViewById(R.id.btn_topleft);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);
    	wvCityService = (WebView)ll.findViewById(R.id.city_service_webview);
    	// JavaScript is enabled so page scripts run, and UTF-8 is the encoding used when a page
    	// does not declare one.
    	wvCityService.getSettings().setJavaScriptEnabled(true);
    	wvCityService.getSettings().setDefaultTextEncodingName("UTF-8");
    	wvCityService.loadUrl(url);
    	wvCityService.requestFocus();
    }

    private LayoutInflater mInflater;
    private LinearLayout ll;

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	this.mInflater = _inflater;
    	ll = (LinearLayout) this.mInflater.inflate(R.layout.city_service_webview_fragment,
				container, false);
        return ll;
    }
    
    @Override
    public boolean onkeyDown(int keyCode, KeyEvent event) {
        return false;
    }

	@Override
	public String getUmsAgentPageName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout_button:
			((BaseActivity)getActivity()).logout();
			break;
		case R.id.btn_topleft:
			// Leaves the page by popping the back stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
