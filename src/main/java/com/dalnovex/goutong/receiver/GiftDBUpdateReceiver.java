/*
 * Registers itself for the GIFTUPDATE broadcast on the given context inside its constructor, then
 * hands the prize_certificatenum extra of each received intent to the supplied Function callback.
 */
package com.dalnovex.goutong.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class GiftDBUpdateReceiver extends
		BroadcastReceiver {

	 public Function f;
    static public interface Function{
        public void doit(Object params);
    }

    public GiftDBUpdateReceiver(Context ctx,Function function){
        this.f = function;
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.dalnovex.goutong.action.GIFTUPDATE");
        ctx.registerReceiver(this, filter);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// getStringExtra returns null when the extra is missing, and that null reaches doit
		// unchanged.
		String id = intent.getStringExtra("prize_certificatenum");
		f.doit(id);
	}

}
