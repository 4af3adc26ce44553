/*
 * Forwards each load result for one tapped track to the screen's handleLoadedItem, and keeps the
 * message of a failed download or a missing connection in lastErrorMessage.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937522_1557e1de9b_ItemResultHandler implements ItemLoader.ResultCallback {
    final Audioplayer_1581937522_1557e1de9b activity;
    final AudioItem item;

    Audioplayer_1581937522_1557e1de9b_ItemResultHandler(Audioplayer_1581937522_1557e1de9b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.handleLoadedItem(this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // ItemLoader calls onError before the empty onResult, so the message is already stored
        // when the result arrives.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastErrorMessage = errorMessage;
        }
    }
}
