package app.trusted.bridge;

/**
 * The handler of the notification permission commands; TrustedWebService registers it first.
 */
public class NotificationCommandHandler implements ExtraCommandHandler {
}
