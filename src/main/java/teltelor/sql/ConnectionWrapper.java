package teltelor.sql;

import teltelor.logging.Logger;

import java.sql.Connection;

/**
 * Provides pool based connections to the thread, holding at most
 * one connection per {@link DBPool}.
 */
public class ConnectionWrapper 
{
	private static final String CONN_REQ_DENIED = "Connection request denied.";
	
	/**
	 * Slots are indexed by enum ordinal, so the array needs one entry per DBPool constant.
	 */
	private static final int POOL_SIZE = DBPool.values().length;
		  
	
	private static DBConnectionManager __mgr;
	
	/**
	 * Default connection mode
	 */
	private static ConnectionFactory.ConnectionMode __defaultMode = ConnectionFactory.ConnectionMode.MASTER_ONLY;
	
	/**
	 * Set the connection manager for this wrapper.
	 * @param mgr
	 */
	static void setManager( DBConnectionManager mgr )
	{ __mgr = mgr; }
	
	/**
	 * Sets the default connection mode for all connections. 
	 * This setting applies to all connection wrapper. The
	 * default is {@link ConnectionFactory.ConnectionMode#MASTER_ONLY}.
	 * @param connectionMode
	 */
	static void setDefaultConnectionMode( ConnectionFactory.ConnectionMode connectionMode )
	{ __defaultMode = connectionMode; }
	
	static ConnectionFactory.ConnectionMode getDefaultConnectionMode()
	{ return __defaultMode; }
		
	
	static int getPeakUsage()
	{ return __mgr.peakUsage(); }
	
	static int getOpenConnections()
	{ return __mgr.openConnections(); }
	
	/**
	 * Closes the pool manager.
	 *
	 */
	static void close()
	{
		try
		{ if ( __mgr != null ) { __mgr.close(); } } // END IF...
		finally
		{ __mgr = null; }
		
		__defaultMode = null;
	}
	
	/**
	 * Holds at most one connection per pool for this wrapper until it is freed or removed.
	 */
	private Connection[] _conns = new Connection[POOL_SIZE];
	
	private boolean _blockConnection;
	
	private ConnectionFactory.ConnectionMode _connectionMode = __defaultMode;

	private DBPool _pool;
	
	/**
	 * The manager must be set through setManager before wrappers can be built.
	 */
	ConnectionWrapper()
	throws ConnectionException
	{ if ( __mgr == null ) { throw new ConnectionException( "Connection Manager is null." ); } }
	
	/**
	 * The argument is not read. Every wrapper built here is blocked and refuses getConnection.
	 */
	ConnectionWrapper( boolean block )
	{ _blockConnection = true; }
	
	Connection getConnection( DBPool pool )
	throws ConnectionException
	{
		if ( _blockConnection )
		{ throw new ConnectionException( CONN_REQ_DENIED ); }
		
		// A pool set through setDBPool overrides the requested one, so every call shares that
		// pool's slot.
		if ( _pool != null )
		{ pool = _pool; }
		
		int ordinal = pool.ordinal();
		Connection conn = _conns[ ordinal ];		
		// Repeated calls return the cached connection, so the manager counts it in use only once.
		if ( conn == null )
		{			
			conn = __mgr.getConnection( pool );
			_conns[ ordinal ] = conn;
		} // END IF...
		
		return conn;
	}
	
	/**
	 * Return the connection held for the pool to its pool
	 * @param pool
	 */
	void free( DBPool pool )
	{
		if ( _pool != null )
		{ pool = _pool; }
		
		if ( pool == null )
		{ return; } // END IF
		
		int ordinal = pool.ordinal();
		
		// ensure the connection is free'd up so that it doesn't get 
		// double freeing it up.
		try
		{	
			// After close the manager is null. The finally block still clears the slot, so a later
			// free is a no-op.
			if ( __mgr == null )
			{
				Logger.logDebug( "Wrapper already closed" );
				return;
			} // END IF
			
			Connection conn = _conns[ ordinal ];
			if ( conn == null )
			{ return; } // END IF...
		
			__mgr.freeConnection( pool, conn );
			if ( Logger.getDebug() )
			{ Logger.logDebug( "Freed up: " + conn ); }
		} // END TRY...		
		finally
		{ _conns[ ordinal ] = null; }		
	}
	
	public int getPoolSize( DBPool pool )
	{
		int poolSize = 0;
		
		// Statistics come only from ConnectionManager; any other manager reports 0.
		if ( __mgr instanceof ConnectionManager )
		{
			poolSize = ( ( ConnectionManager ) __mgr ).getPoolSize( pool );
		} // END IF.
		
		return poolSize;
	}
	
	public int getMaxConnectionCreated( DBPool pool )
	{
		int maxConn = 0;
		
		if ( __mgr instanceof ConnectionManager )
		{
			maxConn = ( ( ConnectionManager ) __mgr ).getMaxConnectionCreated( pool );
		} // END IF...
		
		return maxConn;
	}
	
	/**
	 * Free up the resources held by this wrapper
	 * allowing it to be reused again
	 */
	void free()
	{
		// Clears routing settings only. Held connections are returned by returnToPools, not here.
		_pool = null; 
		_connectionMode = null;
	}
	
	void returnToPools()
	{
		for ( DBPool dBPool : DBPool.values() )
		{ free( dBPool ); } // END FOR...
	}
	
	/**
	 * Removes the connection held for the pool so that it
	 * is closed instead of being returned to the pool.
	 * 
	 * @param pool
	 */
	void remove( DBPool pool )
	{
		// Unlike free(pool), a closed wrapper returns early here and leaves the slot as is.
		if ( _pool != null )
		{ pool = _pool; }
		
		if ( __mgr == null )
		{
			Logger.logDebug( "Wrapper already closed" );
			return;
		} // END IF

		if ( pool == null )
		{ return; } // END IF
		
		int ordinal = pool.ordinal();

		try
		{
			Connection conn = _conns[ ordinal ];
			if ( conn == null ) { return; } // END IF...
	
			__mgr.removeConnection( pool, conn );
			if ( Logger.getDebug() )
			{ Logger.logDebug( "Removed: " + conn ); }
		} // END TRY...		
		finally
		{ _conns[ ordinal ] = null; }		
	}
	
	/**
	 * Sets the connection mode.
	 * @param connectionMode
	 */
	void setConnectionMode( ConnectionFactory.ConnectionMode connectionMode )
	{ _connectionMode = connectionMode; }

	ConnectionFactory.ConnectionMode getConnectionMode()
	{ return _connectionMode; }
	
	void setDBPool( DBPool pool )
	{ _pool = pool; }
	
	void reset()
	{ _connectionMode = __defaultMode; _pool = null; }
	
	boolean isBlocked()
	{ return _blockConnection; }	
		
}
