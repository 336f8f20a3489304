import java.io.File;

public class PortalStandIn
{
   PortalStandIn( File data ) {}

   StandInServer.Response handle( StandInServer.Request request ) throws Exception
   {
      return StandInServer.site( request );
   }
}
