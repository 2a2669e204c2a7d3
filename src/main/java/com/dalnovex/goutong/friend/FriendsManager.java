/*
 * Keeps one shared friend service per process that sends friend requests to the server through
 * FriendProxy, stores the replies through FriendsDbAdapter, and sends roster additions through
 * XmppProxy. Most server callbacks first write their friends to the database and then report to
 * every registered OnFriendsMatchedListener. Each notify helper copies the listener list under its
 * lock and calls the listeners after releasing it. The full-list and recommended-list requests
 * only refresh the database and notify no one. Listeners must be removed explicitly, because the
 * singleton outlives any screen that registers one.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.proxy.FriendProxy;
import com.dalnovex.goutong.serveragent.AgentElements.FriendStatus;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;
import java.util.List;

/** 好友管理，获取好友信息并更新数据库
 */
public class FriendsManager
{
    public static interface OnFriendsMatchedListener
    {

        /** friends 可能为 null
         * 
         * @param friends
         */
        void onMatched(ArrayList<FriendModel> friends);

        /**
         * Receives the error code from the proxy callback for matchFriends, matchRegisteredFriends
         * and matchRegisteredFriendsByMobileOrCocode; addFriendByMobile reports its failure
         * through onMatched(null) instead.
         */
        void onError(int errorCode);

    }

    public static interface OnFriendsAddedListener
    {
        void onAdded(ArrayList<FriendModel> friend);

        void onError(int errorCode);
    }

    private static final String TAG = "FriendsManager";

    /**
     * Created lazily by getInstance around the application context, so holding it never pins a
     * caller's Activity.
     */
    private static FriendsManager sInstance;

    private static final int FRIENDS_PAGE_SIZE = 100;

    private static final int MAX_RETRY_COUNT = 5;

    private Context mContext;

    private FriendProxy mFriendProxy;

    private XmppProxy mXmppProxy;

    private FriendsDbAdapter mFriendsDbAdapter;

    /**
     * Guarded by synchronizing on the list itself; it holds no duplicates, and its order is the
     * order in which listeners are notified.
     */
    private List<OnFriendsMatchedListener> mMatchListeners = new ArrayList<OnFriendsMatchedListener>();

    private boolean mGetAllFriendsSucceed = false;
    private boolean mIsGettingFriends = false;
    private Object mSync = new Object();
    /**
     * Only getInstance calls this, so the proxies and the database adapter are built once per
     * process.
     */
    private FriendsManager(Context context)
    {
        mContext = context;
        mFriendProxy = new FriendProxy(mContext);
        mFriendsDbAdapter = FriendsDbAdapter.getInstance(context);
        mXmppProxy = XmppProxy.getInstance(mContext);
    }

    public void addAddedFriendsListener(OnFriendsAddedListener listener)
    {

    }

    /**
     * On success the returned friend gets the given status and is saved, then it is reported as a
     * one-element list; on failure listeners get onMatched(null), not onError, so they must handle
     * null.
     */
    public void addFriendByMobile(final String mobile, final FriendStatus status)
    {
        
        FriendProxy.FriendResponseCallback callback = new FriendProxy.FriendResponseCallback()
        {
            
            @Override
            public void onAFriendReceived(FriendModel friend)
            {
                Log.d(TAG, "getFriendByMobile || onAFriendReceived");
                friend.setFriendStatus(status);
                mFriendsDbAdapter.updateFriend(friend);
                ArrayList<FriendModel> models = new ArrayList<FriendModel>();
                models.add(friend);
                notifyMatchFriendsReceived(models);

            }
            
            @Override
            public void onError(int errcode)
            {
                Log.d(TAG, "getFriendByMobile || onError: "+ errcode);
                notifyMatchFriendsReceived(null);
                
            }
        };
        // Nothing is returned here; the result only ever arrives through the callback above.
        mFriendProxy.registerFriendByMobile(mobile, callback);
    }

    /**
     * A null listener is rejected with NullPointerException, and adding a listener that is already
     * present changes nothing.
     */
    public void addMatchFriendsListener(OnFriendsMatchedListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException();
        }
        synchronized (mMatchListeners)
        {
            // Ensure it's in the list and adding it at the very end
            if (!mMatchListeners.contains(listener))
            {
                mMatchListeners.add(listener);
            }
        }

    }

    /**
     * The friend is looked up in FriendListCache by key and saved as PENDING before the XMPP add
     * request goes out, so local state shows the request as pending before any roster reply.
     */
    public void addSingleFriend(String key)
    {
        FriendModel friend = FriendListCache.getInstance(mContext.getApplicationContext()).getFriendByKey(key);
        friend.setFriendStatus(FriendStatus.PENDING);
        //先更新数据库
        mFriendsDbAdapter.updateFriend(friend);    
        mXmppProxy.addUser(friend.getFriendJid(),friend.getNickName(),friend.getMsisdn());
    }

    public FriendModel checkIsFriend(String mobile)
    {
        return mFriendsDbAdapter.searchFriend(mobile);
    }

    /**
     * Fetches the friend list for friendKey since timeStamp; the results are written to the
     * database only, and no listener is told.
     */
    public void getAllFriends(String friendKey, String timeStamp)
    {
        mFriendProxy.getAllFriends(friendKey, timeStamp, new FriendProxy.FriendListsResponseCallback()
        {

            @Override
            public void onError(int errcode)
            {

            }

            @Override
            public void onFriendsReceived(ArrayList<FriendModel> friends)
            {
                mFriendsDbAdapter.updateFriends(friends);
            }

        });
    }

    /**
     * Same as getAllFriends but for recommended friends filtered by searchKey; again only the
     * database is updated.
     */
    public void getAllRecommendFriendList(String friendKey, String timeStamp, String searchKey)
    {
        mFriendProxy.getAllRecommendFriends(friendKey, timeStamp, searchKey, new FriendProxy.FriendListsResponseCallback()
        {

            @Override
            public void onError(int errcode)
            {

            }

            @Override
            public void onFriendsReceived(ArrayList<FriendModel> friends)
            {
                mFriendsDbAdapter.updateFriends(friends);
            }

        });
    }

    public FriendProxy getFriendProxy()
    {
        return mFriendProxy;
    }

    /**
     * Returns 0 when no database adapter is present.
     */
    public int getFriendsUnReadCount()
    {
        if (mFriendsDbAdapter != null)
        {
            return mFriendsDbAdapter.getFriendsUnReadCount();
        }
        return 0;
    }

    /**
     * Being static synchronized, concurrent first calls still create one instance; the context
     * passed in later calls is ignored.
     */
    public synchronized static FriendsManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new FriendsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Sends the phone numbers and keys to the server for matching; on success the matches are
     * saved and reported, and on failure listeners get onError.
     */
    public void matchFriends(ArrayList<String> mobile, ArrayList<String> key)
    {
        mFriendProxy.matchUserFriends(mobile, key, new FriendProxy.FriendListResponseCallback()
        {

            @Override
            public void onError(int errcode)
            {
                notifyMatchOnError(errcode);
            }

            @Override
            public void onFriendsReceived(ArrayList<FriendModel> friends)
            {
                // The server may return a null list, so the size is logged only when a list exists.
                Log.d(TAG, "receive friends  " + (friends == null ? "null" : friends.size()));
                
                // 如果本地是邀请状态，保留邀请状态
                if(friends != null && friends.size() > 0){
                    for (FriendModel f : friends)
                    {
                        // Here the cache is queried by the friend's jid, not by a separate key.
                        FriendModel friend =  FriendListCache.getInstance(mContext.getApplicationContext()).getFriendByKey(f.getFriendJid());
                        if(friend != null){
                            if(friend.getFriendStatus() == FriendStatus.INVITED){
                                f.setFriendStatus(FriendStatus.INVITED);   
                            }
                        }
                        
                    }
                }
                
                 // Runs for every reply, including a null or empty list, before listeners are
                 // notified.
                 mFriendsDbAdapter.updateFriends(friends);
                
                notifyMatchFriendsReceived(friends);

            }

        });
    }
    
    /**
     * Asks the server whether phoneNum is a registered friend; if so, addFriendByMobile fetches it
     * and later notifies; if not, listeners receive an empty list, not null.
     */
    public void matchRegisteredFriends(final String phoneNum, final FriendStatus status)
    {
        FriendProxy.CheckFriendResponseCallback callback = new FriendProxy.CheckFriendResponseCallback()
        {

            @Override
            public void onError(int errcode)
            {
                notifyMatchOnError(errcode);

            }

            @Override
            public void onFriendsReceived(boolean isFriend)
            {
                ArrayList<FriendModel> models = new ArrayList<FriendModel>();
                if(isFriend){
                    addFriendByMobile(phoneNum, status);

                }
                else{
                    mFriendsDbAdapter.updateFriends(models);
                    notifyMatchFriendsReceived(models);
                }
                

            }
        };
        mFriendProxy.matchRegisteredFriends(phoneNum, callback);
    }

    /**
     * The id may be a mobile number or a Cocode; the matched user is only reported, not saved, and
     * a null user becomes onMatched(null).
     */
    public void matchRegisteredFriendsByMobileOrCocode(String id, final FriendStatus status)
    {
        FriendProxy.FriendResponseCallback callback = new FriendProxy.FriendResponseCallback()
        {
            
            @Override
            public void onAFriendReceived(FriendModel friend)
            {

                //返回的用户可能为空
                if(friend == null){
                    notifyMatchFriendsReceived(null);
                }
                else{
                    ArrayList<FriendModel> models = new ArrayList<FriendModel>();
                    models.add(friend);
                    notifyMatchFriendsReceived(models);
                }
                
            }
            
            @Override
            public void onError(int errcode)
            {
                notifyMatchOnError(errcode);
                
            }
        };
        mFriendProxy.matchRegisteredFriendsByMobileOrCocode(id, callback);
    }

    /** friends 可能为 null
     * 
     * @param friends
     */
    private void notifyMatchFriendsReceived(ArrayList<FriendModel> friends)
    {
        // Copying under the lock lets listeners add or remove themselves inside onMatched without
        // a ConcurrentModificationException, and the callbacks run without holding the lock.
        OnFriendsMatchedListener[] listeners = null;
        synchronized (mMatchListeners)
        {
            int count = mMatchListeners.size();
            if (count == 0)
            {
                return;
            }
            listeners = new OnFriendsMatchedListener[count];
            mMatchListeners.toArray(listeners);
        }
        if (listeners == null)
        {
            return;
        }

        for (OnFriendsMatchedListener listener : listeners)
        {
            listener.onMatched(friends);
        }

    }

    /**
     * Same snapshot pattern as notifyMatchFriendsReceived, delivering onError instead.
     */
    private void notifyMatchOnError(int errcode)
    {
        OnFriendsMatchedListener[] listeners = null;
        synchronized (mMatchListeners)
        {
            int count = mMatchListeners.size();
            if (count == 0)
            {
                return;
            }
            listeners = new OnFriendsMatchedListener[count];
            mMatchListeners.toArray(listeners);
        }
        if (listeners == null)
        {
            return;
        }

        for (OnFriendsMatchedListener listener : listeners)
        {
            listener.onError(errcode);
        }

    }

    public void removeAddedFriendsListener(OnFriendsAddedListener listener)
    {

    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeMatchFriendsListener(OnFriendsMatchedListener listener)
    {
        synchronized (mMatchListeners)
        {
            mMatchListeners.remove(listener);
        }
    }

    /**
     * Takes both this manager's monitor and the list lock, then drops every match listener at
     * once.
     */
    public synchronized void removeMatchFriendsListeners()
    {
        synchronized (mMatchListeners)
        {
            mMatchListeners.clear();
        }
    }

}
