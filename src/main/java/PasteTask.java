/**
 * Pastes the copied file into the current folder off the paint and key thread.
 */
final class PasteTask implements Runnable {
	private final FileExplorerCanvas canvas;

	PasteTask(FileExplorerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * The clip path and name are read when the task runs, not when it is made.
	 */
	public void run() {
		FileExplorerCanvas.copyFile(canvas, FileExplorerCanvas.getClipPath(canvas),
				FileExplorerCanvas.getClipName(canvas));
	}
}
