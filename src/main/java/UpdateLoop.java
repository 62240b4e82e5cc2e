/**
 * Calls Game.tick about once a second while Game.running stays true.
 */
final class UpdateLoop
  implements Runnable
{
  public final void run()
  {
    while (Game.running) {
      Game.tick();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception localException) {}
    }
  }
}
