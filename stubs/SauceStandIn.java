import java.io.File;

public class SauceStandIn
{
   SauceStandIn( File storage ) {}

   StandInServer.Response handle( StandInServer.Request request ) throws Exception
   {
      return StandInServer.site( request );
   }
}
