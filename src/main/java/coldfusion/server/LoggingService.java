package coldfusion.server;

import coldfusion.log.Logger;

/**
 * Hands out the server's named logs.
 */
public interface LoggingService extends Service
{
    public Logger getLogger(String name);
}
