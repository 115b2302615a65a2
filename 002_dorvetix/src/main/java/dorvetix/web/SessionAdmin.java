/*
 * Keeps logged-in mail sessions in a table keyed by session id and runs as a thread that expires
 * idle ones. register, getSession, hasSession and logout read and change the table, while run
 * checks every session's last_update against the configured timeout forever.
 */
package dorvetix.web;

import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.log.Log;

public class SessionAdmin extends Thread
{
  public Hashtable ht_sessions;

  public SessionAdmin()
  {
    super();
    ht_sessions = new Hashtable();
  }

  public boolean hasSession(String id)
  {
    if (ht_sessions.containsKey(id))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public MailSession getSession(String id)
  {
    return (MailSession)ht_sessions.get(id);
  }

  public void register(String id, MailSession ses)
  {
    ht_sessions.put(id, ses);
  }

  public void logout(String id)
  {
    ht_sessions.remove(id);
  }

  public void run()
  {
    MailSession temp_ses = null;
    long now = 0;
    MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1170, 
        "Sesssion Adminstrator start successfully!");

    while (true)
    {
      try
      {
        // An exception in a pass is dropped, so the loop keeps running.
        for (Enumeration sessions = ht_sessions.elements();
             sessions.hasMoreElements(); )
        {
          //Check if session is timeout!
          temp_ses = (MailSession)sessions.nextElement();
          now = System.currentTimeMillis();
          // Because the thread sleeps one full timeout between passes, a session can stay idle for
          // almost twice the timeout before removal; with the default that is about 620 seconds.
          if ( (now - temp_ses.last_update) > MailMain.s_config.getSessionTimeout())
          {
            //RemoveSession
            temp_ses.logOut();
            // Logging the session out before removing it lets the session clean up while it can
            // still be found.
            ht_sessions.remove(temp_ses.session_id);
          }
        }
        try
        {
          Thread.sleep(MailMain.s_config.getSessionTimeout());
        }
        catch (Exception ioe)
        {}

      }
      catch (Exception e)
      {}
    }
  }
}
