package com.garrotro.bonjovi;

final class Audio248037$16 implements MetadataFetchTask.DownloadListener {
    
    final Audio248037 owner;
    final AudioItem   item;

    Audio248037$16(Audio248037 audio248037, AudioItem audioitem) {
        owner = audio248037;
        item = audioitem;
    }
    
    @Override
    public final void onDownloaded(AudioResult audioresult) {
        Audio248037.access$3100(owner, item, audioresult);
    }
    
    @Override
    public final void onFailed(String lastHtml, int error) {
        // Only error codes -1 and -3 keep the failing HTML on the owner. Other codes are ignored.
        switch (error) {
            case -1:
            case -3:
                owner.lastBadHtml = lastHtml;
                break;
        }
    }
}
