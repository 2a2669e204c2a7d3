/*
 * Keeps the signed-in user's vCard and a tag entity built from it in static state. On each new
 * connection, registerListener loads the vCard and fills the entity from its fields. The setTag
 * methods update the entity and write the matching field back to the server. getInstance must run
 * first, because it sets the static context that the nickname, app key and toast paths read.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

public class XmppVCard {
	
	private static Context sContext;
	
	private static KFUserTagsEntity sTagsEntity;
	
	private static XMPPConnection sConnection;
	
	private static VCard sVCard;
	
	private static boolean sVCardLoaded;
	
	private static XmppVCard sXmppVCard;
	
	private XmppVCard(Context context) {
		sContext = context;
	}
	
	/**
	 * Returns an empty string when there is no authenticated connection; otherwise it reads from
	 * the vCard loaded in newConnection.
	 */
	public static String getField(String field) {
		if (sConnection == null || !sConnection.isAuthenticated()) {
			return "";
		}
		
		return sVCard.getField(field);
	}
	
	public static XmppVCard getInstance(Context context) {
		if (null == sXmppVCard) {
			sXmppVCard = new XmppVCard(context);
		}
		
		return sXmppVCard;
	}
	
	/**
	 * With no entity, it returns the stored username; if the entity already has a nickname, it
	 * returns that. Otherwise it reads NICKNAME from the vCard, and if that is null, the text
	 * "null" or blank, the username is saved as the nickname; in every other case the vCard value
	 * is copied into the entity.
	 */
	public static String getNickname() {
		if (sTagsEntity == null || sTagsEntity.getNickname() != null) {
			if (sTagsEntity == null) {
				String nickname = KFSettingsManager.getSettingsManager(sContext).getUsername();
				return nickname;
			}
			
			return sTagsEntity.getNickname();
		}
		
		String nickname = getField("NICKNAME");
		if (nickname == null || nickname.equals("null") || nickname.trim().length() == 0) {
			String username = KFSettingsManager.getSettingsManager(sContext).getUsername();
			setTagNickname(username);
			sTagsEntity.setNickname(username);
		} else {
			sTagsEntity.setNickname(nickname);
		}
		
		return sTagsEntity.getNickname();
	}
	
	/**
	 * A write happens only with an authenticated connection and a successfully loaded vCard. The
	 * whole card is saved, and an exception is printed rather than thrown. Otherwise a toast is
	 * shown and nothing is sent.
	 */
	public static void setField(String field, String value) {
		boolean status = false;
		if (sConnection != null && sConnection.isAuthenticated() && sVCardLoaded) {
			sVCard.setField(field, value);
			
			try {
				sVCard.save(sConnection);
				status = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				status = false;
			}
		} else {		
			KFMainService.displayToast("", null, false);
			status = false;
		}
	}
	
	public static void setTagAppkey() {
		String appKey = KFUtils.getAppKey(sContext);
		
		if (sTagsEntity != null) {
			sTagsEntity.setAppkey(appKey);
		}
		setField("APPKEY", appKey);
	}
	
	public static void setTagCity(String city) {
		if (sTagsEntity != null) {
			sTagsEntity.setCity(city);
		}
		setField("CITY", city);
	}
	
	public static void setTagCountry(String country) {
		if (sTagsEntity != null) {
			sTagsEntity.setCountry(country);
		}
		setField("COUNTRY", country);
	}
	
	public static void setTagLanguage(String language) {
		if (sTagsEntity != null) {
			sTagsEntity.setLanguage(language);
		}
		setField("LANGUAGE", language);
	}
	
	public static void setTagLinkFullID(String linkfullID)
	{
		if (sTagsEntity != null) {
			sTagsEntity.setLinkfullID(linkfullID);
		}
		setField("LINKFULLID", linkfullID);
	}
	
	/**
	 * Besides NICKNAME, this also saves APPKEY through a second vCard save. The nickname is stored
	 * in the settings manager even when the vCard write was skipped.
	 */
	public static void setTagNickname(String nickname) {
		if (sTagsEntity != null) {
			sTagsEntity.setNickname(nickname);
		}
		
		setField("NICKNAME", nickname);
		setTagAppkey();
		
		KFSettingsManager.getSettingsManager(sContext).setNickname(nickname);
	}
	
	public static void setTagOther(String other) {
		if (sTagsEntity != null) {
			sTagsEntity.setOther(other);
		}
		setField("OTHER", other);
	}
	
	public static void setTagProvince(String province) {
		if (sTagsEntity != null) {
			sTagsEntity.setProvince(province);
		}
		
		setField("PROVINCE", province);
	}
	
	public static void setTagSex(String sex) {
		if (sTagsEntity != null) {
			sTagsEntity.setSex(sex);
		}
		setField("SEX", sex);
	}
	
	/**
	 * The entity is built only once; after that, this returns the same object even after a
	 * reconnect, because newConnection does not clear it. When offline with no entity, it shows
	 * the offline toast and returns null.
	 */
	public KFUserTagsEntity getUserTags() {
		if (sTagsEntity == null) {
			if (sConnection != null && sConnection.isAuthenticated()) {
				String nickname = sVCard.getField("NICKNAME");
				String sex = sVCard.getField("SEX");
				String language = sVCard.getField("LANGUAGE");
				String city = sVCard.getField("CITY");
				String province = sVCard.getField("PROVINCE");
				String country = sVCard.getField("COUNTRY");
				String other = sVCard.getField("OTHER");
				String appkey = sVCard.getField("APPKEY");
				String linkfullID = sVCard.getField("LINKFULLID");
				
				sTagsEntity = new KFUserTagsEntity();
				sTagsEntity.setNickname(nickname);
				sTagsEntity.setSex(sex);
				sTagsEntity.setLanguage(language);
				sTagsEntity.setCity(city);
				sTagsEntity.setProvince(province);
				sTagsEntity.setCountry(country);
				sTagsEntity.setOther(other);
				
				sTagsEntity.setAppkey(appkey);
				sTagsEntity.setLinkfullID(linkfullID);
			} else {
				String message = sContext.getString(KFResUtil.getResofR(sContext).getString("zaltetro_offline"));
				
				KFMainService.displayToast(message, null, false);
			}
		}
		
		return sTagsEntity;
	}
	
	public void registerListener(KFXmppManager xmppManager) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
			
			// The vCard is replaced and the loaded flag reset before loading, so setField refuses
			// writes until the load succeeds. If load throws, the flag stays false and the tags
			// are not read.
			public void newConnection(XMPPConnection connection) {
				sConnection = connection;
				sVCard = new VCard();
				sVCardLoaded = false;
				
				try {
					sVCard.load(sConnection);
					sVCardLoaded = true;
					getUserTags();
				} catch (Exception ex) {
					ex.printStackTrace();	
				}			
			}
		};
		
		xmppManager.registerConnectionChangeListener(listener);
	}
}
