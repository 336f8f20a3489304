package teltelor.sql;

import teltelor.cache.Locks;
import teltelor.logging.Logger;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionFactory
{
  private static final String ERROR = "Will not return any connection due to  error creating the wrapper: ";
  private static final String NOT_INITIALIZED = "Could not initialize ConnectionFactory with db config file: ";
  private static final String ERROR_FREEING_UP = "Error freeing up connection resources: ";
  
  private ConnectionFactory()
  { super();
  }

  /** The mode of operation with respect to connection availability.
   * 
   * MASTER_ONLY  - all statements use the master connection
   * MASTER_SLAVE - master and slave connections are used separately
   */
  public enum ConnectionMode
  { MASTER_ONLY, MASTER_SLAVE 
    };

  /**This is a way to temporarily set the db connection mode and/or pool for the
   * statements of a session. For example, if all db statements are being fired in Master-Only
   * mode for an application but the caller wants to fire one or two select statements in
   * master-slave mode, this can be done by using this class:
   * ConnectionFactory.Configuration MASTER_SLAVE = new ConnectionFactory.Configuration(ConnectionMode.MASTER_SLAVE); 
   * 
   * And,
   * ...
   * ConnectionFactory.startSession(MASTER_SLAVE);
   * ...
   * ConnectionFactory.endSession(MASTER_SLAVE);
   */
  public static final class Configuration
  {  private static final ConnectionMode NULL_MODE = null;
     private static final DBPool NULL_POOL = null;

     final ConnectionMode _mode;
     final DBPool _pool;
     
     public Configuration(ConnectionMode mode, DBPool pool)
     { super();
       _mode = mode==null ? NULL_MODE : mode;
       _pool = pool==null ? NULL_POOL : pool;
     }

     public Configuration(DBPool pool)
     { this(null, pool);
     }

     public Configuration(ConnectionMode mode)
     { this(mode, null);
     }
     
     ConnectionMode getMode()
     { return _mode;
     }

     DBPool getPool()
     { return _pool;
     }

     public boolean equals(Object obj)
     { if(obj instanceof Configuration)
       { Configuration conf = (Configuration)obj;
         return _mode==conf._mode && _pool==conf._pool;
       }
       else
         return false;
     }

     public int hashCode()
     { int hash = 7;
       hash = 89 * hash + (this._mode != null ? this._mode.hashCode() : 0);
       hash = 89 * hash + (this._pool != null ? this._pool.hashCode() : 0);
       return hash;
     }

     public void apply()
     {
     }

     public void apply(Configuration active)
     { if(active==null) return;

       if(equals(active))
         return;

       active.apply();
     }
  }

  public static Configuration LOGIN_SAFE_MODE = new Configuration(ConnectionMode.MASTER_ONLY, DBPool.avakelogin);
  
  private static volatile Boolean __loaded=false;
  private static Boolean __closed=false;

  
  public static void initialize(String dbFile) throws ConnectionException
  { if(!__loaded)
    { synchronized(ConnectionFactory.class)
      { if(!__loaded)
        { DBConnectionManager mgr=DBConnectionManager.getInstance(dbFile);
          if (mgr !=null)
          {  
            ConnectionWrapper.setManager(mgr);
            CONN_USAGE_MGR = new ConnectionUsageManager();
          
            __loaded=true;
          }
          else
            throw new ConnectionException(NOT_INITIALIZED+dbFile);
        }
      }
    }
  }
 
  /**
   * Clients using this class should make sure all their sessions are free (free is
   * called) and then call this method.
   */
  public synchronized static void close()
  { if(__closed)
    { Logger.logWarning("Alreay closing..");
      return;
    }
    else
      __closed=true;

    if(__loaded)
    { __loaded=false;
      ConnectionWrapper wrapper=WRAPPER.get();
      wrapper.free();
      ConnectionWrapper.close();
      SqlStatement.shutDownExecutor();

      WRAPPER.remove();
      IP_CONN_USED.remove();
      CONN_USAGE_MGR.close();
      INITIALIZED.remove();
    }
  }

  /**
   * Returns the connection mode set for the application.
   * @return the name of the application's default connection mode
   */
  public static String getApplicationConnectionMode()
  {
    return ConnectionWrapper.getDefaultConnectionMode().name();
  }

  /**
   * Sets the default connection usage mode for this application to
   * MASTER_ONLY mode.
   */
  public static void setApplicationInMasterOnlyMode()
  { ConnectionWrapper.setDefaultConnectionMode(ConnectionMode.MASTER_ONLY);
  }

  /**
   * Sets the default connection usage mode for this application to
   * MASTER_SLAVE mode
   */
  public static void setApplicationInMasterSlaveMode()
  { ConnectionWrapper.setDefaultConnectionMode(ConnectionMode.MASTER_SLAVE);
  }

  /**@return get the query timeout value */
  public static int getQueryTimeOut()
  { return SqlStatement.getQueryTimeOut();
  }

  /**@param time : value to set query timeout to. 0 means indefinite*/
  public static void setQueryTimeOut(int time)
  { SqlStatement.setQueryTimeOut(time);
  }

   /**@return how long (in millisecs) we will wait to get an open connection to access database */
  public static int getMaxWaitTime()
  { return CONN_USAGE_MGR._maxWait;
  }

  /**@param time : max value of the time to wait to get an open connection to access database */
  public static void setMaxWaitTime(int time)
  { CONN_USAGE_MGR._maxWait=time;
  }

  /** @return the maximum limit of connections each client will be allowed to hold concurrently
   * Concurrent request beyond this will be queued up and will wait for a max limit of getMaxWaitTime()
   * for a release before denying access.
   */
  public static int getMaxConnUsageLimit()
  { return CONN_USAGE_MGR.MAX_CONN_PER_IP;
  }

  /** Dynamically set the maximum limit value for the number of concurrent connections allowed per client
   *  Concurrent request beyond this will be queued up and will wait for a max limit of getMaxWaitTime()
   * for a release before denying access.
   * @param limit : maximum concurrent connection usage limit for each client; must be greater than
   * the hard limit.
   */
  public static void setMaxConnUsageLimit(int limit) throws ConnectionException
  { int hardLimit=ConnectionUsageManager.MIN_CONN_PER_IP_HARD_LIMIT;
    if(limit<=hardLimit)
    { throw new ConnectionException("Max connection limit can not be lowered than "+hardLimit);
    }

    CONN_USAGE_MGR.MAX_CONN_PER_IP=limit;
  }

  public static int openConnections()
  { return ConnectionWrapper.getOpenConnections();
  }


  public static int peakUsage()
  { return ConnectionWrapper.getPeakUsage();
  }

  public static void printFactoryState()
  { String NW_LINE=System.getProperty("line.separator");
    StringBuilder log = new StringBuilder(NW_LINE);

    log.append("Current value of application specific props:");
    log.append(NW_LINE);
    log.append("Application Mode:              ");
    log.append(ConnectionWrapper.getDefaultConnectionMode());
    log.append(NW_LINE);
    log.append("Query Time out:                ");
    log.append(getQueryTimeOut()==0?"Indefinite":(getQueryTimeOut()+" secs"));
    log.append(NW_LINE);
    log.append("Max. concurrent conns:         ");
    log.append(getMaxConnUsageLimit());
    log.append(NW_LINE);
    log.append("Max. wait time to get a conn:  ");
    log.append(getMaxWaitTime());
    log.append(" millisecs");
    log.append(NW_LINE);

    System.out.println(log.toString());
   }

  public static String printStats()
  { return CONN_USAGE_MGR.dump();
  }

  public static void registerIP(String ip)
  { String[] ipUsage = IP_CONN_USED.get();
    
    if(ipUsage[1]==null)
      ipUsage[1]=ip;
  }

  static Connection getConnection(DBPool pool) throws ConnectionException
  { return WRAPPER.get().getConnection(pool);
  }

  /**
   * Returns the wrapper of Connection held by the current thread, which can be used to
   * execute a statement and return the result set.
   * 
   * @return the connection wrapper of the current thread
   */
  public static ConnectionWrapper getConnection()
  { return WRAPPER.get();
  }
  
  /**
   * Applies the mode and/or pool of the config (whichever is set) to the connection
   * wrapper of the current thread.
   * @param config
   */
  public static void startSession(Configuration config)
  { if(config==null)
      throw new NullPointerException("Config argument passed is NULL");
    
    ConnectionWrapper wrapper = WRAPPER.get();
    
    if(config.getMode()!=null)
      wrapper.setConnectionMode(config.getMode());
    if(config.getPool()!=null)
      wrapper.setDBPool(config.getPool());
  }

  /**
   * This should be called after each call to startSession.
   * This resets the connection wrapper of the current thread and frees the connection
   * held for the pool of the config.
   * @param config 
   */
  public static void endSession(Configuration config)
  { if(config==null)
      throw new NullPointerException("Config argument passed is NULL");

    ConnectionWrapper wrapper = WRAPPER.get();
    wrapper.reset();
    wrapper.free(config.getPool());
  }

  /**
   * Set the session value for the connection mode
   * For multiple session support this should be the first statement in a session
   */
  public static void useMasterOnlyMode()
  { ConnectionWrapper wrapper=WRAPPER.get();
    wrapper.setConnectionMode(ConnectionMode.MASTER_ONLY);
  }
  
  /**
   * Set the session value for the connection mode
   * For multiple session support this should be the first statement in a session
   */
  public static void useMasterSlaveMode()
  { ConnectionWrapper wrapper=WRAPPER.get();
    wrapper.setConnectionMode(ConnectionMode.MASTER_SLAVE);
  }
  
  static boolean usingOnlyMaster()
  {
    return WRAPPER.get().getConnectionMode() == ConnectionMode.MASTER_ONLY;
  }
  
  static boolean usingOnlyMaster(ConnectionWrapper wrapper)
  { return wrapper.getConnectionMode() == ConnectionMode.MASTER_ONLY;
  }

  /**
   * Returns the connections held by the current thread to the pools they were gained from
   * and releases the connection usage of the registered client.
   * If nothing was gained in this thread, nothing will happen.
   * This method should be put in a finally clause to make sure behaviour remains consistent
   * in case an exception occurs.
   * 
   * @throws ConnectionException
   */
  public static void free() throws ConnectionException
  {
    try
    { if(!INITIALIZED.get())
        return;
      
      ConnectionWrapper wrapper = WRAPPER.get();
      if (wrapper!=null)
      {
        WRAPPER.remove();
        boolean isBlocked=wrapper.isBlocked();
        wrapper.free();
        wrapper.returnToPools();
        
        String[] ipUsage = IP_CONN_USED.get();
      
        if (ipUsage[0] != null)
        { //clean up the connection usage instance for the ip if needed
          CONN_USAGE_MGR.remove(ipUsage[1], !isBlocked);
        }
      }
    }
    catch(Exception e)
    { throw new ConnectionException(ERROR_FREEING_UP, e);
    }
    finally
    { INITIALIZED.remove();
      IP_CONN_USED.remove();
    }
  }

  /** If you fear that your connection may have deteriorated, get a fresh one from the pool
   */
  static Connection refresh(DBPool pool) throws ConnectionException
  { ConnectionWrapper wrapper;

    wrapper = WRAPPER.get();
    wrapper.free(pool);
    return wrapper.getConnection(pool);
  }

  static void remove(DBPool pool) throws ConnectionException
  { ConnectionWrapper wrapper;

    wrapper = WRAPPER.get();
    wrapper.remove(pool);
  }

  private static class ConnInitialized extends ThreadLocal<Boolean>
  {
    protected Boolean initialValue()
    { return false;
    }
  }
  
  private final static ThreadLocal<Boolean> INITIALIZED = new ConnInitialized();
  
  private static class LocalConnectionWrapper extends ThreadLocal<ConnectionWrapper>
  {
    protected ConnectionWrapper initialValue()
    { ConnectionWrapper conn;
      
        try
        { String[] ipUsage = IP_CONN_USED.get();

          if (ipUsage[1] != null)
          { CONN_USAGE_MGR.add(ipUsage[1]);
            ipUsage[0] = "";
          }
          
          ConnectionFactory.INITIALIZED.set(true);
          conn = new ConnectionWrapper();
        }
        catch (ConnectionException ex)
        { ConnectionFactory.INITIALIZED.set(true);
          Logger.logError(ERROR + ex.getMessage());
          conn = new ConnectionWrapper(true);// if error we won't get any connection
        }
        
      return conn;
    }
  }

  private static class IPTracker extends ThreadLocal<String[]>
  {
    protected String[] initialValue()
    { return new String[2];
    }
  }

  private final static ThreadLocal<ConnectionWrapper> WRAPPER = new LocalConnectionWrapper();
  private final static ThreadLocal<String[]> IP_CONN_USED = new IPTracker();

  private static ConnectionUsageManager CONN_USAGE_MGR=null;

  private static class ConnectionUsageManager
  { private static final int MAX_CAPACITY = 100;
    private static final int MIN_CONN_PER_IP_HARD_LIMIT = 5;
    private static final int WAIT = 500; // millisecond
    private static final String CONN_REQ_DENIED = "Connection request denied. Maximum limit reached for client: ";

    private int _maxWait = 10000; // 10 seconds

    private int MAX_CONN_PER_IP = 50;

    private final LRUMap IP_CONN_USAGE = new LRUMap(MAX_CAPACITY);
    private final Locks REQUEST_LOCKS=new IpLocking();

    private static class IpLocking extends Locks<String>
    {
      protected Lock newLock(String key)
      { return new IpLock(key);
      }
    }

    private static class IpLock extends Locks.Lock<String>
    { ConnectionUsage _usage;
      public IpLock(String key)
      { super(key);
      }
    }

    private ConnectionUsage getUsage(String ip)
    { ConnectionUsage connUsage=IP_CONN_USAGE.get(ip);

      if (connUsage==null)
      { IpLock lock=null;
        
        try
        { lock=(IpLock)REQUEST_LOCKS.acquireLock(ip, WAIT);

          connUsage=new ConnectionUsage(ip);
          IP_CONN_USAGE.put(ip, connUsage);
          lock._usage=connUsage;
        }
        catch(Locks.LockReleased ex)
        { connUsage=((IpLock)ex.lockingObject())._usage;
        }
        finally
        { REQUEST_LOCKS.releaseLock(lock);
        }
      }
   
      return connUsage;
    }

    void add(String ip) throws ConnectionException
    { ConnectionUsage connUsage = getUsage(ip);
      connUsage.getAccess(_maxWait);
    }

    void remove(String ip, boolean accessGiven)
    { ConnectionUsage connUsage = null;

      connUsage = IP_CONN_USAGE.get(ip);
      if (connUsage == null)
        return;

      if (accessGiven)
      { connUsage.decrement();

        synchronized (connUsage)
        { connUsage.notify();
        }
      }
    }

    String dump()
    { return IP_CONN_USAGE.printStatus();
    }

    synchronized void close()
    { IP_CONN_USAGE.clear();
      REQUEST_LOCKS.releaseAll();
    }
  }

  private static class ConnectionUsage
  {
    private final String _ip;
    private final AtomicInteger _connectionsInUse = new AtomicInteger(0);
    private final AtomicInteger _waiting = new AtomicInteger(0);

    public ConnectionUsage(String ip)
    {
      _ip = ip;
    }

    private void getAccess(int maxWait) throws ConnectionException
    {
      if (_connectionsInUse.incrementAndGet() > CONN_USAGE_MGR.MAX_CONN_PER_IP)
      {
        _connectionsInUse.decrementAndGet();

        _waiting.incrementAndGet();
        long time = 0;

        synchronized (this)
        {
          try
          {
            time = System.currentTimeMillis();
            wait(maxWait);

          }
          catch (InterruptedException ex)
          {
            System.out.println(_ip + ": Interrupted while waiting for connection");
          }
          
        }
        _waiting.decrementAndGet();

        time = System.currentTimeMillis() - time;

        if (time >= maxWait)
          throw new ConnectionException(_ip + ": Timed out waiting for connection."+
                  ConnectionUsageManager.CONN_REQ_DENIED);

        _connectionsInUse.getAndIncrement();
      }
    }

    private void decrement()
    {
      _connectionsInUse.decrementAndGet();
    }

    public String toString()
    {
      StringBuilder str = new StringBuilder("In use: ");
      str.append(_connectionsInUse.get());
      str.append("  waiting: ");
      str.append(_waiting.get());

      return str.toString();
    }
  }

  private static class LRUMap extends LinkedHashMap<String, ConnectionUsage>
  {
    private LRUMap(int initialCapacity)
    { super(initialCapacity, .75f, true);
    }

    // An entry whose client still holds connections is kept, so its releases are still counted.
    protected boolean removeEldestEntry(Map.Entry<String, ConnectionUsage> eldest)
    { return size() > ConnectionUsageManager.MAX_CAPACITY && eldest.getValue()._connectionsInUse.get() == 0;
    }

    // Request threads share the map, and an access-ordered get changes it too.
    public synchronized ConnectionUsage get(Object ip)
    { return super.get(ip);
    }

    public synchronized ConnectionUsage put(String ip, ConnectionUsage usage)
    { return super.put(ip, usage);
    }

    public synchronized void clear()
    { super.clear();
    }

    private static final String SEP = "</value><value>";

    public synchronized String printStatus()
    { try
      { String statistics = toString();
        statistics = statistics.replaceAll(",", SEP);

        return statistics;
      }
      catch (Exception e)
      { // ignore any exception
        Logger.logWarning("Error printing factory state: " + e.getMessage());
        return "";
      }
    }
  }
}
