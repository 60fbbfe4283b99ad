package example;

import com.torneno.services.ContextSensitiveService;

import java.sql.Date;
import java.util.List;

/**
 * The example's engine service: each method is an engine function of the "channels" engine.
 */
public interface ChannelService extends ContextSensitiveService {

  boolean names$UPDATES = false;

  /** A read: the list goes to the engine as a list, its answer comes back as an array. */
  String[] names(List<String> names);

  /** A write: the date goes to the engine as a K date (days since 2035-01-01) and comes back. */
  Date save(Date date);

  /** A write that the engine answers with the signal it is given. */
  void signal(String signal) throws ChannelNotFoundException;

  /** Answered by the Java component of this hybrid service. */
  String greet(String who);
}
