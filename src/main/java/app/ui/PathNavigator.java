/*
 * Runnable that hands its path to the owner's changeDirectory only when it ends in "/" or equals
 * "..".
 */
package app.ui;

final class PathNavigator implements Runnable {
	private FileBrowser owner;
	private final String path;

	PathNavigator(FileBrowser owner, String path) {
		this.owner = owner;
		this.path = path;
	}

	public void run() {
		if (path.endsWith("/") || path.equals("..")) {
			owner.changeDirectory(path);
		}
	}
}
