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
    Adventure.callResetGame(game, game.resumeSaved, true);
    Adventure.setLoadPending(false);
    game.goToScreen(Adventure.getLoadTarget());
    Adventure.setLoadTarget(-1);
  }
}
