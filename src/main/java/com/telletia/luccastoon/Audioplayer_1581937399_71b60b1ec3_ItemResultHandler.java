/*
 * Forwards an item loader's results for one AudioItem to its owner, which handles successful loads
 * itself; only some errors are recorded on the owner.
 */
package com.telletia.luccastoon;

final class Audioplayer_1581937399_71b60b1ec3_ItemResultHandler implements ItemLoader.ResultCallback {
    final Audioplayer_1581937399_71b60b1ec3 owner;
    final AudioItem item;

    Audioplayer_1581937399_71b60b1ec3_ItemResultHandler(final Audioplayer_1581937399_71b60b1ec3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result) {
        this.owner.handleLoadedItem(this.item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int loadStatus) {
        // Only statuses -1 and -3 store the message; any other status is ignored.
        switch (loadStatus) {
            case -1:
            case -3: {
                this.owner.loadErrorMessage = errorMessage;
                break;
            }
        }
    }
}
