// NidTest stub: a small working replacement for the NidTest portal ("guru") that
// FirstHopScout.transmitResults talks to; the real portal can't be had here.
// Start it with:  java stubs/NidTest.java [port]    (default 4444; listens on 127.0.0.1 until stopped)
//
// Each request is one line "XMIT_START <command> XMIT_END", each answer one line
// "XMIT_START <hex of the reply text> XMIT_END":
//   SET_TRACEROUTE_H2P <anchor1> <hex of the hop list, one IP a line>   stores and prints the hops
//   CLOSE <anchor1>                                                     ends the exchange
// anything else gets an error reply.
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class NidTest {

  public static void main(String[] args) throws Exception {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 4444;
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("NidTest stub listening on 127.0.0.1:"+ port);
    while (true) {
      Socket scout = server.accept();
      new Thread(() -> serve(scout)).start();
    }
  }

  /** answer one scout's requests until it sends CLOSE or hangs up */
  static void serve(Socket scout) {
    Map<String, Integer> stored = new HashMap<>(); // hops stored per anchor
    try (scout;
	 BufferedReader in = new BufferedReader(new InputStreamReader(scout.getInputStream(), ISO_8859_1));
	 Writer out = new OutputStreamWriter(scout.getOutputStream(), ISO_8859_1)) {
      String line;
      boolean closed = false;
      while ((closed == false) && ((line = in.readLine()) != null)) {
	String[] command = line.replaceAll("^XMIT_START | XMIT_END$", "").split(" ");
	String reply;
	try {
	  if ("SET_TRACEROUTE_H2P".equals(command[0]) && (command.length == 3)) {
	    String[] hops = new String(HexFormat.of().parseHex(command[2]), ISO_8859_1).split("\n");
	    for (String hop : hops) {
	      System.out.println(command[1] +" hop "+ hop);
	    }
	    stored.merge(command[1], hops.length, Integer::sum);
	    reply = "stored "+ hops.length +" hops for "+ command[1];
	  } else if ("CLOSE".equals(command[0]) && (command.length == 2)) {
	    reply = "closed "+ command[1] +" with "+ stored.getOrDefault(command[1], 0) +" hops stored";
	    closed = true;
	  } else {
	    reply = "ERROR: unknown command '"+ line +"'";
	  }
	} catch (IllegalArgumentException e) {
	  reply = "ERROR: bad hex in '"+ line +"'";
	}
	System.out.println(reply);
	out.write("XMIT_START "+ HexFormat.of().formatHex(reply.getBytes(ISO_8859_1)) +" XMIT_END\n");
	out.flush();
      }
    } catch (Exception e) {
      System.out.println("connection failed: "+ e);
    }
  }
}
