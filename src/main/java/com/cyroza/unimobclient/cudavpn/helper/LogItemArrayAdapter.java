/*
 * Feeds a list view with LogItem entries as LogQueue reports them. The constructor subscribes this
 * adapter to LogQueue, which calls notify on whatever thread logged the item. notify wraps the
 * item in a Message and posts it to mHandler, and handleMessage appends it to the adapter on the
 * handler's thread. The adapter starts empty; entries logged before construction are not added.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class LogItemArrayAdapter extends ArrayAdapter<LogItem> implements LogQueue.LogListener, Handler.Callback {

	/**
	 * The only message code handleMessage acts on.
	 */
	private static final int MESSAGE_NEWLOG = 0;
	private final Context mContext;
	
	private Handler mHandler = null;
			
	public LogItemArrayAdapter(Context context,
								int textViewResourceId){
		super(context, textViewResourceId);
		mContext = context;

		// Bound to the constructing thread's Looper, so every add() to this adapter happens on
		// that thread. Made before the registration, so a log from another thread finds it.
		if (mHandler == null) mHandler = new Handler(this);
		LogQueue.addLogListener(this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

		TextView textView = rowView.findViewById(android.R.id.text1);

		
		// Each row shows just the item's message text in the platform's single-line list layout.
		textView.setText(super.getItem(position).getMessage());

		return rowView;
	}

	/**
	 * The item travels as a Parcelable in the message bundle, so LogItem has to be parcelable.
	 */
	public void notify(LogItem logItem) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_NEWLOG;
		Bundle bundle = new Bundle();
		bundle.putParcelable("logmessage", logItem);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case MESSAGE_NEWLOG:
			super.add(msg.getData().getParcelable("logmessage"));
			break;
		}
		// Returns true for every message, so the Handler does no further handling of its own.
		return true;
	}
	
}
