package com.galnevex.btsfakelovemv;

final class Audio354665$18 implements Runnable {

    final Audio354665 this$0;
    final AudioItem val$item;

    Audio354665$18(Audio354665 audio354665, AudioItem audioitem) {
        this$0 = audio354665;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio354665.access$5300(this$0);
        Audio354665.access$5500(this$0);
        this$0.infoTitle = val$item.title;

        // No details are available on this path, so these fields are blanked.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio354665.access$5100(this$0);
        // Set only after every info field is filled.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
