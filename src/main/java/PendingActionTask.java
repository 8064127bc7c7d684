/**
 * Runs the canvas's pending file action, chosen by its state, off the paint and key thread.
 */
final class PendingActionTask implements Runnable {
	private final FileExplorerCanvas canvas;

	PendingActionTask(FileExplorerCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * The action is picked from the canvas's state when this runs, not when it is queued.
	 */
	public void run() {
		canvas.runPendingAction();
	}
}
