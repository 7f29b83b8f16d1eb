/**
 * Plays the current sound, preparing it first unless column 2 of its table row is 1.
 */
class SoundThread extends Thread {
    public void run() {
        if (Adventure.getSoundTable()[Adventure.getCurrentSoundIndex()][2] == 1) {
            Adventure.startPreparedPlayer(Adventure.getCurrentSoundIndex());
        } else {
            Adventure.preparePlayerAt(Adventure.getCurrentSoundIndex());
            Adventure.startPreparedPlayer(Adventure.getCurrentSoundIndex());
        }

    }
}
