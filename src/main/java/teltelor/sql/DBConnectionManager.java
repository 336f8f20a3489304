package teltelor.sql;

import teltelor.logging.Logger;
import teltelor.util.StringHelper;

import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton. Subclasses provide pooling, while this class tracks connections in use
 * and their peak.
 */
public abstract class DBConnectionManager 
{
	protected static final String DB_FILE = "db.properties";
	
	private static DBConnectionManager __instance; // The single instance
	
	private final AtomicInteger _connsInUse = new AtomicInteger();
	private final AtomicInteger _maxConnectionInUse = new AtomicInteger();
	
	private static PrintWriter __logWriter;

	private static boolean __isConsole;
	
	private static final String MSG_CONNEXN_MGR_INITIALIZED = "Connection Manager initialized successfully"; 
	private static final String MSG_CONNEXN_MGR_INIT_FAILURE = "Connection Manager initialization failed. DB property file: "; 
	private static final String MSG_LOGFILE_INIT_FAILURE = "Failed to use the log file, switching to console. Log file: ";
    
	static synchronized DBConnectionManager getInstance() 
	{ return getInstance( DB_FILE ); }
	
	/**
	 * The first successful call wins. Later calls return the same instance whatever file name they
	 * pass, until close() clears it.
	 */
	static synchronized DBConnectionManager getInstance( String propertyFileName ) 
	{
		if ( __instance != null )
		{ return __instance; } // END IF...
		
        // Logging goes to the console until the manager exists, so init failures are printed to
        // standard output.
        setLogger( System.out );
        __isConsole = true;
        
        DBConnectionManager connMgr = null;        
        try
        { connMgr = new ConnectionManager( propertyFileName ); }
        catch ( ConnectionManagerInitException cmiE )
        {
            log( MSG_CONNEXN_MGR_INIT_FAILURE + propertyFileName + " " + cmiE.getMessage() );   
            // Any init failure falls back to TomcatConnectionManager, so this method does not
            // throw for a bad property file.
            connMgr = new TomcatConnectionManager();
        } // END TRY-CATCH...
        __instance = connMgr;
		
        String logFile = __instance.getLogFile();		
		// An empty log file name keeps console logging. A file that cannot be opened is logged,
		// and console logging stays in place.
		if ( !StringHelper.isEmpty( logFile ) )
		{ setLogger( logFile ); } // END IF...		
		log( MSG_CONNEXN_MGR_INITIALIZED );
				
		return __instance;
	}	
	
    protected static void setLogger( String logFile )
    {
        try
        { setLogger( new FileWriter( logFile, true ) ); }
        catch ( Exception gE )
        { 
        	StringBuilder msg = new StringBuilder();
        	msg.append( MSG_LOGFILE_INIT_FAILURE );
        	msg.append( logFile ); msg.append( "" );
        	msg.append( gE.getMessage() );
        	log( msg.toString() ); 
        } // END TRY-CATCH...
    }
    
    /**
	 * Closes all the connections, and removes all the references.
	 *
	 */
	synchronized void close()
	{
		// shutdown runs while the log writer is still open, so its messages are written. The
		// finally block clears the instance even if shutdown throws, letting the next getInstance
		// build a new one.
		try
		{
			shutdown();
	        // A console writer is left open, since closing it would close System.out.
	        if ( !__isConsole )
	        { __logWriter.close(); } // END IF...    
	        
			// Resets current usage but keeps the recorded peak.
			_connsInUse.set( 0 );
		}
		finally
		{ __instance = null; } // END TRY-CATCH...		
	}
	
	/**
	 * Retrieves the connection made for the given pool
	 * @param name
	 * @return
	 */
	final Connection getConnection( DBPool name )
	throws ConnectionException
	{		
		// Usage is counted only after getConn returns a connection, so a thrown exception or the
		// null of a pool at its cap leaves the count unchanged.
		Connection connexn = getConn( name );
		if ( connexn != null )
		{ incrementConnectionUsage(); }
		return connexn;
	}
	
	/**
	 * Retrieves the connection made for the given pool
	 * @param name
	 * @param timeOut
	 * @return
	 */
	final Connection getConnection( DBPool name, long timeOut )
	throws ConnectionException
	{
		Connection connexn = getConn( name, timeOut );
		if ( connexn != null )
		{ incrementConnectionUsage(); }
		return connexn;
	}
	
	/**
	 * Return the conn to its pool
	 * @param name
	 * @param connexn
	 */
	final void freeConnection( DBPool name, Connection connexn )
	{
		free( name, connexn );
		// Decrements even when free ignores the connection, e.g. for an unconfigured pool.
		decrementConnectionUsage();
	}
	
	/**
	 * Discards the connection from the pool so that it
	 * cannot be reused.
	 * @param name
	 * @param connexn
	 */
	final void removeConnection( DBPool name, Connection connexn )
	{
		remove( name, connexn );
		decrementConnectionUsage();
	}
	
	/**
	 * Returns the number of connections currently in use.
	 * @return
	 */
	int openConnections()
	{ return _connsInUse.get(); }
	
	/**
	 * Returns the maximum concurrent usage
	 * @return
	 */
	int peakUsage()
	{ return _maxConnectionInUse.get(); }
	
	private void incrementConnectionUsage()
	{
		// The peak becomes the larger of itself and the current count, whatever other threads do
		// in between. For example, current 4 and max 3 sets 4.
		int current = _connsInUse.incrementAndGet();
		_maxConnectionInUse.accumulateAndGet( current, Math::max );
	}
	
	private void decrementConnectionUsage()
	{ _connsInUse.decrementAndGet(); }
	
	private static void setLogger( PrintStream logger ) 
	{ 
		if ( logger != null )
		{
			// Only System.out and System.err count as console; any other stream is closed by
			// close().
			__isConsole = logger == System.out || logger == System.err;
			__logWriter = new PrintWriter( logger, true );
		} // END IF...
	}
    
	private static void setLogger( FileWriter logger )
	{
		if ( logger != null )
		{
			__isConsole = false;
			__logWriter = new PrintWriter( logger, true );
		} // END IF...
	}
	
	/**
	 * Requires setLogger to have run first, which getInstance does before anything else.
	 */
	protected static void log( String msg )
	{ __logWriter.println( new Date() + ": " + msg ); }
  
	protected static void log( Throwable exception, String msg )
	{
		StringBuilder msgBuffer = new StringBuilder();
		msgBuffer.append( msg );
		msgBuffer.append( "Exception: " );
		msgBuffer.append( exception.getMessage() );
 	
		log( msgBuffer.toString() );

		exception.printStackTrace( __logWriter );		
	}
	
	protected static void debug( String msg )
	{
		if ( Logger.getDebug() )
		{ log( msg ); }
	}

	protected static void debug( Throwable exception, String msg )
	{
		if ( Logger.getDebug() )
		{ log( exception, msg ); }
	}
	
	protected static void debug( Throwable exception )
	{
		if ( Logger.getDebug() )
		{ exception.printStackTrace( __logWriter ); }
	}
	
	protected abstract String getLogFile();
	
	protected abstract Connection getConn( DBPool name )
	throws ConnectionException;
	
	protected abstract Connection getConn( DBPool name, long timeOut )
	throws ConnectionException;
		
	protected abstract void free( DBPool name, Connection connexn );
	protected abstract void remove( DBPool name, Connection connexn );
	
	protected abstract void shutdown();
	
	static class ConnectionManagerInitException
	extends Exception
	{
		public ConnectionManagerInitException( String message, Throwable cause ) 
	    { super( message, cause ); }
		
		public ConnectionManagerInitException( String message ) 
		{ super( message ); }
		
	}

	
}
