package teltelor.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 *
 *  Class to deal with acquiring locks for resources.
 *  Useful only in the context where attempting simotaneous processing 
 *  of resources is wasteful.
 *   
 */
public class Locks<K> {
	
	private static final long DEFAULT_MAX_WAIT = 2000;
	
	/**
	 *  
	 *  The lock for a resource with key of specified type K.
	 *   
	 */
	public static class Lock<E> {
		
		private final E _key;
		
		protected Lock(E key) {
			_key = key;
		}
		
		public E getKey() {
			return _key;
		}
	}
	
	private final ConcurrentHashMap<K, Lock<K>> _lockedKeys = new ConcurrentHashMap<K, Lock<K>>();
	
	/**
	 *  Acquire a lock for this key with a 2 second wait time.
	 *  If the resource is already locked, this method will wait for 2 seconds.
	 */
	public final Lock<K> acquireLock(K key) throws LockReleased {
		return acquireLock(key, DEFAULT_MAX_WAIT);
	}
	
	/**
	 *  Acquire a lock for this key with the specified wait time.
	 *  If the resource is already locked, this method will wait for the specified time.
	 */
	public final Lock<K> acquireLock(K key, long maxWait) throws LockReleased {
		// Returns a lock only when no lock for the key is held. Otherwise it waits up to maxWait
		// ms and then always throws LockReleased, even if woken by a release, so callers must call
		// again.
		Lock<K> lock = newLock(key);
		Lock<K> lck = _lockedKeys.putIfAbsent(key, lock);
		if(lck == null) {
			return lock;
		}
		synchronized (lck) {
			try {
				lck.wait(maxWait);
			} catch (InterruptedException ie) {
				// the caller can still see that it was interrupted
				Thread.currentThread().interrupt();
			}
		}
		throw LockReleased.onLock(lck);
	}
	
	/**
	 *  Releases a previously acquired lock.
	 */
	public final void releaseLock(Lock<K> lock) {
		if(lock == null) {return;}
		// Waiters are woken before removal; remove(key, lock) drops the entry only while it still
		// maps to this exact lock.
		synchronized (lock) {
			lock.notifyAll();
		}
		_lockedKeys.remove(lock._key, lock);
	}
	
	public final synchronized void releaseAll() {
		_lockedKeys.clear();
	}
	
	protected Lock<K> newLock(K key) {
		return new Lock<K>(key);
	}
	
	public static class LockReleased 
		extends InterruptedException implements Cloneable {
		
		public Lock lockingObject() {
			return _lock;
		}
		
		private static LockReleased __released = new LockReleased();
		private Lock _lock;
		
		
		/**
		 * Clones a prototype so each throw reuses the fixed stack trace set in the constructor.
		 */
		private static LockReleased onLock(Lock lock) {
			LockReleased ret = (LockReleased)__released.clone();
			ret._lock = lock;
			return ret;
		}
		
		/**
		 * A fixed one-element trace pointing at acquireLock; the real trace is never filled in.
		 */
		private LockReleased() {
			StackTraceElement ele = new StackTraceElement
				(this.getClass().getCanonicalName(), "acquireLock", "Locks.java", 82);
			StackTraceElement [] trace = {ele};
			setStackTrace(trace);
		}
		
		protected Object clone() {
			try {
				return super.clone();
			} catch(CloneNotSupportedException ex) {
				return null;
			}
		}
	}
}
