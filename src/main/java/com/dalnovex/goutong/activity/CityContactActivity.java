/*
 * Screen for city contacts or city service accounts, reached from two buttons. It shows the base
 * title bar with a back button and picks which fragment fills llMainContainer from the
 * "invoke_source" extra. Any click routed to this listener hides the soft keyboard and closes the
 * screen.
 */
package com.dalnovex.goutong.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.fragment.CityContactsFragment;
import com.dalnovex.goutong.fragment.CityServiceFragment;

/**
 * <pre>
 * <p>类描述: 城市联系人页面入口类，用户通过城市业务和城市联系人两个按钮调用。</p>
 * </pre>
 *
 */
public class CityContactActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * The title is set before the fragment replaces whatever is in llMainContainer.
     */
    private void startCityContacts() {
        tvTitle.setText("城市联系人");
        CityContactsFragment fragment = new CityContactsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.llMainContainer, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void startCityServices() {
        tvTitle.setText("城市服务号");
        CityServiceFragment fragment = new CityServiceFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.llMainContainer, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Title 按钮点击事件
     */
    @Override
    public void onClick(View view) {
        // The keyboard is hidden using the clicked view's window token, so it doesn't stay open
        // after finish.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llTitlebar.setVisibility(View.VISIBLE);
        btn_topleft.setText("");
        btn_topleft.setBackgroundResource(R.drawable.btn_back);
        btn_topleft.setOnClickListener(this);
        // The default is 1 when the extra is absent, so a missing extra opens contacts; any value
        // other than 1 opens city services.
        int invoke_source = getIntent().getIntExtra("invoke_source", 1);
        if(invoke_source == 1) {
        	startCityContacts();
        }
        else {
        	startCityServices();
        }
    }
}
