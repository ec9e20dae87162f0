package com.galnevex.btsfakelovemv;

final class Audio354676_ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio354676 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio354676_ShowTrackInfoRunnable(Audio354676 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.resetTrackInfoScroll();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.endTrackInfoFetch();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
