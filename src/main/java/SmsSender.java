import java.util.Timer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread
{
  public final void run()
  {
    try
    {
      TextMessage textMessage = null;
      
      String connStr = "sms://";
      
      String userShortCode = GameState.getShortCode();
      // Target order: stored short code, then the price row's own code (payment mode "1"), then
      // the fallback code, then the code table entry.
      if (!userShortCode.equals(""))
      {
        connStr = new StringBuffer().append(connStr).append(GameState.getShortCode()).toString();
      }
      else
      {
        String paymentMode = GameState.getPaymentMode();
        if (paymentMode.equals("1"))
        {
          // The key is the prefix joined to paymentId, so paymentId 2 gives IAP-ShortCode-PP2. The
          // code that is found is stored for later sends.
          String key = new StringBuffer().append("IAP-ShortCode-PP").append(GameState.paymentId).toString();
          userShortCode = GameState.lookupShortCode(key);
          GameState.setShortCode(userShortCode);
        }
        else
        {
          // Other payment modes clear any stored code, so the fallback code or the table code is
          // used.
          GameState.setShortCode("");
        }
        
        if (userShortCode.equals(""))
        {
          userShortCode = GameState.getFallbackCode();
        }
        if (!userShortCode.equals(""))
        {
          connStr = new StringBuffer().append(connStr).append(userShortCode).toString();
        }
        else
        {
          int codeIndex = GameState.getCodeIndex();
          // With no code found, the pending flag is cleared and error -1 is reported before the
          // busy flag is cleared, as in the catch path, so a poll in between never sees state 6.
          if (codeIndex == -1)
          {
            GameState.setSmsPending(false);
            GameState.setStatus(GameState.statusKeys[0], "0");
            GameState.reportError(-1);
            GameState.setSmsBusy(false);
            return;
          }
          
          // Column 11 of the selected code table row holds the short code used here.
          userShortCode = GameState.getCodeTable()[GameState.getCodeIndex()][11];
          
          connStr = new StringBuffer().append(connStr).append(userShortCode).toString();
        }
      }
      
      GameState.smsConnection = (MessageConnection)Connector.open(connStr);
      
      textMessage = (TextMessage)GameState.smsConnection.newMessage("text");
      
      String msg = GameState.getMessageText();
      textMessage.setPayloadText(msg);
      try
      {
        Thread.sleep(200L);
      }
      catch (Exception localException1) {}
      // The timeout is armed before send. If it fires before smsSent is set, it flags timedOut and
      // closes the connection, and a resulting failure is reported as -4.
      GameState.setTimer(new Timer());
      GameState.getTimer().schedule(new TimeoutTask(), 30000L);
      
      GameState.smsConnection.send(textMessage);
      
      // smsSent stops a TimeoutTask that fires later from closing the connection.
      GameState.smsSent = true;
      
      GameState.setSmsPending(true);
      GameState.setStatus(GameState.statusKeys[0], "1");
      GameState.setStatus(GameState.statusKeys[1], GameState.getUnitSummary());
      
      String countStr = String.valueOf(GameState.sentCount);
      GameState.setStatus(GameState.statusKeys[2], countStr);
      
      GameState.setStatus(GameState.statusKeys[5], GameState.lastResponse);
      
      // Outside payment mode 1, the timer is replaced by one from createTimer. In mode 1, the
      // timeout timer stays set.
      if (!GameState.getPaymentMode().equals("1")) {
        GameState.setTimer(GameState.createTimer());
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception localException2) {}
    }
    catch (SecurityException e)
    {
      GameState.setSmsPending(false);
      GameState.setStatus(GameState.statusKeys[0], "0");
      GameState.reportError(-9);
    }
    catch (Throwable t)
    {
      GameState.setSmsPending(false);
      GameState.setStatus(GameState.statusKeys[0], "0");
      if (GameState.timedOut) {
        GameState.reportError(-4);
      } else {
        GameState.reportError(-1);
      }
    }
    
    try
    {
      if (GameState.smsConnection != null)
      {
        GameState.smsConnection.close();
      }
    }
    catch (Exception localException3) {}
    GameState.setSmsBusy(false);
  }
}
