package com.telletia.luccastoon;

/**
 * Forwards a load result for one item to its activity.
 */
final class Audioplayer_1581937522_1557e1de9b$16 implements ItemLoader.ResultCallback {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b$16(Audioplayer_1581937522_1557e1de9b activity, AudioItem paramAudioItem) {
        this.activity = activity;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(LoadResult paramLoadResult) {
        Audioplayer_1581937522_1557e1de9b.access$3300(this.activity, this.item, paramLoadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 record a message. Every other code is dropped without any
        // feedback.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.activity.lastErrorMessage = paramString;
        }
    }
}
