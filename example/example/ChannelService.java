package example;

import com.torneno.services.ContextSensitiveService;

import java.sql.Date;
import java.util.List;

/**
 * The example's engine service: each method is an engine function of the "channels" engine.
 */
public interface ChannelService extends ContextSensitiveService {

  boolean rename$UPDATES = false;
  boolean nextDay$UPDATES = false;

  /** A read: the engine answers with the names it was given. */
  String[] rename(List<String> names);

  /** A read: a date goes to the engine as a K date and comes back. */
  Date nextDay(Date date);

  /** A write: the engine answers with the signal it is asked for. */
  void signal(String signal) throws ChannelNotFoundException;

  /** Answered by the Java component of the hybrid service. */
  String greet(String who);
}
