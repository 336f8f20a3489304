/*
 * STAND-IN, not part of the product: the pricing portal (portal.pricing.example) that Revionics,
 * Rev_DeletePriceModel and Rev_DeleteProductGroups work on. Its pages are in
 * stubs/sites/portal.pricing.example/; this class keeps a small in-memory store, loaded at start
 * from a data file (stubs/portal-data.json by default): accounts, their product groups, and the
 * price models and zones of each group. The pages read and change it through the JSON endpoints
 * below. Sign-in is a plain stand-in: any non-empty user name and password opens a session
 * (cookie "session"); every other page and endpoint needs it.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle: a POST to /login and the pages /, /portal.js and /portal.css
 * need no session; any other path needs a known session cookie, or it gets a 401 JSON answer under
 * /api/ or a redirect to /. The account picked at /accounts/select is kept in the session and read
 * by api, which runs under the lock on store so changes happen one at a time.
 */
public class PortalStandIn
{
   final JSONObject store;
   final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

   PortalStandIn( File data ) throws Exception
   {
      store = new JSONObject( Files.readString( data.toPath() ) );
   }

   StandInServer.Response handle( StandInServer.Request request ) throws Exception
   {
      String path = request.path();
      if ( path.equals( "/login" ) && request.method.equals( "POST" ) )
      {
         return login( StandInServer.Request.form( request.text() ) );
      }
      if ( path.equals( "/" ) || path.equals( "/portal.js" ) || path.equals( "/portal.css" ) )
      {
         return StandInServer.site( request );
      }
      JSONObject session = request.cookie( "session" ) == null ? null : sessions.get( request.cookie( "session" ) );
      if ( session == null )
      {
         return path.startsWith( "/api/" ) ? StandInServer.Response.json( 401, new JSONObject().put( "error", "sign in first" ) )
               : StandInServer.Response.redirect( "/" );
      }
      if ( path.equals( "/accounts/select" ) )
      {
         String name = request.query( "name" );
         if ( account( name ) == null ) return StandInServer.Response.redirect( "/accounts" );
         session.put( "account", name );
         StandInServer.log( "portal: account " + name + " selected" );
         return StandInServer.Response.redirect( "/home" );
      }
      if ( path.startsWith( "/api/" ) )
      {
         synchronized ( store )
         {
            return api( path, request, session );
         }
      }
      return StandInServer.site( request );
   }

   StandInServer.Response login( Map<String, String> form )
   {
      String user = form.getOrDefault( "UserName", "" ).trim();
      if ( user.isEmpty() || form.getOrDefault( "Password", "" ).isEmpty() )
      {
         return StandInServer.Response.redirect( "/?message=Enter+your+user+name+and+password." );
      }
      String id = UUID.randomUUID().toString();
      sessions.put( id, new JSONObject().put( "user", user ) );
      StandInServer.log( "portal: " + user + " signed in" );
      StandInServer.Response response = StandInServer.Response.redirect( "/accounts" );
      response.headers.put( "Set-Cookie", "session=" + id + "; Path=/; Secure; HttpOnly" );
      return response;
   }

   StandInServer.Response api( String path, StandInServer.Request request, JSONObject session )
   {
      Map<String, String> form = StandInServer.Request.form( request.text() );
      JSONObject account = account( session.optString( "account", null ) );
      if ( path.equals( "/api/session" ) )
      {
         return StandInServer.Response.json( 200, session );
      }
      if ( path.equals( "/api/accounts" ) )
      {
         JSONArray names = new JSONArray();
         store.getJSONArray( "accounts" ).forEach( a -> names.put( ( ( JSONObject ) a ).getString( "name" ) ) );
         return StandInServer.Response.json( 200, names );
      }
      if ( account == null )
      {
         return StandInServer.Response.json( 409, new JSONObject().put( "error", "choose an account first" ) );
      }
      if ( path.equals( "/api/groups" ) )
      {
         JSONArray names = new JSONArray();
         account.getJSONArray( "productGroups" ).forEach( g -> names.put( ( ( JSONObject ) g ).getString( "name" ) ) );
         return StandInServer.Response.json( 200, names );
      }
      if ( path.equals( "/api/filter/field" ) )
      {
         StandInServer.log( "portal: filter field '" + form.get( "name" ) + "' picked" );
         return StandInServer.Response.json( 200, new JSONObject().put( "field", form.get( "name" ) ) );
      }
      String name = path.equals( "/api/group" ) ? request.query( "name" ) : form.get( "group" );
      JSONObject group = null;
      for ( Object g : account.getJSONArray( "productGroups" ) )
      {
         if ( ( ( JSONObject ) g ).getString( "name" ).equals( name ) ) group = ( JSONObject ) g;
      }
      if ( group == null )
      {
         return StandInServer.Response.json( 404, new JSONObject().put( "error", "no product group " + name ) );
      }
      if ( path.equals( "/api/group" ) )
      {
         return StandInServer.Response.json( 200, group );
      }
      // When no model of that name is found, remove returns false and the request ends in the 404
      // answer at the bottom.
      if ( path.equals( "/api/pricemodel/delete" ) && remove( group.getJSONArray( "priceModels" ), form.get( "model" ) ) )
      {
         StandInServer.log( "portal: price model '" + form.get( "model" ) + "' of product group '" + name + "' deleted" );
         return StandInServer.Response.json( 200, group );
      }
      if ( path.equals( "/api/zone/remove" ) && remove( group.getJSONArray( "zones" ), form.get( "zone" ) ) )
      {
         StandInServer.log( "portal: zone '" + form.get( "zone" ) + "' removed from product group '" + name + "'" );
         return StandInServer.Response.json( 200, group );
      }
      return StandInServer.Response.json( 404, new JSONObject().put( "error", "nothing to do at " + path ) );
   }

   JSONObject account( String name )
   {
      for ( Object a : store.getJSONArray( "accounts" ) )
      {
         if ( ( ( JSONObject ) a ).getString( "name" ).equals( name ) ) return ( JSONObject ) a;
      }
      return null;
   }

   static boolean remove( JSONArray names, String name )
   {
      for ( int i = 0; i < names.length(); i++ )
      {
         if ( names.getString( i ).equals( name ) )
         {
            names.remove( i );
            return true;
         }
      }
      return false;
   }
}
