package com.dalnovex.goutong.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalnovex.goutong.model.QuestionModel;

/**
 * Receives city questions and login conflicts from XmppDaemonService. Written by hand in the
 * shape that aidl generates.
 */
public interface IXmppQuestionMonitor extends IInterface {

	public static abstract class Stub extends Binder implements IXmppQuestionMonitor {
		private static final String DESCRIPTOR = "com.dalnovex.goutong.xmpp.IXmppQuestionMonitor";

		/**
		 * Both ends must use the same codes. Changing the numbering breaks callers built with the
		 * old one.
		 */
		static final int TRANSACTION_onQuestionReceived = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onConflictReceived = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IXmppQuestionMonitor asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the local object is returned and called directly, with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IXmppQuestionMonitor) {
				return (IXmppQuestionMonitor) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// This answers the binder's query for the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_onQuestionReceived: {
				// This throws SecurityException when the token names another interface.
				data.enforceInterface(DESCRIPTOR);
				String from = data.readString();
				QuestionModel question = null;
				// An int marker comes before the question: 0 means null and anything else means a
				// parcelled QuestionModel follows. The Proxy writes 1 or 0.
				if (data.readInt() != 0) {
					question = QuestionModel.CREATOR.createFromParcel(data);
				}
				this.onQuestionReceived(from, question);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onConflictReceived:
				data.enforceInterface(DESCRIPTOR);
				// The status string may be null if the sender passed null.
				this.onConflictReceived(data.readString());
				reply.writeNoException();
				return true;
			}
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IXmppQuestionMonitor {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onQuestionReceived(String from, QuestionModel question) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(from);
					// The marker lets a null question cross the binder. The order must stay
					// string, marker, question to match onTransact.
					if (question != null) {
						data.writeInt(1);
						question.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// With flags 0 the call waits for the other side. readException rethrows a
					// reported exception.
					mRemote.transact(TRANSACTION_onQuestionReceived, data, reply, 0);
					reply.readException();
				} finally {
					// The parcels are recycled in finally, so they go back to the pool even if
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onConflictReceived(String status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(status);
					mRemote.transact(TRANSACTION_onConflictReceived, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void onQuestionReceived(String from, QuestionModel question) throws RemoteException;

	public void onConflictReceived(String status) throws RemoteException;
}
