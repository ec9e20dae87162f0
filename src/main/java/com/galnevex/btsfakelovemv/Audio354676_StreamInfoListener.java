package com.galnevex.btsfakelovemv;

final class Audio354676_StreamInfoListener implements RemoteMetadataTask.Listener {
    final /* synthetic */ Audio354676 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio354676_StreamInfoListener(Audio354676 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String msg, int responseCode) {
        // Only codes -1 and -3 record the message. Any other code leaves lastBadStreamUri unchanged.
        switch (responseCode) {
            case -1:
            case -3:
                this.this$0.lastBadStreamUri = msg;
            default:
        }
    }
}
