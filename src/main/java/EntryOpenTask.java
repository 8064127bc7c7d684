/**
 * Opens a root, a folder or ".." off the paint and key thread.
 */
final class EntryOpenTask implements Runnable {
	/**
	 * name is passed to enterDirectory as given, when the task runs.
	 */
	private final FileExplorerCanvas canvas;
	private final String name;

	EntryOpenTask(FileExplorerCanvas canvas, String name) {
		this.canvas = canvas;
		this.name = name;
	}

	public void run() {
		canvas.enterDirectory(name);
	}
}
