/*
 * Each test writes a portal data file holding account QA_DemoGM with the product groups under
 * test, plus a second account. It passes the file's path as PORTAL_DATA and compares the changes
 * the run logs with an exact list. The file is written under target/stub-runs and named after the
 * program, so each program gets a data file of its own.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The portal programs through stubs/run, each on a portal data file of its own. */
class PortalProgramsTest
{
   /**
    * QA_Other's group has both an auto_ model and 17 in its name, so a program that acted outside
    * the selected account would log extra changes and fail the list comparison.
    */
   static StubsRun run( String program, String groups ) throws Exception
   {
      File data = new File( "target/stub-runs/" + program + "-data.json" ).getAbsoluteFile();
      data.getParentFile().mkdirs();
      Files.writeString( data.toPath(), "{ \"accounts\": [ { \"name\": \"QA_DemoGM\", \"productGroups\": [" + groups + "] },"
            + " { \"name\": \"QA_Other\", \"productGroups\": [ { \"name\": \"auto_17-09\", \"priceModels\": [\"auto_o\"], \"zones\": [\"O1\"] } ] } ] }" );
      return StubsRun.run( program, Map.of( "PORTAL_DATA", data.getPath() ) );
   }

   /**
    * Builds one product group's JSON; models and zones are comma-separated lists of already quoted
    * names, or empty for none.
    */
   static String group( String name, String models, String zones )
   {
      return "{ \"name\": \"" + name + "\", \"priceModels\": [" + models + "], \"zones\": [" + zones + "] }";
   }

   /**
    * Collects, in log order, each deleted price model and each removed zone, without the "portal:
    * " prefix; other log lines are skipped.
    */
   static List<String> changes( StubsRun run )
   {
      Matcher m = Pattern.compile( "portal: (price model .* deleted|zone .* removed from .*)" ).matcher( run.log() );
      return m.results().map( r -> r.group( 1 ) ).collect( Collectors.toList() );
   }

   @Test
   void revionicsPicksUnitImpactInTheFilterFrame() throws Exception
   {
      StubsRun run = run( "Revionics", group( "Dairy", "", "\"East\"" ) );
      assertEquals( 0, run.status, run.output );
      assertTrue( run.log().contains( "portal: superadmin signed in" ) );
      assertTrue( run.log().contains( "portal: account QA_DemoGM selected" ) );
      assertTrue( run.log().contains( "portal: filter field 'Unit Impact' picked" ), run.output );
   }

   @Test
   void deletePriceModelDeletesTheLeadingAutoModelsOfAutoGroups() throws Exception
   {
      // Per the expected list, only groups named auto_ lose models, and in auto_A only auto_1 and
      // auto_2 go because Keep ends the leading run, so auto_3 stays. Plain keeps auto_x, and
      // auto_Empty logs nothing.
      StubsRun run = run( "Rev_DeletePriceModel", String.join( ",",
            group( "auto_A", "\"auto_1\", \"auto_2\", \"Keep\", \"auto_3\"", "\"Z\"" ),
            group( "Plain", "\"auto_x\"", "" ),
            group( "auto_Empty", "", "" ),
            group( "auto_B", "\"auto_9\"", "" ) ) );
      assertEquals( 0, run.status, run.output );
      assertEquals( List.of( "price model 'auto_1' of product group 'auto_A' deleted",
            "price model 'auto_2' of product group 'auto_A' deleted",
            "price model 'auto_9' of product group 'auto_B' deleted" ), changes( run ) );
   }

   @Test
   void deleteProductGroupsRemovesEveryZoneOf17Groups() throws Exception
   {
      // Only groups with 17 in the name lose zones: G_17-01 loses Z1 and Z2 and H_17-02 loses Z3,
      // while G_18-01 keeps Y1 and None_17-05 has no zone to remove.
      StubsRun run = run( "Rev_DeleteProductGroups", String.join( ",",
            group( "G_17-01", "\"auto_m\"", "\"Z1\", \"Z2\"" ),
            group( "G_18-01", "", "\"Y1\"" ),
            group( "None_17-05", "", "" ),
            group( "H_17-02", "", "\"Z3\"" ) ) );
      assertEquals( 0, run.status, run.output );
      assertEquals( List.of( "zone 'Z1' removed from product group 'G_17-01'",
            "zone 'Z2' removed from product group 'G_17-01'",
            "zone 'Z3' removed from product group 'H_17-02'" ), changes( run ) );
   }
}
