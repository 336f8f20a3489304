/*
 * Writes timestamped log lines to standard output, each built from the current date, a level tag
 * and the message. Two static flags gate output: debug lines print only when the debug flag is on
 * (off by default), and info lines only when the info flag is on (on by default). Error and
 * warning lines always print.
 */
package teltelor.logging;

import java.util.Date;

public class Logger
{

  private static boolean __debug = false;
  private static boolean __info = true;

  public static final String INFO = " INFO:";
  public static final String DEBUG = " DEBUG:";
  public static final String ERROR = " ERROR:";
  public static final String WARNING = " WARNING:";

  public static final String START = ":Start";
  public static final String END = ":End";
  public static final String TIMESTAMP = "TIMESTAMP:";
  
  public static boolean getDebug()
  {
    return __debug;
  }

  public static void setDebug(boolean debug)
  {
    __debug = debug;
  }
  
  public static boolean getInfoFlag()
  {
    return __info;
  }

  public static void setInfoFlag(boolean info)
  {
    __info = info;
  }
  
  /**
   * Goes through the debug path, so it prints nothing unless debug is on; for example, "load" is
   * logged as "load:Start".
   */
  public static void logMethodStart(String message)
  { logDebug(message+START);
  }
  
  public static void logMethodEnd(String message)
  { logDebug(message+END);
  }
  
  public static void logDebug(String message)
  { 
    if(__debug)
    {
      StringBuilder mesg=new StringBuilder();
      mesg.append(new Date());
      // The tag's leading space separates it from the date, but nothing separates the tag from the
      // message, so a line reads "<date> DEBUG:message".
      mesg.append(DEBUG);
      mesg.append(message);
      System.out.println(mesg.toString());
    }
  }
 
  public static void logInfo(String message)
  { 
    if(__info)
    {
      StringBuilder mesg=new StringBuilder();
      mesg.append(new Date());
      mesg.append(INFO);
      mesg.append(message);
      System.out.println(mesg.toString());
    }
  }
  
  public static void logError(String message)
  {
    StringBuilder mesg=new StringBuilder();
    mesg.append(new Date());
    mesg.append(ERROR);
    mesg.append(message);
    System.out.println(mesg.toString());
  }

  public static void logWarning(String message)
  {
    StringBuilder mesg=new StringBuilder();
    mesg.append(new Date());
    mesg.append(WARNING);
    mesg.append(message);
    System.out.println(mesg.toString());
  }
  

}
