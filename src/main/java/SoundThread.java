/**
 * Plays the current sound, preparing it first unless column 2 of its table row is 1.
 */
class SoundThread extends Thread {
    public void run() {
        if (Adventure.getSoundTable()[Adventure.getCurrentSound()][2] == 1) {
            Adventure.startSoundIndex(Adventure.getCurrentSound());
        } else {
            Adventure.prepareSoundIndex(Adventure.getCurrentSound());
            Adventure.startSoundIndex(Adventure.getCurrentSound());
        }

    }
}
