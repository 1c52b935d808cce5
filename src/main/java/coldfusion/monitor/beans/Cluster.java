package coldfusion.monitor.beans;

/**
 * A cluster of server instances as the monitoring store hands it out: the data store's cluster
 * document.
 */
public class Cluster extends coldfusion.monitor.es.Cluster
{
}
