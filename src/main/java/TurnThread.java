// Starts the current sound, creating it first when needed.
class TurnThread extends Thread
{
  public void run()
  {
    if (Adventure.getSoundTable()[Adventure.getCurrentSound()][2] == 1) 
        Adventure.startSound(Adventure.getCurrentSound());
    else { Adventure.createSound(Adventure.getCurrentSound()); Adventure.startSound(Adventure.getCurrentSound()); }
  }
}
