/*
 * Holds one city question's fields and moves them between Android components as a Parcelable. The
 * fields cover the owner's identity, the title, time strings, scope, address and price, the
 * counters, and int flags for unread, accepted, top, solve, review and SOS state. writeToParcel
 * flattens the fields into a Parcel in a fixed sequence. CREATOR rebuilds an object through the
 * private Parcel constructor, which reads that same sequence back, so adding, removing or
 * reordering a field means changing both methods together. The public no-argument constructor
 * leaves every String null and every int 0 until the setters fill them.
 */
package com.dalnovex.goutong.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 跟头条相关一些信息的model类,实现了Parcelable接口
 */
public class CityQuestionModel implements Parcelable {
    private static final String TAG = "CityQuestionModel";

    /**
     * 同城头条id
     */
    private String mPeer;

    /**
     * 主叫的System user id
     */
    private String mSystemUid;

    /**
     * 昵称
     */
    private String mNickName;

    /**
     * 图片的url
     */
    private String mImgUrls;

    /**
     * 主叫的手机号码
     */
    private String mOwnerMsisdn;

    /**
     * 创建时间
     */
    private String mCreateTime;

    /**
     * 未读的回答数
     */
    private int mUnreadCount;

    /**
     * 主叫的头像路径
     */
    private String mOwnerAvatarPath;

    /**
     * 头条的标题
     */
    private String mQuestionTitle;

    /**
     * 最后修改时间
     */
    private String mModifiedTime;

    /**
     * 排序时用的时间
     */
    private String mSortTime;

    /**
     * 剩余时间
     */
    private String mTimeRemaining;

    /**
     * 地址信息
     */
    private String mAddress;

    /**
     * 头条的范围
     */
    private String mQuestionScope;

    /**
     * 主叫的地址
     */
    private String mOwnerAddress;

    /**
     * 头条的悬赏价格
     */
    private int mPrice;

    /**
     * 推送人数
     */
    private int mPushCount;

    /**
     * 回答的个数
     */
    private int mAnswerCount;

    /**
     * 是否是未读的头条
     */
    private int mIsUnread;

    /**
     * 是否采纳
     */
    private int mIsAccepted;

    /**
     * 是否置顶
     */
    private int mIsTop;

    /**
     * 头条的状态
     */
    private int mSolveStatus;

    /**
     * 是否是我的头条
     */
    private int mIsMyQuestion;

    /**
     * 是否是我的回答
     */
    private int mIsMyanswer;

    /**
     * 本地答案数目
     */
    private int mLocalAnswer;

    /**
     * 审核状态
     */
    private int mReviewStatus;

    /**
     * 是否紧急
     */
    private int mIsSos;

    /**
     * Sets nothing, so an object built here and parceled before any setter runs carries null
     * Strings and 0 ints; Parcel writes and reads null Strings without failing.
     */
    public CityQuestionModel() {
    }

    /**
     * Rebuilds a model from a Parcel and is reached only through CREATOR. Each read takes the next
     * value in the Parcel, so these calls must match writeToParcel one for one in both order and
     * type. Reading an int where a String was written, or skipping a slot, shifts every later
     * field onto the wrong value.
     */
    private CityQuestionModel(Parcel in) {
        mPeer = in.readString();
        mSystemUid = in.readString();
        mNickName = in.readString();
        mImgUrls = in.readString();
        mOwnerMsisdn = in.readString();
        mCreateTime = in.readString();
        // This is the only int among the leading strings, and it matches the writeInt of
        // mUnreadCount between mCreateTime and mOwnerAvatarPath.
        mUnreadCount = in.readInt();
        mOwnerAvatarPath = in.readString();
        mQuestionTitle = in.readString();
        mModifiedTime = in.readString();
        mSortTime = in.readString();
        mTimeRemaining = in.readString();
        mAddress = in.readString();
        mQuestionScope = in.readString();
        mOwnerAddress = in.readString();
        mPrice = in.readInt();
        mPushCount = in.readInt();
        mAnswerCount = in.readInt();
        // writeToParcel writes mSystemUid a second time after mAnswerCount, so this read takes
        // that slot and assigns the same value already read above. Dropping it on one side only
        // would misalign all nine flag ints that follow.
        mSystemUid = in.readString();
        mIsUnread = in.readInt();
        mIsAccepted = in.readInt();
        // mSolveStatus, mIsMyQuestion, mIsMyanswer, mLocalAnswer, mReviewStatus and mIsSos follow
        // mIsTop in the parcel, in that order.
        mIsTop = in.readInt();
        mSolveStatus = in.readInt();
        mIsMyQuestion = in.readInt();
        mIsMyanswer = in.readInt();
        mLocalAnswer = in.readInt();
        mReviewStatus = in.readInt();
        mIsSos = in.readInt();
    }

    /**
     * Android looks up a public static field named exactly CREATOR to unparcel this type, so
     * renaming or removing it stops instances from being read back.
     */
    public static final Creator<CityQuestionModel> CREATOR = new Creator<CityQuestionModel>() {
        @Override
        public CityQuestionModel createFromParcel(Parcel in) {
            return new CityQuestionModel(in);
        }

        // Returns an array of the requested length with every slot null, as the Parcelable
        // contract expects for typed array reads.
        @Override
        public CityQuestionModel[] newArray(int size) {
            return new CityQuestionModel[size];
        }
    };

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getAnswerCount() {
        return mAnswerCount;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getImgUrls() {
        return mImgUrls;
    }

    public int getIsAccepted() {
        return mIsAccepted;
    }

    public int getIsMyQuestion() {
        return mIsMyQuestion;
    }

    public int getIsMyanswer() {
        return mIsMyanswer;
    }

    public int getIsSos() {
        return mIsSos;
    }

    public int getIsTop() {
        return mIsTop;
    }

    public int getIsUnread() {
        return mIsUnread;
    }

    public int getLocalAnswer() {
        return mLocalAnswer;
    }

    public String getModifiedTime() {
        return mModifiedTime;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getOwnerAddress() {
        return mOwnerAddress;
    }

    public String getOwnerAvatarPath() {
        return mOwnerAvatarPath;
    }

    public String getOwnerMsisdn() {
        return mOwnerMsisdn;
    }

    public String getPeer() {
        return mPeer;
    }

    public int getPrice() {
        return mPrice;
    }

    public int getPushCount() {
        return mPushCount;
    }

    public String getQuestionScope() {
        return mQuestionScope;
    }

    public String getQuestionTitle() {
        return mQuestionTitle;
    }

    public int getReviewStatus() {
        return mReviewStatus;
    }

    public int getSolveStatus() {
        return mSolveStatus;
    }

    public String getSortTime() {
        return mSortTime;
    }

    public String getSystemUid() {
        return mSystemUid;
    }

    public String getTimeRemaining() {
        return mTimeRemaining;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public void setAnswerCount(int AnswerCount) {
        this.mAnswerCount = AnswerCount;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public void setImgUrls(String imgurls) {
        this.mImgUrls = imgurls;
    }

    /**
     * The flag setters store any int as given; nothing here limits them to 0 and 1, and the value
     * is parceled unchanged.
     */
    public void setIsAccepted(int IsAccepted) {
        this.mIsAccepted = IsAccepted;
    }

    public void setIsMyQuestion(int IsMyQuestion) {
        this.mIsMyQuestion = IsMyQuestion;
    }

    public void setIsMyanswer(int IsMyanswer) {
        this.mIsMyanswer = IsMyanswer;
    }

    public void setIsSos(int IsSos) {
        this.mIsSos = IsSos;
    }

    public void setIsTop(int IsTop) {
        this.mIsTop = IsTop;
    }

    public void setIsUnread(int IsUnread) {
        this.mIsUnread = IsUnread;
    }

    public void setLocalAnswer(int LocalAnswer) {
        this.mLocalAnswer = LocalAnswer;
    }

    public void setModifiedTime(String ModifiedTime) {
        this.mModifiedTime = ModifiedTime;
    }

    public void setNickName(String nickname) {
        this.mNickName = nickname;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.mOwnerAddress = ownerAddress;
    }

    public void setOwnerAvatarPath(String ownerAvatarPath) {
        this.mOwnerAvatarPath = ownerAvatarPath;
    }

    public void setOwnerMsisdn(String ownerMsisdn) {
        this.mOwnerMsisdn = ownerMsisdn;
    }

    public void setPeer(String peer) {
        this.mPeer = peer;
    }

    /**
     * No range check: negative or very large prices are stored and parceled as is.
     */
    public void setPrice(int price) {
        this.mPrice = price;
    }

    public void setPushCount(int PushCount) {
        this.mPushCount = PushCount;
    }

    public void setQuestionScope(String QuestionScope) {
        this.mQuestionScope = QuestionScope;
    }

    public void setQuestionTitle(String QuestionTitle) {
        this.mQuestionTitle = QuestionTitle;
    }

    public void setReviewStatus(int ReviewStatus) {
        this.mReviewStatus = ReviewStatus;
    }

    /**
     * The code gives status values no meaning; they are only stored, returned and parceled.
     */
    public void setSolveStatus(int SolveStatus) {
        this.mSolveStatus = SolveStatus;
    }

    public void setSortTime(String SortTime) {
        this.mSortTime = SortTime;
    }

    public void setSystemUid(String systemUid) {
        this.mSystemUid = systemUid;
    }

    public void setTimeRemaining(String TimeRemaining) {
        this.mTimeRemaining = TimeRemaining;
    }

    public void setUnreadCount(int UnreadCount) {
        this.mUnreadCount = UnreadCount;
    }

    /**
     * Writes six Strings, then mUnreadCount, eight Strings, three counts, a repeated mSystemUid,
     * and finally nine flag ints ending with mIsSos. This is exactly the order the Parcel
     * constructor reads. flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPeer);
        dest.writeString(mSystemUid);
        dest.writeString(mNickName);
        dest.writeString(mImgUrls);
        dest.writeString(mOwnerMsisdn);
        dest.writeString(mCreateTime);
        dest.writeInt(mUnreadCount);
        dest.writeString(mOwnerAvatarPath);
        dest.writeString(mQuestionTitle);
        dest.writeString(mModifiedTime);
        dest.writeString(mSortTime);
        dest.writeString(mTimeRemaining);
        dest.writeString(mAddress);
        dest.writeString(mQuestionScope);
        dest.writeString(mOwnerAddress);
        dest.writeInt(mPrice);
        dest.writeInt(mPushCount);
        dest.writeInt(mAnswerCount);
        // Second copy of mSystemUid; the constructor consumes it at the matching position, so both
        // sides must keep it or drop it together.
        dest.writeString(mSystemUid);
        dest.writeInt(mIsUnread);
        dest.writeInt(mIsAccepted);
        dest.writeInt(mIsTop);
        dest.writeInt(mSolveStatus);
        dest.writeInt(mIsMyQuestion);
        dest.writeInt(mIsMyanswer);
        dest.writeInt(mLocalAnswer);
        dest.writeInt(mReviewStatus);
        dest.writeInt(mIsSos);
    }

}
