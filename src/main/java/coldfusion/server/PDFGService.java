/*
 * Declares starting, stopping and status checks for an embedded server, loading and storing of
 * configuration, and a registry of service managers addressed by name. In Java, abstract is
 * implied on interfaces and their methods, so implementers see ordinary interface methods.
 */
package coldfusion.server;

public abstract interface PDFGService
{
  /**
   * start, the two server switches, load and store are the only methods declared to throw
   * ServiceException.
   */
  public abstract void start()
    throws ServiceException;
  
  public abstract void startJettyServer()
    throws ServiceException;
  
  public abstract void stopJettyServer()
    throws ServiceException;
  
  public abstract boolean isPDFGServerRunning();
  
  public abstract int getJettyServerPort();
  
  public abstract String getJettyServerProtocol();
  
  public abstract String getServerIPAddress();
  
  public abstract String getServerHostName();
  
  public abstract void load()
    throws ServiceException;

  public abstract void store()
    throws ServiceException;
  
  public abstract void removeServiceManager(String name);
  
  /**
   * Adding and editing take the same fields (host, port, weight and https flag) keyed by name, and
   * lookups return ConfigMap.
   */
  public abstract void addServiceManager(String name, String host, int port, int weight, boolean https);
  
  public abstract void editServiceManager(String name, String host, int port, int weight, boolean https);
  
  public abstract ConfigMap getServiceManager(String name);
  
  public abstract ConfigMap getAllServiceManagers();
  
  public abstract void enableServiceManager(String name);
  
  public abstract void disableServiceManager(String name);
  
  public abstract boolean verifyServiceManager(String name);
  
  public abstract boolean isInstanceOfPDFGService(Object source);
}
