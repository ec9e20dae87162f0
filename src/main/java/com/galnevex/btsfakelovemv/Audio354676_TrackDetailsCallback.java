package com.galnevex.btsfakelovemv;

final class Audio354676_TrackDetailsCallback implements DialogCallback {
    final /* synthetic */ Audio354676 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio354676_TrackDetailsCallback(Audio354676 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null details result clears artist, album and year, so values from an earlier track are
        // not shown.
        if (details != null) {
            this.this$0.trackInfoArtist = details.artist;
            this.this$0.trackInfoAlbum = details.album;
            this.this$0.trackInfoYear = details.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // There is no Shoutcast data on this path, so the field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.endTrackInfoFetch();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoScroll();
        // Dialog 2 opens only after every trackInfo field and showingTrackInfo are set.
        this.this$0.showDialog(2);
    }
}
