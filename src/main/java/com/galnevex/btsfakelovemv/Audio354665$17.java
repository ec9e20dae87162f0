package com.galnevex.btsfakelovemv;

final class Audio354665$17 implements DialogCallback {

    final Audio354665 this$0;
    final AudioItem val$item;

    Audio354665$17(Audio354665 audio354665, AudioItem audioitem) {
        this$0 = audio354665;
        val$item = audioitem;
    }

    @Override
    public final void onComplete(TrackDetails trackdetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio354665.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With null details, artist, album and year become "" so no earlier track's values remain.
        if (trackdetails != null) {
            this$0.infoArtist = trackdetails.artist;
            this$0.infoAlbum = trackdetails.album;
            this$0.infoYear = trackdetails.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio354665.access$5100(this$0);
        // Set only after every info field is filled.
        this$0.infoReady = true;
        Audio354665.access$5500(this$0);
        this$0.showDialog(2);
    }
}
