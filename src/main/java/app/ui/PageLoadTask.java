package app.ui;

import app.util.CacheFiles;

/*
 * Helper class. A task to download pages in background
 */
final class PageLoadTask implements Runnable {
	MessageScreen screen;
	private MessageScreen owner;

	/** Constructor */
	PageLoadTask(final MessageScreen owner) {
		this.owner = owner;
		// screen must be assigned before the thread starts.
		this.screen = null;
	}

	/** Entry point. Downloads a page, then renders it. */
	public final void run() {
		CacheFiles.downloadFile(screen.url,
				CacheFiles.buildCacheFilePath(screen.url));
		// Renders from the cache file just written, on this thread.
		MessageScreen.renderUrl(owner, screen.url);
	}
}
