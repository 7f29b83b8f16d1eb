/**
 * Resets the game off the UI thread, ends loading, opens the stored target screen, then clears the
 * target to -1.
 */
class LoadingThread extends Thread {
    private final Adventure adventure;

    LoadingThread(Adventure adventure) {
        this.adventure = adventure;
    }

    public void run() {
        Adventure.callResetGame(this.adventure, this.adventure.resumeSaved, true);
        Adventure.setLoadPending(false);
        this.adventure.goToScreen(Adventure.getLoadTarget());
        Adventure.setLoadTarget(-1);
    }
}
