package com.dalnovex.goutong.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The commands of XmppDaemonService, used through XmppProxy. Written by hand in the shape that
 * aidl generates.
 */
public interface IXmppService extends IInterface {

	/**
	 * Server side of the service: a subclass in the service process implements the methods, and
	 * onTransact unpacks each call. Every case must read its arguments in the same order and with
	 * the same types as the matching Proxy method writes them, because a Parcel carries no names.
	 */
	public static abstract class Stub extends Binder implements IXmppService {
		private static final String DESCRIPTOR = "com.dalnovex.goutong.xmpp.IXmppService";
		/**
		 * A transaction code is the method's position in this list. Client and service must share
		 * the same numbering, so add new methods at the end; inserting or reordering one shifts
		 * every later code.
		 */
		static final int TRANSACTION_acceptUser = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_addUser = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_cancelAllNotification = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_cancelNotification = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_changeUserPresence = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getAllFriendsFromServer = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_isLogin = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_notifyRegistInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_sendChangeAvatarToServer = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_sendRosterPacket = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_setCurrentFriendJid = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_setMessageMonitor = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_setQuestionMonitor = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_updateFriendsUnread = IBinder.FIRST_CALL_TRANSACTION + 16;

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
			// caller in the same process gets the object itself rather than a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the service object itself when it lives in this process,
		 * and otherwise a Proxy that parcels each call.
		 */
		public static IXmppService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IXmppService) {
				return (IXmppService) iin;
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
			// Answers a query for the interface name that the binder carries.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_acceptUser: {
				// Checks the token that writeInterfaceToken put first; a call meant for another
				// interface fails here before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				// Read order is userJid, then nickName, as Proxy.acceptUser writes them.
				String userJid = data.readString();
				String nickName = data.readString();
				this.acceptUser(userJid, nickName);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_addUser: {
				data.enforceInterface(DESCRIPTOR);
				String userJid = data.readString();
				String nickName = data.readString();
				String group = data.readString();
				this.addUser(userJid, nickName, group);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_cancelAllNotification: {
				data.enforceInterface(DESCRIPTOR);
				this.cancelAllNotification();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_cancelNotification: {
				data.enforceInterface(DESCRIPTOR);
				int notificationId = data.readInt();
				this.cancelNotification(notificationId);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_changeUserPresence: {
				data.enforceInterface(DESCRIPTOR);
				int mode = data.readInt();
				this.changeUserPresence(mode);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getAllFriendsFromServer: {
				data.enforceInterface(DESCRIPTOR);
				this.getAllFriendsFromServer();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isLogin: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isLogin();
				reply.writeNoException();
				// A boolean travels as an int: 1 or 0 here, and Proxy.isLogin reads any nonzero
				// value as true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}

			case TRANSACTION_login: {
				data.enforceInterface(DESCRIPTOR);
				String userName = data.readString();
				String password = data.readString();
				String resource = data.readString();
				// A null binder gives a null callback here, because Proxy writes null when no
				// callback is passed.
				IXmppLoginStatusCallback cb = IXmppLoginStatusCallback.Stub.asInterface(data.readStrongBinder());
				this.login(userName, password, resource, cb);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_logout: {
				data.enforceInterface(DESCRIPTOR);
				this.logout();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_notifyRegistInfo: {
				data.enforceInterface(DESCRIPTOR);
				String info = data.readString();
				this.notifyRegistInfo(info);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_sendChangeAvatarToServer: {
				data.enforceInterface(DESCRIPTOR);
				this.sendChangeAvatarToServer();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				String to = data.readString();
				String message = data.readString();
				// Must stay readLong to match writeLong; with a mismatch, the callback binder
				// after it would be read from the wrong place.
				long msgId = data.readLong();
				ISendingStatusCallback cb = ISendingStatusCallback.Stub.asInterface(data.readStrongBinder());
				this.sendMessage(to, message, msgId, cb);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_sendRosterPacket: {
				data.enforceInterface(DESCRIPTOR);
				String packetXml = data.readString();
				this.sendRosterPacket(packetXml);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setCurrentFriendJid: {
				data.enforceInterface(DESCRIPTOR);
				String jid = data.readString();
				this.setCurrentFriendJid(jid);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setMessageMonitor: {
				data.enforceInterface(DESCRIPTOR);
				IXmppMessageMonitor monitor = IXmppMessageMonitor.Stub.asInterface(data.readStrongBinder());
				this.setMessageMonitor(monitor);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setQuestionMonitor: {
				data.enforceInterface(DESCRIPTOR);
				IXmppQuestionMonitor monitor = IXmppQuestionMonitor.Stub.asInterface(data.readStrongBinder());
				this.setQuestionMonitor(monitor);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_updateFriendsUnread: {
				data.enforceInterface(DESCRIPTOR);
				this.updateFriendsUnread();
				reply.writeNoException();
				return true;
			}
			}
			// Other codes go to Binder, which answers its own system transactions.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side, used when the service is in another process. Flag 0 makes each call
		 * two-way: it blocks until the service has run the method and replied.
		 */
		private static class Proxy implements IXmppService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void acceptUser(String userJid, String nickName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userJid);
					data.writeString(nickName);
					// readException rethrows an exception the service raised while handling the
					// call. writeNoException on the service side tells it there was none.
					mRemote.transact(TRANSACTION_acceptUser, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels go back to the pool in finally, even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addUser(String userJid, String nickName, String group) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userJid);
					data.writeString(nickName);
					data.writeString(group);
					mRemote.transact(TRANSACTION_addUser, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancelAllNotification() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_cancelAllNotification, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancelNotification(int notificationId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(notificationId);
					mRemote.transact(TRANSACTION_cancelNotification, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void changeUserPresence(int mode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(mode);
					mRemote.transact(TRANSACTION_changeUserPresence, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void getAllFriendsFromServer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getAllFriendsFromServer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isLogin() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isLogin, data, reply, 0);
					reply.readException();
					// The result can only be read after readException, in the order the service
					// wrote it.
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public void login(String userName, String password, String resource, IXmppLoginStatusCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userName);
					data.writeString(password);
					data.writeString(resource);
					// A null callback is sent as a null binder.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_login, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void logout() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_logout, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void notifyRegistInfo(String info) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(info);
					mRemote.transact(TRANSACTION_notifyRegistInfo, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendChangeAvatarToServer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_sendChangeAvatarToServer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendMessage(String to, String message, long msgId, ISendingStatusCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(to);
					data.writeString(message);
					data.writeLong(msgId);
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendRosterPacket(String packetXml) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packetXml);
					mRemote.transact(TRANSACTION_sendRosterPacket, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setCurrentFriendJid(String jid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(jid);
					mRemote.transact(TRANSACTION_setCurrentFriendJid, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setMessageMonitor(IXmppMessageMonitor monitor) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(monitor != null ? monitor.asBinder() : null);
					mRemote.transact(TRANSACTION_setMessageMonitor, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setQuestionMonitor(IXmppQuestionMonitor monitor) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(monitor != null ? monitor.asBinder() : null);
					mRemote.transact(TRANSACTION_setQuestionMonitor, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void updateFriendsUnread() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_updateFriendsUnread, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/**
	 * Every call can throw RemoteException, for example when the service process has died.
	 */
	public void acceptUser(String userJid, String nickName) throws RemoteException;

	public void addUser(String userJid, String nickName, String group) throws RemoteException;

	public void cancelAllNotification() throws RemoteException;

	public void cancelNotification(int notificationId) throws RemoteException;

	public void changeUserPresence(int mode) throws RemoteException;

	public void getAllFriendsFromServer() throws RemoteException;

	public boolean isLogin() throws RemoteException;

	public void login(String userName, String password, String resource, IXmppLoginStatusCallback cb) throws RemoteException;

	public void logout() throws RemoteException;

	public void notifyRegistInfo(String info) throws RemoteException;

	public void sendChangeAvatarToServer() throws RemoteException;

	public void sendMessage(String to, String message, long msgId, ISendingStatusCallback cb) throws RemoteException;

	public void sendRosterPacket(String packetXml) throws RemoteException;

	public void setCurrentFriendJid(String jid) throws RemoteException;

	public void setMessageMonitor(IXmppMessageMonitor monitor) throws RemoteException;

	public void setQuestionMonitor(IXmppQuestionMonitor monitor) throws RemoteException;

	public void updateFriendsUnread() throws RemoteException;
}
