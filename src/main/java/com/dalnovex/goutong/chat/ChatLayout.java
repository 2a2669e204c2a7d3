/*
 * Detects the soft keyboard from changes in layout height and reports them to a single listener.
 * onLayout remembers the largest bottom edge it has seen. A smaller bottom means the keyboard is
 * showing, and a return to that height after a show means it is hidden.
 */
package com.dalnovex.goutong.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class ChatLayout extends LinearLayout {

	private static final String TAG = ChatLayout.class.getSimpleName();
    private boolean mHasInit;
    private boolean mHasKeybord;
     /**
      * Largest bottom edge seen so far, used as the height without a keyboard.
      */
     private int mHeight;
     private KeyboardStatusListener mListener;

     public enum KeyboardStatus {
    	 KEYBOARD_SHOW, KEYBOARD_HIDDEN, KEYBOARD_INIT
     }

    /**
     * 软键盘状态变化监听
     */
    public interface KeyboardStatusListener {
        void onKeyBoardStateChanged(KeyboardStatus status);
    }

    public ChatLayout(Context context) {
        super(context);
    }
    
    
    public ChatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public ChatLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 获取最大高度，用来判断键盘是否显示
        
        if (!mHasInit) {
            // The first layout only records the height and reports KEYBOARD_INIT.
            mHasInit = true;
            mHeight = b;
            if (mListener != null) {
            	mListener.onKeyBoardStateChanged(KeyboardStatus.KEYBOARD_INIT);
            }
        } else {
            // A larger bottom, for example after rotation, raises the reference height.
            mHeight = mHeight < b ? b : mHeight;
        }
        
        // 高度发生变化，键盘显示状态发生变化
       
        if (mHasInit && mHeight > b) {
            // Example: with a reference of 1800, a layout at 1000 reports KEYBOARD_SHOW, and it is
            // reported again on every layout while the bottom stays lower.
            mHasKeybord = true;
            if (mListener != null) {
            	mListener.onKeyBoardStateChanged(KeyboardStatus.KEYBOARD_SHOW);
            }
            Log.d(TAG, "show keyboard.......");
        }
      
        if (mHasInit && mHasKeybord && mHeight == b) {
            // Only after a show does a return to 1800 report KEYBOARD_HIDDEN, and only once.
            mHasKeybord = false;
            if (mListener != null) { 
            	mListener.onKeyBoardStateChanged(KeyboardStatus.KEYBOARD_HIDDEN);
            }
            Log.d(TAG, "hide keyboard.......");
        }
    }

    /**
     * 设置键盘监听
     */
    public void setOnKeyboardChangeListener(KeyboardStatusListener l) {
        // Holds one listener; a later call replaces it, and null stops the reports.
        this.mListener = l;
    }
    
}
