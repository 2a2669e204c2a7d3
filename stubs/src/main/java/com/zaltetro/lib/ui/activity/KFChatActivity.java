/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltetro.lib.db.KFMessageDatabase;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.adapter.KFChatAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFResUtil;

import java.util.ArrayList;

/**
 * Chat with one workgroup (extra "workgroup"; "title" goes in the title bar, "headpath" is the
 * workgroup's avatar). Shows the stored messages with KFChatAdapter and reloads them whenever
 * KFMainService announces a message sent or received. The button in the input bar sends the
 * typed text through KFMainService.
 */
public class KFChatActivity extends Activity {

	/** Number of newest messages shown. */
	private static final int MESSAGE_COUNT = 100;

	/** Hidden by KFChatAdapter when a message is tapped. */
	public RelativeLayout m_emotionViewRelativeLayout;
	public RelativeLayout m_plusViewRelativeLayout;

	private String m_workgroup;
	private ListView m_messageListView;
	private EditText m_inputEditText;
	private KFChatAdapter m_adapter;
	private ArrayList<KFChatEntity> m_messageRecords = new ArrayList<KFChatEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KFResUtil res = KFResUtil.getResofR(this);
		setContentView(res.getLayout("zaltetro_activity_kfvip_chat"));

		Intent intent = getIntent();
		m_workgroup = intent.getStringExtra("workgroup");
		String headPath = intent.getStringExtra("headpath");

		TextView titleTextView = (TextView) findViewById(res.getId("zaltetro_titlebar_title_textview"));
		titleTextView.setText(intent.getStringExtra("title"));
		findViewById(res.getId("zaltetro_titlebar_back_btn")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		m_emotionViewRelativeLayout = (RelativeLayout) findViewById(res.getId("zaltetro_emotion_relativelayout"));
		m_plusViewRelativeLayout = (RelativeLayout) findViewById(res.getId("zaltetro_plus_relativelayout"));
		m_messageListView = (ListView) findViewById(res.getId("zaltetro_message_content_listview"));
		m_inputEditText = (EditText) findViewById(res.getId("zaltetro_inputbar_edittext"));
		findViewById(res.getId("zaltetro_inputbar_plus")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendMessage();
			}
		});

		KFMessageHelper.getMessageHelper(this);
		m_adapter = new KFChatAdapter(this, m_messageRecords, headPath == null ? "" : headPath, m_workgroup);
		m_messageListView.setAdapter(m_adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(KFMainService.ACTION_MESSAGE_RECEIVED);
		filter.addAction(KFMainService.ACTION_SEND_MESSAGE_MONITOR);
		registerReceiver(m_messageReceiver, filter);

		loadMessages();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_messageReceiver);
		super.onDestroy();
	}

	private void loadMessages() {
		m_messageRecords.clear();
		m_messageRecords.addAll(KFMessageDatabase.getMessages(m_workgroup, 0, MESSAGE_COUNT));
		m_adapter.notifyDataSetChanged();
		m_messageListView.setSelection(m_messageRecords.size() - 1);
	}

	private void sendMessage() {
		String body = m_inputEditText.getText().toString().trim();
		if (body.length() == 0) {
			return;
		}
		Intent intent = new Intent(KFMainService.ACTION_SEND_MESSAGE, null, this, KFMainService.class);
		intent.putExtra("workgroupname", m_workgroup);
		intent.putExtra("body", body);
		startService(intent);
		m_inputEditText.setText("");
	}

	private BroadcastReceiver m_messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};
}
