/**
 * Runs the canvas's pending file action, chosen by its state, off the paint and key thread.
 */
final class InfoLoadTask implements Runnable {
	private final FileExplorerCanvas canvas;

	InfoLoadTask(FileExplorerCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.runPendingAction();
	}
}
