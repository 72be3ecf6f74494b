import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FirstHopScout  {

  //
  // globals and settings
  //
  public static int citiBuild = 42;
  public static String portalHost = System.getProperty("portalHost", "203.0.113.20");
  public static int portalPort = Integer.getInteger("portalPort", 4444);
  public static boolean showHelp = true;
  public static boolean autoQuit = false;
  public static boolean transmitted = false;

  //
  // subroutines
  //
  /** How to send output, appending it if the GUI is running or sending it to stdout if not.
   *  You may pass in the TextArea string to append to it, or null if you don't care. */
  public static void say(String message, JTextArea output) {
    // With --noHelp, or when no text area is passed, every message goes to stdout, including those
    // meant for the window.
    if ((output != null) && (showHelp == true)) {
      output.append(message);
    } else {
      System.out.println(message);
    }
  }

  /** Just say a string */
  public static void say(String message) {
    say(message, null);
  }


  /** report that an error occurred; execution continues */
  public static void die() {
    say("\nAn error occured; preparing to exit ...");
    // Without --autoQuit this only prints, and callers carry on with whatever values were left
    // unset.
    if (autoQuit == true) {
      System.exit(1);
    }
  }

  /** run a program and get the output to stdout, which we return line by line */
  public static Vector getOutput(String commandString) throws Exception {
    Vector output = new Vector();
    String line = null;
    Process process = null;
    process = Runtime.getRuntime().exec(commandString);
    BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
    BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

    say("getOutput( "+ commandString +" ) ... ");
    // stdout is drained to the end before stderr is read; only stdout lines are returned, each
    // ending in "\n".
    while ((line = stdout.readLine()) != null) {
      output.add(line +"\n");
      say("getOutput():  "+ line);
    }
    while ((line = stderr.readLine()) != null) {
      say("getOutput()-STDERR:  "+ line);
    }
    stdout.close();

    return output;
  }

  /** This routine determines if a string is a valid IP or not, now we just need to know if it is REACHABLE! */
  public static boolean isValidIP(String ip) {
    boolean success = true;
    Pattern p = null;
    Matcher m = null;

    // Anchored, so the whole string must be four groups of one to three digits; leading zeros
    // pass, and "010" reads as 10.
    p  = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    m = p.matcher(ip);
    if (m.matches() == true) {
      int value = 0;
      int i;
      // check all quads but the last one here; the last one is checked below
      for (i = 1; i < m.groupCount(); i++) {
	String quad = m.group(i);
	boolean failed = false;
	try {
	  value = Integer.parseInt(quad);
	  if ((value < 0) || (value > 255)) {
	    failed = true;
	  }
	} catch (Exception e) {
	  failed = true;
	}
	if (failed == true) {
	  say("ERROR: the number '"+ quad +"' is not a valid element of a dotted-quad IP address.");
	  success = false;
	}
      }
      try {
	value = Integer.parseInt(m.group(i));
	if ((value < 1) || (value > 254)) {
	  say("ERROR: the number '"+ value +"' is not a valid last-quad in an IP address.");
	  success = false;
	}
      } catch (Exception e) {
      }
    } else {
      say("ERROR: unable to validate the well-formedness of your IP address ('"+ ip +"').");
      success = false;
    }

    return success;
  }

  /** This routine takes some text input and returns a valid IP if it finds one.  */
  public static String extractIP(String ip) {
    String ipAddr = null;
    boolean failed = false;
    Pattern p = null;
    Matcher m = null;

    p  = Pattern.compile(".*?((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})).*?");
    m = p.matcher(ip);

    if (m.matches() == true) {
      int value = 0;
      int i;
      // group 1 is the whole address, groups 2..5 are its quads
      for (i = 2; i < m.groupCount(); i++) {
	String quad = m.group(i);
	try {
	  value = Integer.parseInt(quad);
	  if ((value < 0) || (value > 255)) {
	    failed = true;
	  }
	} catch (Exception e) {
	  failed = true;
	}
	if (failed == true) {
	  say("ERROR: '"+ quad +"' is not a valid element of a dotted-quad IP address.");
	  break;
	}
      }
      try {
	value = Integer.parseInt(m.group(i));
	if ((value < 1) || (value > 254)) {
	  say("ERROR: the number '"+ value +"' is not a valid last-quad in an IP address.");
	  failed = true;
	}
      } catch (Exception e) {
	failed = true;
      }
      if (failed == true) {
	say("ERROR: '"+ value +"' is not a valid last-quad of a dotted-quad IP address.");
      }
    } else {
      say("ERROR: unable to extract a well-formed IP from '"+ ip +"'");
      failed = true;
    }

   if (failed == false) {
    ipAddr = m.group(1);
   }

    return ipAddr;
  }

  /** nap for a little while */
  public static void nap(int seconds) {
    try {
      Thread.currentThread().sleep(seconds * 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// convert each character into two hex digits
  public static String asciiToHex(String asciiValue) {
    StringBuffer hexValue = new StringBuffer(100);

    if (asciiValue == null) {
      return null;
    }

    char[] chars = asciiValue.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // A char above 0xFF needs more than two digits and makes the whole result null; "Hi" gives
      // "4869", in lower case.
      String hexChar =  Integer.toString(chars[i], 16);
      if (hexChar.length() == 1) {
	  hexChar = "0"+ hexChar;
      } else if (hexChar.length() != 2) {
	say("ERROR: seem to have converted an ascii char into a hex string ("+ hexChar +
	    ") of length "+ hexChar.length());
	return null;
      }
      hexValue.append(hexChar);
    }

    return hexValue.toString();
  }


  ///////////////////////////////////////////////////////////////////////////////
  /// convert pairs of hex digits back into characters
  public static String hexToAscii(String hexValue) {
    StringBuffer asciiValue = new StringBuffer(100);
    if (hexValue == null) {
      return null;
    }

    char[] chars = hexValue.toCharArray();
    if ((chars.length % 2) != 0) {
      say("ERROR: didn't get an even number of digits ("+ chars.length +
	  ") in hex string: "+ hexValue);
      return null;
    }

    for (int i = 0; i < chars.length; ) {
      // Each digit pair becomes one char 0..255; "4869" gives "Hi". An odd length or a non-hex
      // pair yields null.
      String currenthex = "" + chars[i] + chars[i+1];

      try {
	asciiValue.append((char)Integer.parseInt(currenthex, 16));
	i += 2;
      } catch (Exception e) {
	say("ERROR: failed while trying to convert '"+ hexValue +"' to ascii characters.");
	return null;
      }
    }

    return asciiValue.toString();
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// wrap this command in goo to safely tunnel it thru an NDT server
  public static String wrapCommand(String commandString) {
    // The trailing newline ends the command line; transmitCommand then reads exactly one reply
    // line.
    return("XMIT_START "+ commandString +" XMIT_END\n");
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// unwrap a string
  public static String unwrapCommand(String commandString) {
    return commandString.replaceAll("XMIT_START ","").replaceAll(" XMIT_END","");
  }

  ///////////////////////////////////////////////////////////////////////////////
  ///  transmit a command with all the wrapping the server expects.
  public static String transmitCommand(String commandString,
				       BufferedWriter outputWriter,
				       BufferedReader inputReader) throws Exception {
    commandString = wrapCommand(commandString);
    outputWriter.write(commandString, 0, commandString.length());
    // Flush before reading, or the command could sit in the buffer while readLine blocks waiting
    // for a reply.
    outputWriter.flush();
    return inputReader.readLine();
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// opens a connection to NidTest and transmits the scout data
  public static boolean transmitResults(String destHost,
				     int destPort,
				     String anchor1,
				     String userDN,
				     String textOutput,
				     boolean verbose) {
    String command = null;
    String commandOutput = null;
    boolean success = true;
    String autoCommand = null;
    Socket portalC = null;
    BufferedWriter outputWriter = null;
    BufferedReader inputReader = null;

    try {
      portalC = new Socket(destHost, destPort);
      outputWriter = new BufferedWriter(new OutputStreamWriter(portalC.getOutputStream()));
      inputReader = new BufferedReader(new InputStreamReader(portalC.getInputStream()));

      //
      // build up the JSCOUP command string

      asciiToHex(userDN); // result unused; only reports characters that can't be converted
      commandOutput = asciiToHex(textOutput);
      String response = null;
      String closeResponse = null;

      autoCommand = "SET_TRACEROUTE_H2P";
      command = autoCommand +" "+ anchor1 +" "+ commandOutput;

      response = transmitCommand(command, outputWriter, inputReader);
      if (verbose == true) {
	say("\nINFO: scout to guru:  "+ autoCommand +" "+ anchor1 +" "+ textOutput);
	say("INFO: guru response:  "+ hexToAscii(unwrapCommand(response)));
      }

      // CLOSE goes after the data on the same connection and carries the same anchor1.
      command = "CLOSE" +" "+ anchor1;
      closeResponse = transmitCommand(command, outputWriter, inputReader);
      if (verbose == true) {

      say("INFO: guru response:  "+ hexToAscii(unwrapCommand(closeResponse)));
      }

      outputWriter.close();
      inputReader.close();
    } catch (Exception e) {
      e.printStackTrace();
      success = false;
    }

    say("INFO: Did the results transmit correctly? => "+ success);
    return success;
  }

  /** main body of code */
  public static void main (String[] args) {
    String osName = System.getProperty("os.name");
    String currentLine = null;
    String hopIP = null;
    String anchor1 = null;     // ip addrs for the starting node, or client
    String anchor2 = null;     // ip addrs for the ending node, or testmeasure point
    String tag = "";           // user tag
    String targetIP = null; // what we finally identify as the target IP => our test point / end

    StringBuffer traceOutput = new StringBuffer(); // stuff from the traceroute compiled to send back as output
    String traceCommand = null;  // the actual traceroute command


    //
    // read args
    //
    if ((args.length > 1) && (args.length < 6)) {
      boolean foundIP1 = isValidIP(args[0]);
      boolean foundIP2 = isValidIP(args[1]);
      if ((foundIP1 == true) && (foundIP2 == true)) {
	anchor1 = args[0];
	anchor2 = args[1];
	if (args.length > 2) {
	  // args[2] is always the tag, so an option given as the third argument is taken as the tag;
	  // options start at args[3].
	  tag = args[2];
	}
	targetIP = anchor2;
      } else {
	say("ERROR: one of ["+ args[0]
	    +", "+ args[1]
	    +"] isn't a valid IP. ");
	// Flags are read only further down, so autoQuit still has its initial value, false, here;
	// die() returns and anchor1 and anchor2 stay null.
	die();
      }

      // if the flag to run traceroute instead of a normal test is set
      if ((args.length > 3) &&
	  ("--tr".equals(args[3]))) {
	// Diagnostic mode: traceroutes a fixed host, prints every hop address found and exits with
	// status 0 before the GUI is built; later flags are ignored.
	say("INFO: got --tr");
	String command = "/usr/sbin/traceroute -n trace-target.example";
	Vector fullreport = null;
	Vector finalreport = new Vector();
	String thisLine = null;
	try {
	  fullreport = FirstHopScout.getOutput(command);
	} catch (Exception e) {
	  e.printStackTrace();
	}
	Iterator i = fullreport.iterator();
	while (i.hasNext()) {
	  thisLine = (String)i.next();
	  targetIP = FirstHopScout.extractIP(thisLine.trim());
	  if (targetIP == null) {
	    i.remove();
	  } else {
	    finalreport.add(targetIP);
	  }
	}

	i = finalreport.iterator();
	while (i.hasNext()) {
	  say("CHOSEN: "+ i.next());
	}
	System.exit(0);
      }

      // now take the other args
      for (int i = 3; i < args.length; i++) {
	currentLine = args[i];
	if ("--showHelp".equals(currentLine)) {
	  showHelp = true;
	} else if ("--noHelp".equals(currentLine)) {
	  showHelp = false;
	} else if ("--autoQuit".equals(currentLine)) {
	  autoQuit = true;
	} else {
	  // Setting both first makes die() exit with status 1, with the message on stdout.
	  autoQuit = true;
	  showHelp = false;
	  say("ERROR: i don't understand the argument `"+ currentLine +"'.");
	  die();
	}
      }
    } else {
      say("ERROR: i expect 2 or 3 arguments -- the IP addresses of the first anchor host (the client)\n"+
	  " and the second anchor host (the target or far-endpoint of the test), and optionally\n"+
	  " `--showHelp' (to open a GUI with log output and help information [DEFAULT]) or `--noHelp'\n" +
	  " (to disable the GUI and run silently, except for error messages to stderr).\n" +
	  " Additionally, you can make the app automatically quit at the end with `--autoQuit'.");
      die();
    }

    //
    // read hopefully some data from java
    //
    String serverHost = null;
    String clientHost = null;
    try {
    InetAddress ia = InetAddress.getLocalHost();
    // clientHost is set before the JNLP lookup, so it survives that lookup failing outside Java
    // Web Start; serverHost then stays null.
    clientHost = ia.getCanonicalHostName();
    BasicService svc = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
    serverHost = svc.getCodeBase().getHost();
    } catch (Exception e) {
      say("WARNING: ServiceManager.lookup() failed.  This is okay if you ran this on your local machine, NOT over the web.\n");
    }

    String info = "This NTAP/NDT scout program does two things:\n" +
      "(1) it tries to identify your router's IP address and\n" +
      "(2) it tries to run a traceroute from your machine to the \n   test destination (IP="+ anchor2 +").\n\n" +
      "This application will not modify your machine or anything \n" +
      "   on it in any way.\n\n";
    String output =
      "   userDN:     \t"+ tag +"\n"+
      "   serverhost: \t"+ serverHost +"\n"+
      "   localhost:  \t"+ clientHost +"\n"+
      "   anchor1:    \t"+ anchor1  +"\n"+
      "   anchor2:    \t"+ anchor2  +"\n"+
      "";

    JFrame frame = new JFrame("NTAP/NDT first-hop scout (build "+ citiBuild +")");
    JTextArea foutput = new JTextArea(info, 30, 80);
    foutput.setEditable(false);
    // Closing the window ends the JVM, even in the middle of a traceroute or transmission.
    frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
    frame.getContentPane().add(new JScrollPane(foutput));
    frame.setSize(800, 600);
    // The frame is built even with --noHelp; it then stays hidden and say() writes to stdout.
    if (showHelp == true) {
      frame.show();
    }

    say("INFO:  first-hop scout demo starting ("+ osName +"/"+
	clientHost +")\n", foutput);
    say(output, foutput);

    // wait a moment after displaying the basic information
    nap(1);

    //
    // now calculate the command to run to generate traceroute data
    //
    if (("Linux".equals(osName))) {
      if (targetIP == null) {
	say("INFO:  unable to perform traceroute -- failed to identify which machine to traceroute to.\n", foutput);
      } else {
	// -n keeps hop addresses numeric, so each hop line carries a dotted quad for extractIP.
	traceCommand = "/usr/sbin/traceroute -n "+ targetIP; // Linux
      }
    } else if ("Mac OS X".equals(osName) || "Darwin".equals(osName)) {
      if (targetIP == null) {
	say("INFO:  unable to perform traceroute -- failed to identify which machine to traceroute to.\n", foutput);
      } else {
	traceCommand = "/usr/sbin/traceroute -n "+ targetIP; // MacOSX
      }
    } else {
       say("ERROR: I don't recognize your OS: "+ osName, foutput);
       die();
    }

    //
    // if we found something to do on this OS, collect the hop IPs from the output of the
    // traceroute so they can be relayed to the server.
    //
    try {
      if (traceCommand != null) {
	Vector h2p_data = FirstHopScout.getOutput(traceCommand);
	Iterator iter = h2p_data.iterator();
	if (iter.hasNext()) {
	  currentLine = (String)iter.next(); // toss the first line, the traceroute header
	}

	while (iter.hasNext()) {
	  currentLine = (String)(iter.next());
	  // Lines without a valid address, such as timeout lines of stars, are dropped.
	  hopIP = FirstHopScout.extractIP(currentLine.trim());
	  if (hopIP == null) {
	    iter.remove();
	    continue;
	  }
	  traceOutput.append(hopIP +'\n');  // send back the full traceroute info
	}
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    //
    // and now send all the data back to NidTest
    //
    if (traceOutput.length() > 4) {
      // transmit the data back ...
      String traceOutputString  = traceOutput.toString().trim();

      say("\nTRACEROUTE H2P (from "+ clientHost +" to "+ targetIP +")\n" +
	  "   returned the following data :\n\n"+
	  traceOutputString, foutput);

      transmitted = transmitResults(portalHost, portalPort, anchor1, tag, traceOutputString, true);

    } else {
      // Reached only when no hop was found; any single hop, at least eight characters with its
      // newline, passes the length test.
      say("\nERROR:  sorry, unable to retrieve any traceroute data.", foutput);
      die();
    }

    if (autoQuit == true) {
      System.exit(0);
    }
  } // end of main
} // end of FirstHopScout
