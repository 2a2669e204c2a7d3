/*
 * Bundles a MessageModel with what a view needs to show it: the peer's display name, system uid
 * and thumbnail path, plus a separate avatar thumbnail path. The accessors only assign and return
 * references. The MessageModel passed to setMessage is shared, not copied, so later changes to it
 * show through getMessage.
 */
package com.dalnovex.goutong.model;

public class DisplayMessageModel {

    private String       mAvatarThumbnailPath;
    private MessageModel mMessage;

    private String       mPeersDisplayName;

    private String       mPeersSystemUid;

    private String       mPeersThumbnailPath;

    public String getAvatarThumbnailPath() {
        return mAvatarThumbnailPath;
    }

    public MessageModel getMessage() {
        return mMessage;
    }

    public String getPeersDisplayName() {
        return mPeersDisplayName;
    }

    public String getPeersSystemUid() {
        return mPeersSystemUid;
    }

    public String getPeersThumbnailPath() {
        return mPeersThumbnailPath;
    }

    public void setAvatarThumbnailPath(String avatarThumbnailPath) {
        mAvatarThumbnailPath = avatarThumbnailPath;
    }

    public void setMessage(MessageModel message) {
        mMessage = message;
    }

    public void setPeersDisplayName(String displayName) {
        mPeersDisplayName = displayName;
    }

    public void setPeersSystemUid(String peersSystemUid) {
        mPeersSystemUid = peersSystemUid;
    }

    public void setPeersThumbnailPath(String peersThumbnailPath) {
        mPeersThumbnailPath = peersThumbnailPath;
    }
}
