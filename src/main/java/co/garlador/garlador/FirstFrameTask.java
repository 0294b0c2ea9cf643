/*
 * Runnable that moves the view's pending drawable into place as the current one under frameLock,
 * then schedules the next frame; only the first run after a positive startTime closes a debug
 * trace and records that frame's size.
 */
package co.garlador.garlador;

class FirstFrameTask implements Runnable {
    final GifImageView view;

    FirstFrameTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Swap out the start time so the first frame is reported only once.
        long startTime = view.startTime.getAndSet(-1);
        int width = 0;
        int height = 0;
        try {
            // Only the run that swapped out a positive start time opens the action; every later
            // run reads the -1 left by getAndSet and skips all reporting.
            if (startTime > 0) {
                DebugLog.startMediumPriorityAction("preview-first-frame");
                DebugLog.logQueueWait(startTime);
            }
            synchronized (view.frameLock) {
                view.currentDrawable = view.nextDrawable;
                view.nextDrawable = null;
                // A null pending drawable leaves width and height at 0, and those zeros are what
                // get reported.
                if (view.currentDrawable != null) {
                    width = view.currentDrawable.getIntrinsicWidth();
                    height = view.currentDrawable.getIntrinsicHeight();
                }
            }
            view.scheduleNextFrame();
        } catch (RuntimeException e) {
            DebugLog.reportThrowable(e);
        } finally {
            // Runs even when a RuntimeException was caught, so the action opened above is always
            // finished with whatever size was read.
            if (startTime > 0) {
                DebugLog.addIntAttributeStatic("width", width);
                DebugLog.addIntAttributeStatic("height", height);
                DebugLog.finishAction();
            }
        }
    }
}
