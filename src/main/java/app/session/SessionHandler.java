package app.session;

import callback.Callback;

import android.content.Context;

import core.Session;

// Handles the starting and stopping of sessions
public interface SessionHandler {

  void start(final Context context, final Session session, final Callback cb);

  /**
   * Takes no session, so the implementation must track what to stop.
   */
  void stop(final Callback cb);

}
