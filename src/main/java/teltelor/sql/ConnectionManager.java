package teltelor.sql;

import teltelor.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool-backed manager configured from a classpath properties file or a Properties object. It holds
 * at most one pool per DBPool constant, keyed by that enum.
 */
class ConnectionManager extends DBConnectionManager 
{
	/**
	 * Query used to ping connection
	 */
	private static final String SQL = "/* ping */SELECT 1 FROM DUAL"; 

	/**
	 * Log and error messages
	 */
	private static final String INVALID_POOL = "No Connection Pool registered with name: ";
	private static final String NULL_CONN = "Connection couldn't be created for URL: ";
	private static final String CONN_CREATED = "A New Connection created in pool: ";
	
	/**
	 * Only the drivers this manager registered itself are kept, so shutdown deregisters exactly
	 * those and no others.
	 */
	private final List<Driver> drivers = new ArrayList<Driver>(1);
	
	/**
	 * Set to null by shutdown, after which this manager cannot serve or accept connections.
	 */
	private Map<DBPool, DBConnectionPool> pools = new EnumMap<DBPool, DBConnectionPool>(DBPool.class);
  private final String propFile;	
  private final String _logFile;	
    
  ConnectionManager( String file ) 
  throws ConnectionManagerInitException
	{
    propFile = file;
    // propFile must be assigned before init() runs, because init() reads it to locate the
    // resource.
    _logFile = init();
  }
  
  ConnectionManager( Properties props ) 
  throws ConnectionManagerInitException
	{
    // There is no file here, and init(Properties) never reads propFile.
    propFile = null;
    _logFile = init( props );
  }
  
	@Override
	protected void free( DBPool name, Connection con )
	{
		DBConnectionPool pool = pools.get( name );
	    if ( pool != null ) 
	    { pool.freeConnection( con ); } // END IF....
	}
	
	@Override
	protected void remove( DBPool name, Connection con )
	{
		DBConnectionPool pool = pools.get( name );
	    if ( pool != null ) 
	    { pool.removeConnection( con ); } // END IF....
	}
  
	@Override
	protected Connection getConn( DBPool name )
	throws ConnectionException
	{
		String METHOD_NAME = "ConnectionManager:getConnection( pool ): ";
		DBConnectionPool pool = pools.get( name );
		// An unknown pool throws rather than returning null, so a pool missing from the
		// configuration surfaces at the caller.
		if ( pool == null ) 
		{
			String ERROR = METHOD_NAME + INVALID_POOL + name;
			log ( ERROR );
			throw new ConnectionException( ERROR );
		} // END IF....
		return pool.getConnection();
	}

	/**
	 * Counts idle connections waiting in the pool, not checked-out ones. Returns 0 for a pool that
	 * was never configured.
	 */
	int getPoolSize( DBPool pool )
	{
		DBConnectionPool dbPool = pools.get( pool );
		if ( dbPool != null )
		{ return dbPool.getPoolSize(); } // END IF...
		return 0;
	}


	/**
	 * Reports the pool's checkedOut counter, or 0 for a pool that was never configured.
	 */
	int getMaxConnectionCreated( DBPool pool )
	{
		DBConnectionPool dbPool = pools.get( pool );
		if ( dbPool != null )
		{ return dbPool.getMaxConnectionCreated(); } // END IF...
		return 0;
	}
	
  /**
   * Unlike getConn(name), an unknown pool yields null here instead of a ConnectionException.
   */
  @Override
  protected Connection getConn( DBPool name, long time )
  throws ConnectionException
  {
    DBConnectionPool pool = pools.get( name );
    
    if ( pool != null ) 
    { return pool.getConnection(); } // END IF....

    return null;
  }
  
	/**
	 * Shuts down the connection manager.
	 */
	public synchronized void release() 
	{ close(); }
	
  @Override
  protected void shutdown( ) 
  {
  	// Pools are released before drivers are deregistered, so idle connections are closed first.
  	// The finally block nulls pools even if a release throws.
  	try
  	{
  		// disable the use of access of connection pool.
  		Collection<DBConnectionPool> allPools = pools.values();
  		for ( DBConnectionPool pool : allPools )
  		{ pool.release(); } // END FOR...

  		pools.clear();

  		for( Driver driver: drivers )
  		{
  			try 
  			{
  				DriverManager.deregisterDriver( driver );
  				log( "Deregistered JDBC driver " + driver.getClass().getName() );
  			} 
  			catch ( SQLException e ) 
  			{ log( e, "Can't deregister JDBC driver: " + driver.getClass().getName() ); }
  		}

  		drivers.clear();	
  	} 
  	finally
  	{ pools = null; }
  }
  
  /**
   * Create the pools mentioned in the properties file.
   * @param props
   */
  private void createPools( Properties props ) 
  {
	  // Only keys ending in ".url" define a pool, and the prefix must equal a DBPool constant
	  // name. For example, "travel.url" creates pool travel, with "travel.user", "travel.password"
	  // and "travel.maxconn" read alongside.
	  Enumeration propNames = props.propertyNames();
	  while ( propNames.hasMoreElements() ) 
	  {
	        String name = (String) propNames.nextElement();
	        if ( name.endsWith( ".url" ) ) 
	        {
	            // The prefix is cut at the last dot, so "a.b.url" gives "a.b", which fails valueOf
	            // and is skipped with a warning.
	            String poolName = name.substring( 0, name.lastIndexOf( "." ) );
	            
	            DBPool dbPool = null;
	            try
	            { dbPool = DBPool.valueOf( poolName ); }
	            catch ( IllegalArgumentException e )
	            { Logger.logWarning( "No pool with name: " + poolName ); continue; }
	            
	            String url = props.getProperty( poolName + ".url" );
	            if ( url == null ) 
	            { log( "No URL specified for " + poolName ); continue; } // END IF....
	            String user = props.getProperty( poolName + ".user" );
	            String password = props.getProperty( poolName + ".password" );
	            // A missing or non-integer maxconn becomes 0, which getConnection treats as no
	            // limit.
	            String maxconn = props.getProperty( poolName + ".maxconn", "0" );
	            int max;
	            try 
	            { max = Integer.valueOf( maxconn ).intValue(); }
	            catch ( NumberFormatException e ) 
	            { 
	            	log( "Invalid maxconn value " + maxconn + " for " + poolName );
	            	max = 0; 
	            } // END TRY-CATCH.

            	DBConnectionPool pool = new DBConnectionPool( poolName, url, user, password, max );
            	pools.put( dbPool, pool );
            	log( "Initialized pool " + poolName );
	        } // END IF....
	  } // END WHILE....
  }

  /**
   * Read the property file corresponding to this connection pool
   * parse the drivers list and then populate connection pool details
   * from the property file.
   */
  private String init() 
  throws ConnectionManagerInitException
  {
	  Properties dbProps = new Properties();
	  try 
	  {
		  // Resolved through the class loader, so propFile is a classpath resource name, not a
		  // filesystem path.
		  InputStream is = getClass().getClassLoader().getResourceAsStream( this.propFile );
		  if ( is == null )
		  { throw new ConnectionManagerInitException( "Can not locate " + propFile ); }
		  dbProps.load( is );
		  try 
		  {
			  is.close();
			  is = null;
		  } 
		  catch ( IOException ex ) 
		  { is = null; } // END TRY-CATCH....
	  } 
	  catch ( Exception e ) 
	  {
		  // Every failure, including the missing-resource case thrown just above, is rewrapped
		  // with the classpath hint.
		  throw new ConnectionManagerInitException( "Can't read the properties file. Make sure " + this.propFile + " is in the CLASSPATH" + e.getMessage(), e );
	  } // END TRY-CATCH....

	  return init( dbProps );
  }

  private String init( Properties dbProps )
  throws ConnectionManagerInitException
  {
	  // Drivers are registered before pools are built. Pools open no connections here; they
	  // connect lazily on first getConnection.
	  loadDrivers( dbProps );
	  try 
	  { createPools( dbProps ); } 
	  catch ( Exception e )
	  { throw new ConnectionManagerInitException( "Couldn't create pools", e ); } // END TRY-CATCH....

	  // Finding no usable pool is an init failure, which makes getInstance fall back to
	  // TomcatConnectionManager.
	  if ( pools.isEmpty() ) 
	  { throw new ConnectionManagerInitException( "No Database pool registered. Make sure to specify the pools in the right format in db properties file" ); } // END IF....

	  // Falls back to this file name when no "logfile" property is given.
	  return dbProps.getProperty( "logfile", "DBConnectionManager.log" );
  }

  @Override
  protected String getLogFile()
  { return _logFile; } 
  
  private void loadDrivers( Properties props ) 
  {
	  String driverClasses = props.getProperty( "drivers" );
	  if ( driverClasses == null )
	  { return; } // END IF...
	  // Driver class names are separated by whitespace, e.g. "a.Driver b.Driver".
	  StringTokenizer st = new StringTokenizer( driverClasses );
	  while ( st.hasMoreElements() ) 
	  {
		  String driverClassName = st.nextToken().trim();
		  try 
		  {
			  // A driver that fails to load or register is logged and skipped, and the remaining
			  // ones still register.
			  Driver driver = (Driver) Class.forName( driverClassName ).newInstance();
			  DriverManager.registerDriver( driver );
			  drivers.add( driver );
			  log( "Registered JDBC driver " + driverClassName );
		  } 
		  catch ( Exception e ) 
		  { log( "Can't register JDBC driver: " + driverClassName + ", Exception: " + e ); } // END TRY-CATCH...
	  } // END WHILE...
  }

  /**
   * Idle connections for one DBPool. Connections are created on demand, capped by maxConn unless
   * maxConn is 0.
   */
  static class DBConnectionPool 
  {
    /**
     * Incremented when a connection is created and decremented only when tryClose closes one.
     * Returning a connection to the idle queue leaves it unchanged.
     */
    private int checkedOut;
    private final Queue<Connection> freeConnections = new ConcurrentLinkedQueue<Connection>();
    private final int maxConn;
    private final String name;
    private final String password;
    private final String URL;
    private final String user;
  
    public DBConnectionPool( String name, String URL, String user, String password, int maxConn ) 
    {
        this.name = name;
        this.URL = URL;
        this.user = user;
        this.password = password;
        this.maxConn = maxConn;
    }

    /**
     * Returns an unused connection to the pool. If it can't be
     * added to the pool, it will be closed.
     * @param con Connection
     */
    public void freeConnection( Connection con ) 
    {
		if ( con == null )
		{ return; } // END IF....

	  	boolean added = freeConnections.offer( con );
        if ( !added )
	  	{ 
	  		log( "Connection couldn't be added to pool, so removing it" );
	  		tryClose( con ); 
	  	} // END IF....
    }

    /**
     * Closes the connection so that it is not returned to the pool.
     * 
     * @param con
     */
    public void removeConnection( Connection con )
    {
    	if ( con == null )
    	{ return; } // END IF....
    	
		// Closing frees a slot under maxConn, because tryClose decrements checkedOut.
		tryClose( con );
		log( "Removed a connetion from pool: " + name );
    }
    
    public int getPoolSize()
    { return freeConnections.size(); }
    
    public int getMaxConnectionCreated( )
    { return checkedOut; }
    
    /**
     * Tries to close the connection.
     * @param con
     */
    private synchronized void tryClose( Connection con )
    {
    	if ( con == null )
    	{ return; } // END IF...
    	
    	try 
    	{ 
    		con.close();
    		debug( "Closed connection for pool " + name );
    		
    		checkedOut--;  	    	
        } 
    	catch ( SQLException e ) 
    	{ 
    		debug( e, "Couldn't close the connection for pool " + name ); 
        } 
   	 	finally
   	 	{ 
   	 		try
		   	{ con.close(); }
		   	catch ( SQLException e )
		   	{ }
	   	   finally
	   	   { con = null; }
   	 	} // END TRY-CATCH.    	
    }

    /**
     * Get a connection from the pool.
     * @return
     */
    public synchronized Connection getConnection() 
    throws ConnectionException
    {
        // Idle connections are reused first. A closed or failing one is closed and the method
        // recurses after the try, draining stale entries one by one until it gets a live or
        // newly created connection.
        Connection con = freeConnections.poll();
        if ( con != null ) 
        { 
        	try 
        	{
        		if ( !con.isClosed() )
        		{ return con; } // END IF.
        		
        		// Closed connection in pool so remove 
				log( "Removing a closed connection from: " + name );
				tryClose( con );
        	} 
        	catch ( SQLException e )
        	{ 
        		// Bad connection in pool so remove
        		log( e, "Removing and closing bad connection from " + name );
        		tryClose( con );
        	} // END TRY-CATCH.
        	con = getConnection();
        	
          	// Any new connection was already counted inside the recursive call, so this branch
          	// does not increment checkedOut.
          	return con;
        } // END IF....
        
        // maxConn 0 means unlimited. With no idle connection and the cap reached, null is returned
        // without waiting; e.g. maxConn 5, checkedOut 5, empty queue gives null.
        if ( maxConn == 0 || checkedOut < maxConn ) 
        { con = newConnection(); } // END IF....
        if ( con != null ) 
        { checkedOut++; } // END IF....
        		
        return con;
    }

    /**
     * Closes all available connections.
     */
    public synchronized void release() 
    {
    	try 
    	{
    		// Only idle connections are closed. Checked-out ones stay open, and checkedOut is not
    		// changed.
    		for ( Connection con : freeConnections )
    		{    		
	    		try 
	    		{
	    			
	            	con.close();
	            	log( "Closed connection for pool " + name );
	    		} 
	    		catch ( SQLException e ) 
	    		{ log( e, "Can't close connection for pool " + name ); } // END TRY-CATCH...
    		} // END FOR....
    	} 
    	finally
    	{ freeConnections.clear(); }
    }

    /**
     * Creates instances of connection.
	 * Reports failure to the manager.
     * @return
     */
    private Connection newConnection( ) 
    throws ConnectionException
    {
    	Connection con = null;
    	try 
    	{          	        	
      		// Without a user, any credentials must be carried in the URL itself.
      		if ( user == null ) 
      		{ con = DriverManager.getConnection( URL ); } // END IF...
    		else 
    		{ con = DriverManager.getConnection( URL, user, password ); } // END IF....

			log( CONN_CREATED + name );
    	} 
    	catch ( SQLException e ) 
    	{   		
			String ERROR = NULL_CONN + URL;
			log( e, ERROR );
			// A failed connect throws; this method never returns null.
			throw new ConnectionException( ERROR, e );    		    		
    	} // END TRY-CATCH.
      
        return con;
    }
  }

}
