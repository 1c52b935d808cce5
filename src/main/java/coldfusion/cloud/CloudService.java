package coldfusion.cloud;

/**
 * Marker interface for all Cloud services.
 */
public interface CloudService {}
