/*
 * Timer task that, if the message has not been sent yet, flags a timeout and closes the shared SMS
 * connection.
 */
import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
  public final void run()
  {
    if (!GameState.smsSent) {
      try
      {
        GameState.timedOut = true;
        GameState.smsConnection.close();
      } catch (Exception localException) {}
    }
  }
}
