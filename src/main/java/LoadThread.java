// Resets the game state in the background, then switches to the pending screen.
class LoadThread extends Thread
{
  private final Adventure game;

  LoadThread(Adventure game)
  {
    this.game = game;
  }

  public void run()
  {
    Adventure.resetStatic(game, game.continueGame, true);
    Adventure.setLoading(false);
    game.gotoScreen(Adventure.getResumeSlot());
    Adventure.setResumeSlot(-1);
  }
}
