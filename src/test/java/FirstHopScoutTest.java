/*
 * Tests the first-hop scout against a stub portal that runs as a separate java process on a free
 * port and logs what it receives. Some tests call FirstHopScout's static members in this JVM and
 * read its log window. Others run the scout as a child process through scout() and check its exit
 * status and output. startStub must finish before any test runs, and stopStub ends the stub
 * afterwards. All tests share one stub and its log, so each run uses its own anchor address to
 * keep its lines in the log apart.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FirstHopScoutTest {

  static File stubLog;
  static Process stub;
  static int stubPort;

  /** start the NidTest stub as the README starts it, on a free port */
  @BeforeAll
  static void startStub() throws Exception {
    stubPort = freePort();
    stubLog = File.createTempFile("nidtest", ".log");
    stubLog.deleteOnExit();
    stub = new ProcessBuilder(java(), "stubs/NidTest.java", ""+ stubPort)
      .redirectErrorStream(true).redirectOutput(stubLog).start();
    // polls the log every 100 ms for the stub's "listening" line and gives up after 300 tries,
    // about 30 seconds; the assert below then fails and shows the log.
    for (int i = 0; (i < 300) && (stubLog().contains("listening") == false); i++) {
      Thread.sleep(100);
    }
    assertTrue(stubLog().contains("listening"), stubLog());
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  static String java() {
    return System.getProperty("java.home") +"/bin/java";
  }

  static int freePort() throws Exception {
    // port 0 lets the operating system pick an unused port; the socket is closed on return so the
    // stub can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static String stubLog() throws Exception {
    return Files.readString(stubLog.toPath());
  }

  /** run the scout as a process, as a user would, with the portal at the stub; its output, once it ended with that status */
  static String scout(int status, String... args) throws Exception {
    // the scout gets the same classpath as the test JVM and the stub's address as system
    // properties.
    List<String> command = new ArrayList<>(List.of(java(), "-DportalHost=127.0.0.1", "-DportalPort="+ stubPort,
      "-cp", System.getProperty("java.class.path"), "FirstHopScout"));
    command.addAll(List.of(args));
    File log = File.createTempFile("scout", ".log");
    log.deleteOnExit();
    Process scout = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    // a scout still running after 60 seconds is killed, and the assert below reports it with its
    // output before exitValue is read.
    boolean ended = scout.waitFor(60, TimeUnit.SECONDS);
    scout.destroyForcibly();
    String output = Files.readString(log.toPath());
    assertTrue(ended, output);
    assertEquals(status, scout.exitValue(), output);
    return output;
  }

  /** the text of the scout's log window, which is then closed */
  static String windowText() {
    for (Frame frame : Frame.getFrames()) {
      // the window is found by its exact title; dispose closes it so a later test can't find it
      // again.
      if (frame.isShowing() && frame.getTitle().equals("NTAP/NDT first-hop scout (build 42)")) {
	frame.dispose();
	// expects the content pane's first component to be a scroll pane around the text area.
	JScrollPane pane = (JScrollPane)((JFrame)frame).getContentPane().getComponent(0);
	return ((JTextArea)pane.getViewport().getView()).getText();
      }
    }
    // fail throws, so this return only gives the method its String type.
    return fail("no log window");
  }

  @Test
  void windowRun() throws Exception {
    // main runs in this JVM, so the portal address is set on the static fields rather than passed
    // as properties.
    FirstHopScout.portalHost = "127.0.0.1";
    FirstHopScout.portalPort = stubPort;
    FirstHopScout.main(new String[] {"127.0.0.2", "127.0.0.1", "mytag"});
    String window = windowText();
    assertTrue(window.contains("   anchor1:    \t127.0.0.2\n   anchor2:    \t127.0.0.1\n"), window);
    assertFalse(window.contains("localhost:  \tnull"), window);
    assertTrue(window.contains("TRACEROUTE H2P (from ") && window.endsWith(" to 127.0.0.1)\n   returned the following data :\n\n127.0.0.1"), window);
    // the stub prints one "<anchor> hop <ip>" line for each hop it stores.
    assertTrue(stubLog().contains("127.0.0.2 hop 127.0.0.1\n"), stubLog());
  }

  @Test
  void silentRunQuitsByItself() throws Exception {
    String output = scout(0, "127.0.0.3", "127.0.0.1", "mytag", "--noHelp", "--autoQuit");
    assertTrue(output.contains(" to 127.0.0.1)\n   returned the following data :\n\n127.0.0.1\n"), output);
    assertTrue(output.contains("INFO: guru response:  stored 1 hops for 127.0.0.3"), output);
    assertTrue(output.contains("INFO: guru response:  closed 127.0.0.3"), output);
  }

  @Test
  void autoQuitEndsTheWindowRun() throws Exception {
    assertTrue(scout(0, "127.0.0.4", "127.0.0.1", "mytag", "--autoQuit").contains("INFO: Did the results transmit correctly? => true"));
  }

  @Test
  void traceMode() throws Exception {
    assertTrue(scout(0, "127.0.0.1", "127.0.0.1", "mytag", "--tr").contains("CHOSEN: 127.0.0.1"));
  }

  @Test
  void argumentErrors() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    // captures standard output so main's argument error can be checked; the finally restores it
    // even if main throws.
    System.setOut(new PrintStream(said, true));
    try {
      FirstHopScout.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    // main with no arguments still opens the log window; windowText closes it and fails if there
    // is none.
    windowText();
    assertTrue(said.toString().contains("ERROR: i expect 2 or 3 arguments"), said.toString());
    assertTrue(scout(1, "127.0.300.1", "127.0.0.1", "mytag", "--autoQuit").contains("the number '300' is not a valid element"));
    assertTrue(scout(1, "127.0.0.1", "127.0.0.1", "mytag", "--bogus").contains("i don't understand the argument `--bogus'"));
  }

  @Test
  void transmitResultsSendsTheHopsToThePortal() throws Exception {
    assertTrue(FirstHopScout.transmitResults("127.0.0.1", stubPort, "10.9.9.9", "mytag", "10.0.0.1\n10.0.0.2", true));
    // the two-line hop list shows up as two stub log lines, one for each hop, in order.
    assertTrue(stubLog().contains("10.9.9.9 hop 10.0.0.1\n10.9.9.9 hop 10.0.0.2\n"), stubLog());
  }

  @Test
  void transmitResultsFailsWhereNothingListens() throws Exception {
    // freePort returns a port that nothing listens on, so the connection fails and transmitResults
    // returns false.
    assertFalse(FirstHopScout.transmitResults("127.0.0.1", freePort(), "10.9.9.9", "mytag", "10.0.0.1", false));
  }

  @Test
  void ipRules() {
    // extractIP takes the address out of a traceroute line; a line of stars, an octet over 255 or
    // an address ending in .0 gives null.
    assertEquals("10.0.0.1", FirstHopScout.extractIP("1  10.0.0.1  0.208 ms  0.180 ms  0.170 ms"));
    assertFalse(FirstHopScout.isValidIP("1  10.0.0.1  0.208 ms"));
    assertTrue(FirstHopScout.isValidIP("10.0.0.1"));
    assertNull(FirstHopScout.extractIP("2  * * *"));
    assertFalse(FirstHopScout.isValidIP("* * *"));
    assertNull(FirstHopScout.extractIP("3  10.0.300.1  0.2 ms"));
    assertFalse(FirstHopScout.isValidIP("10.0.300.1"));
    assertNull(FirstHopScout.extractIP("4  10.0.0.0  0.2 ms"));
    assertFalse(FirstHopScout.isValidIP("10.0.0.255"));
  }

  @Test
  void hexRules() {
    String hops = "10.0.0.1\n127.0.0.1";
    assertEquals(hops, FirstHopScout.hexToAscii(FirstHopScout.asciiToHex(hops)));
    // an odd-length hex string gives null instead of throwing.
    assertNull(FirstHopScout.hexToAscii("313"));
  }
}
