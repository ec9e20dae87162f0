package com.galnevex.btsfakelovemv;

final class Audio354665_StreamInfoListener implements RemoteMetadataTask.Listener {

    final Audio354665 this$0;
    final AudioItem val$item;

    Audio354665_StreamInfoListener(Audio354665 audio354665, AudioItem audioitem) {
        this$0 = audio354665;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        // Forwards the loaded stream info together with the captured item.
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message as lastBadStreamUri; other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadStreamUri = s;
                break;
        }
    }
}
