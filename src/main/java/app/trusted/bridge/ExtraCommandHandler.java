package app.trusted.bridge;

/**
 * A handler of the extra commands that TrustedWebService answers.
 */
public interface ExtraCommandHandler {
}
