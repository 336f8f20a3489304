/*
 * STAND-IN, not part of the product: the Windows desktop that Selenium's Internet Explorer check
 * asks for. InternetExplorerDriver refuses to start unless Platform.getCurrent() is Windows, and
 * Selenium keeps that answer in Platform's private static field "current". This launcher sets it
 * to Platform.WINDOWS, then calls main of the program named by its first argument with the rest.
 * The IE driver file that the program names is the driver stand-in (stubs/DriverStandIn.java), so
 * its session is rendered by Chromium. stubs/run starts zoominAutomation through it.
 */
import java.lang.reflect.Field;
import java.util.Arrays;

import org.openqa.selenium.Platform;

public class WindowsDesktopStandIn
{
   public static void main( String[] args ) throws Exception
   {
      Field current = Platform.class.getDeclaredField( "current" );
      current.setAccessible( true );
      current.set( null, Platform.WINDOWS );
      Class.forName( args[0] ).getMethod( "main", String[].class )
            .invoke( null, (Object) Arrays.copyOfRange( args, 1, args.length ) );
   }
}
