package example;

/**
 * Mapped from the engine signal APNOTFOUND by resources/appian/errors/ap-errors.properties.
 */
public class ChannelNotFoundException extends Exception {

  public ChannelNotFoundException(String message) {
    super(message);
  }
}
