/*
 * Checks Locks. A held key makes a timed acquire of the same key wait its full limit and then
 * throw LockReleased carrying the holder, while other keys are granted at once. Releasing the lock
 * frees the key, and releaseAll on one Locks instance leaves another instance working on its own.
 */
package teltelor.cache;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** One holder per key, waiting up to a limit. */
class LocksTest
{
   @Test
   void oneHolderPerKey() throws Exception
   {
      Locks<String> locks = new Locks<>();
      Locks.Lock<String> held = locks.acquireLock( "a" );
      assertNotNull( locks.acquireLock( "b", 10 ), "other keys do not block" );

      long start = System.currentTimeMillis();
      Locks.LockReleased e = assertThrows( Locks.LockReleased.class, () -> locks.acquireLock( "a", 200 ) );
      // The refusal comes only after the whole 200 ms limit has passed.
      assertTrue( System.currentTimeMillis() - start >= 200 );
      assertSame( held, e.lockingObject() );

      locks.releaseLock( held );
      assertEquals( "a", locks.acquireLock( "a", 10 ).getKey() );
   }

   @Test
   void releaseAllLeavesOtherLocksWorking() throws Exception
   {
      Locks<String> first = new Locks<>();
      first.acquireLock( "k" );
      first.releaseAll();
      // After releaseAll the key can be taken again at once.
      assertNotNull( assertDoesNotThrow( () -> first.acquireLock( "k", 10 ) ) );

      Locks<String> other = new Locks<>();
      Locks.Lock<String> held = assertDoesNotThrow( () -> other.acquireLock( "k" ) );
      // The same thread asking again is refused too, so a held lock is not re-entrant.
      Locks.LockReleased e = assertThrows( Locks.LockReleased.class, () -> other.acquireLock( "k", 10 ) );
      assertSame( held, e.lockingObject() );
   }
}
