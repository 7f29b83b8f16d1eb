// Starts the current sound, creating it first when needed.
class TurnThread extends Thread
{
  public void run()
  {
    if (Adventure.getSoundTable()[Adventure.getCurrentSoundIndex()][2] == 1) 
        Adventure.startPreparedPlayer(Adventure.getCurrentSoundIndex());
    else { Adventure.preparePlayerAt(Adventure.getCurrentSoundIndex()); Adventure.startPreparedPlayer(Adventure.getCurrentSoundIndex()); }
  }
}
