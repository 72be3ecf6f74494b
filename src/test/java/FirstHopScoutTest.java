import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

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
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static String stubLog() throws Exception {
    return Files.readString(stubLog.toPath());
  }

  @Test
  void transmitResultsSendsTheHopsToThePortal() throws Exception {
    assertTrue(FirstHopScout.transmitResults("127.0.0.1", stubPort, "10.9.9.9", "mytag", "10.0.0.1\n10.0.0.2", true));
    assertTrue(stubLog().contains("10.9.9.9 hop 10.0.0.1\n10.9.9.9 hop 10.0.0.2\n"), stubLog());
  }

  @Test
  void transmitResultsFailsWhereNothingListens() throws Exception {
    assertFalse(FirstHopScout.transmitResults("127.0.0.1", freePort(), "10.9.9.9", "mytag", "10.0.0.1", false));
  }

  @Test
  void ipRules() {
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
    assertNull(FirstHopScout.hexToAscii("313"));
  }
}
