package agent;

/**
 * Empty: implementing it adds no constants or methods.
 */
public interface ProtocolConstants {
}
