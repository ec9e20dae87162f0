package com.galnevex.btsfakelovemv;

final class Audio354665_TrackDetailsCallback implements DialogCallback {

    final Audio354665 this$0;
    final AudioItem val$item;

    Audio354665_TrackDetailsCallback(Audio354665 audio354665, AudioItem audioitem) {
        this$0 = audio354665;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With null details, artist, album and year become "" so no earlier track's values remain.
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.endTrackInfoFetch();
        // Set only after every info field is filled.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }
}
