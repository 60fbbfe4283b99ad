package example;

import com.torneno.kougar.services.HybridServiceJavaComponent;

import java.util.Arrays;

/**
 * The Java component of the hybrid channels service: greet is answered here, with the help of the
 * engine service; every other method goes to the engine.
 */
public class HybridChannels implements HybridServiceJavaComponent<ChannelService> {

  private ChannelService engine;

  @Override
  public void setKougarService(ChannelService kougarService) {
    this.engine = kougarService;
  }

  public String greet(String who) {
    return "Hello, " + engine.names(Arrays.asList(who))[0];
  }
}
