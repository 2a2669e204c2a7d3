/*
 * Shows a chat conversation as list rows, one per KFChatEntity, using a layout chosen by direction
 * (sent or received) or a warning row, then filling avatar, timestamp and content. The content
 * string picks the row kind: an "<img" HTML fragment, a local image path shown as a thumbnail, an
 * ".amr" voice file, or plain text with expression faces. Voice rows share one MediaPlayer and one
 * ChangeImage animation, so one clip plays and animates at a time. Click handlers cast the context
 * to KFChatActivity to hide its keyboard and panels, so the adapter needs that activity as
 * context.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetro.lib.image.cache.KFMyImageGetter;
import com.zaltetro.lib.image.cache.KFMyTagHandler;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFUtils;
import com.dalnovex.goutong.R;
import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KFChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener{
	
	private Context m_context;
	private LayoutInflater m_inflater;
	/**
	 * The caller's list itself is kept; rows read it on every call, so changes to it show only
	 * after the adapter is told its data changed.
	 */
	private List<KFChatEntity> m_messageRecords;
    
    // record is from message "to me" or "from me"
    public interface MsgItemType
    {
        /**
         * These values are also the getItemViewType results, so they must stay within 0 to
         * getViewTypeCount() - 1.
         */
        int IS_FROM_MESSAGE = 0;
        int IS_TO_MESSAGE = 1;
    }
    
	static class ViewHolder
	{
		public TextView timestampTextView;  //时间戳
		public ImageView itemHeader;
		public TextView contentTextView; //content text
        public TextView contentVoiceTextView;
        public TextView voiceLengthTextView; //语音时长
		public boolean isSend = true;
	}
	
	/**
	 * One player for the whole list; playMusic reuses it and onError resets it.
	 */
	private MediaPlayer m_mediaPlayer;
	/**
	 * The animation of the voice row now playing, or null when none is; the voice click handler
	 * compares its view to tell a second tap on the same row from a tap on another row.
	 */
	private ChangeImage m_changeVoiceImage;
	/**
	 * Read once here, so a profile change after construction does not reach the sent-message
	 * avatars.
	 */
	private ProfileModel activeModel;

	private String m_kefuId, m_headLocalPath;
	
	public KFChatAdapter(Context context, ArrayList<KFChatEntity> messageRecords, String headerPath, String kefuId) {
		m_context = context;
		m_messageRecords = messageRecords;
		m_kefuId = kefuId;
		m_headLocalPath = headerPath;
        
        activeModel = AccountListCache.getInstance(m_context).getActiveProfile();
        
		m_inflater = LayoutInflater.from(context);
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnErrorListener(this);
	}
	
	/**
	 * The match ignores case, so "warninginformation" also counts; null or empty tags give false.
	 */
	private boolean displayWarning(String tag){
		if (tag != null && !tag.isEmpty() && tag.equalsIgnoreCase("WarningInformation"))
			return true;
		return false;
	}
	
	/**
	 * Stops any clip in progress and resets the player to its idle state, where setDataSource is
	 * allowed, then prepares without blocking; playback starts only in onPrepared, and the
	 * completion listener installed there stops the voice animation when the clip ends. Any
	 * exception from these steps is printed and nothing plays.
	 */
	private void playMusic(String url) {
		try {
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setOnErrorListener(this);
			} else if (m_mediaPlayer.isPlaying())
				m_mediaPlayer.stop();

			m_mediaPlayer.reset();
			m_mediaPlayer.setDataSource(url);
			m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							m_changeVoiceImage.stop();
						}
					});
				}
			});
			m_mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return m_messageRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return m_messageRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Sent messages (isSend() == 1) map to IS_TO_MESSAGE (1), all others to IS_FROM_MESSAGE (0),
	 * the two types counted by getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
        KFChatEntity messageMap = (KFChatEntity)m_messageRecords.get(position);
        return (messageMap.isSend() == 1 ? MsgItemType.IS_TO_MESSAGE : MsgItemType.IS_FROM_MESSAGE);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	// 注意：getCount()和getView()两个方法对列表的显示起到至关重要的作用
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // The passed convertView is not reused: each call inflates a fresh row below and attaches
        // a new holder, which is the holder read back after the branch.
        KFChatEntity messageMap = (KFChatEntity)m_messageRecords.get(position);
        
		final boolean isSend = (messageMap.isSend() == 1 ? true : false);
		
		final KFChatEntity entity = (KFChatEntity)m_messageRecords.get(position);

		// A row whose name is "WarningInformation" uses the title layout and gets only its text;
		// every later binding step is guarded by !isWarning because that holder's other views stay
		// null.
		boolean isWarning = false;
		
		if (entity.getName() != null && !entity.getName().isEmpty() && displayWarning(entity.getName()))
		{
			isWarning = true;
		}
		
		if (isWarning)
		{
			convertView = m_inflater.inflate(
					KFResUtil.getResofR(m_context).getLayout("zaltetro_message_title"), null);
			
			ViewHolder holder = new ViewHolder();
			holder.contentTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_warning"));
	        convertView.setTag(holder);
	        holder.contentTextView.setText(entity.getText());
		}
		else 
		{
			// 我发的消息: item_to
			if (isSend) {
				convertView = m_inflater.inflate(
						KFResUtil.getResofR(m_context).getLayout("zaltetro_message_toitem"), null);
			} else {
				// 收到的消息: item_from
				convertView = m_inflater.inflate(
					KFResUtil.getResofR(m_context).getLayout("zaltetro_message_fromitem"), null);
			}
	
			ViewHolder holder = new ViewHolder();
	        holder.timestampTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_item_timestamp_textview"));
	        holder.itemHeader = (ImageView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_item_header"));
	        holder.contentTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_item_content"));
	        holder.contentVoiceTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_item_content_voice"));
	        holder.voiceLengthTextView = (TextView) convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_message_item_voice_length"));
	        holder.isSend = isSend;
	        convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();

		if (!isWarning)
		{
			holder.timestampTextView.setText(KFUtils.friendly_time(entity.getDate(), m_context));
	        // On tap, text ending in an image extension is treated as a local file path and opened
	        // in the system viewer only if the file exists; every tap then hides the soft keyboard
	        // and the activity's emotion and plus panels.
	        holder.contentTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// 图片消息点击后用系统查看器打开
					if (entity.getText().endsWith(".jpg") || entity.getText().endsWith(".jpeg") || entity.getText().endsWith(".png") || entity.getText().endsWith(".bmp") || entity.getText().endsWith(".gif"))
					{
						File file = new File(entity.getText());
						if (file.exists())
						{
						    Intent intent = new Intent();
						    intent.setAction(android.content.Intent.ACTION_VIEW);
						    android.net.Uri data = Uri.fromFile((file)); 
						    intent.setDataAndType(data, "image/*");
						    m_context.startActivity(intent);
						}
					}
					
					KFUtils.showSysSoftKeybord(m_context, false);
	    			((KFChatActivity)(m_context)).m_emotionViewRelativeLayout.setVisibility(View.GONE);
	    			((KFChatActivity)(m_context)).m_plusViewRelativeLayout.setVisibility(View.GONE);
					
					
				}
			});
	        
	        // A voice tap has three cases: with no animation running, one starts on this row;
	        // tapping the row already animating stops animation and player and returns without
	        // replaying; tapping another row stops the old animation and starts a new one. In the
	        // first and third cases the clip at the entity's text path then plays, with the first
	        // frame change 500 ms later.
	        holder.contentVoiceTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (entity.getText().contains(".amr")){
						if(m_changeVoiceImage == null){
							m_changeVoiceImage = new ChangeImage((TextView)arg0, isSend, 1);
							arg0.postDelayed(m_changeVoiceImage, 500);
						}
						else{
							// 再次点击正在播放的语音则停止播放
							if(m_changeVoiceImage.getView().equals(arg0)){
								m_changeVoiceImage.stop();
								m_mediaPlayer.stop();
								m_changeVoiceImage = null;
								return;
							}else{
								m_changeVoiceImage.stop();
								m_changeVoiceImage = new ChangeImage((TextView)arg0, isSend, 1);
								arg0.postDelayed(m_changeVoiceImage, 500);
							}
						}
						playMusic(entity.getText());
					}
					
					KFUtils.showSysSoftKeybord(m_context, false);
	    			((KFChatActivity)(m_context)).m_emotionViewRelativeLayout.setVisibility(View.GONE);
	    			((KFChatActivity)(m_context)).m_plusViewRelativeLayout.setVisibility(View.GONE);
					
				}
			});
	        
	        // Returning false leaves the long press unconsumed, so releasing it still delivers the
	        // click to the listener above.
	        holder.contentTextView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});
	        
	        holder.contentVoiceTextView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					return false;
				}
			});
	        
	        
	        // Puts the row in its text state, content visible, voice views hidden, no drawable;
	        // only the ".amr" branch below changes this.
	        holder.contentTextView.setText("");
	        holder.contentTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        holder.voiceLengthTextView.setText("");
	        holder.contentTextView.setVisibility(View.VISIBLE);
	        holder.contentVoiceTextView.setVisibility(View.GONE);
	        holder.voiceLengthTextView.setVisibility(View.GONE);
	    
	        if (isSend)
	        {
                // A sent row shows the active profile's photo, built as the avatar base URL
                // followed by the local photo path, with default_head as placeholder; with no
                // profile or an empty path the layout's own image stays.
                if (activeModel != null && !activeModel.getLocalPhotoPath().isEmpty())
                {
                    String avatarUrl = GTServerConfig.getAvatarUrl() + activeModel.getLocalPhotoPath();
                    ImageLoader.getInstance(m_context).displayImage(avatarUrl, holder.itemHeader, R.drawable.default_head);
                }
	        }
	        else
	        {
	        	// For a received row, an empty m_kefuId leaves the layout image, the id "888" gets
	        	// the fixed dying_kefu_ic drawable, and otherwise a non-empty header path is
	        	// loaded with default_head as placeholder.
	        	if (!m_kefuId.isEmpty()){
	        		if(m_kefuId.equals("888")) {
	        			holder.itemHeader.setImageResource(R.drawable.dying_kefu_ic);
	        		}else if(!m_headLocalPath.isEmpty()){
	        			ImageLoader.getInstance(m_context).displayImage(m_headLocalPath, holder.itemHeader, R.drawable.default_head);
	        		}
	        	}
	        }
	        
	        // The "<img" prefix is checked before the extensions, so an HTML fragment ending in
	        // ".png" is still parsed as HTML; link movement lets clickable spans in the result
	        // take taps.
	        if (entity.getText().startsWith("<img"))
	        {
	            Spanned spanned = Html.fromHtml(entity.getText(), new KFMyImageGetter(m_context, holder.contentTextView), new KFMyTagHandler(m_context));
	            holder.contentTextView.setText(spanned);
	            holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	        }
	        else if(entity.getText().endsWith(".jpg") || entity.getText().endsWith(".jpeg") || entity.getText().endsWith(".png") || entity.getText().endsWith(".bmp") || entity.getText().endsWith(".gif"))
			{
	        	// A thumbnail is requested with 200 by 200 and shown as an ImageSpan over a
	        	// one-character string: with length 1 the span covers index 0 to 1, replacing the
	        	// single space.
	        	Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);
	        	ImageSpan span = new ImageSpan(m_context, bitmap);
	        	SpannableString ss = new SpannableString(" ");
	        	ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        	holder.contentTextView.setText(ss);
	        	holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	        	
			}
	        else if(entity.getText().endsWith(".amr")){
	        	holder.contentTextView.setVisibility(View.GONE);
	        	holder.contentVoiceTextView.setVisibility(View.VISIBLE);
	        	holder.voiceLengthTextView.setVisibility(View.VISIBLE);
	        	
	        	if (!isSend)
	        	{
                    holder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
	        	}
	        	else
	        	{
	            	holder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing"), 0);
	            	// Only sent voice rows get a width and length label. Example: time "5" gives 5
	            	// * 40 = 200 px; "10" gives 400, capped at 300, so clips of 8 seconds or more
	            	// share the full width. The label shows as 5".
	            	if (entity.getTime() != null)
	            	{
	            		int width = (Integer.parseInt(entity.getTime())*40)>300?300:(Integer.parseInt(entity.getTime())*40);
	            		holder.contentVoiceTextView.setWidth(width);
	            		holder.voiceLengthTextView.setText(entity.getTime()+"\"");
	            	}
	        	}

	        }
	        else
	        {
	        	// Chinese face names are first turned into face tokens, then tokens matching the
	        	// pattern become image spans; if this throws, the row keeps the empty text set
	        	// earlier.
	        	String text = entity.getText();
	        	text = KFExpressionUtil.CNtoFace(m_context, text);
	            SpannableString spannableString;
				try {
					// The pattern matches face names zaltetro_f000 to zaltetro_f099 and zaltetro_f100
					// to zaltetro_f105.
					spannableString = KFExpressionUtil.getExpressionString(m_context, text, "appkefu_f0[0-9]{2}|appkefu_f10[0-5]");
		            holder.contentTextView.setText(spannableString);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
        
			// Tapping anywhere in a non-warning row hides the keyboard and both activity panels;
			// warning rows get no click listener.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					KFUtils.showSysSoftKeybord(m_context, false);
	    			((KFChatActivity)(m_context)).m_emotionViewRelativeLayout.setVisibility(View.GONE);
	    			((KFChatActivity)(m_context)).m_plusViewRelativeLayout.setVisibility(View.GONE);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Animates a voice row's speaker drawable: each run shows frame f1, f2 or f3 from currentImg %
	 * 3 + 1 and reposts itself every 1000 ms until stop. Built with currentImg 1, frames go f2,
	 * f3, f1, f2 and so on; received rows draw on the left, sent rows on the right.
	 */
	private final class ChangeImage implements Runnable{
		private TextView tv;
		private int currentImg;
		private Boolean isSend;
		ChangeImage(TextView tv, Boolean send, int i){
			this.tv = tv;
			this.isSend = send;
			this.currentImg = i;
		}
		public TextView getView(){
			return tv;
		}
		@Override
		public void run() {
			
			if (!isSend) {
				// change the img
				tv.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing_f" + (currentImg++ % 3 + 1)), 0, 0, 0);
			}else{
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing_f" + (currentImg++ % 3 + 1)), 0);
			}
			// repeat every second
			tv.postDelayed(this, 1000);
		}
		/**
		 * Removes pending runs from the row's queue and restores the still drawable on the side
		 * matching the direction.
		 */
		public void stop(){
			
			tv.removeCallbacks(this);
			if (!isSend)
			{
				tv.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
			}
			else
			{
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing"), 0);
			}
		}
	}

	/**
	 * Logs the codes and resets the player to idle so the next playMusic can set a new source;
	 * returning false reports the error as not handled here.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		KFLog.d("mediaplayer error what:" + what + " extra:" + extra);
        m_mediaPlayer.reset();
        return false;
	}
}
