/*
 * Forwards item-loader callbacks for one AudioItem to its owner. Results go to handleLoadedItem
 * together with the item, error codes -1 and -3 store the message in lastErrorMessage, and other
 * error codes are ignored.
 */
package com.telletia.luccastoon;

final class ItemResultHandler implements ItemLoader.ResultCallback {
    final Audioplayer_1581937462_dc07909431 owner;		
	final AudioItem item;
	
	ItemResultHandler(final Audioplayer_1581937462_dc07909431 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(final LoadResult loadedItem) {		
		owner.handleLoadedItem(item, loadedItem);
	}

	@Override
	public void onError(final String errorMessage, final int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			owner.lastErrorMessage = errorMessage;
		}							
	}
}
