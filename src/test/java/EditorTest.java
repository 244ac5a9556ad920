/*
 * Runs the deton8_editorR2 sketch in its own window for each test and drives it as a user would:
 * it posts mouse and key events, calls its drop and file-selection handlers, and then reads the
 * sketch's fields. Posted events are handled on the sketch's animation thread, so the helpers wait
 * on frameCount before any assertion. Input WAV files and saved kits go into a fresh temporary
 * directory for each test. A child process started from stubs/deton8 acts as the device on the
 * serial port.
 */
import static org.junit.jupiter.api.Assertions.*;

import ddf.minim.AudioSample;
import ddf.minim.AudioSource;
import drop.DropEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// The editor started as main() starts it, driven through its own handlers; run under Xvfb with the ALSA stand-in.
@Timeout(60)
class EditorTest {
  /**
   * JUnit gives each test its own empty directory, so WAVs and kits written by one test never
   * reach another.
   */
  @TempDir File dir;
  /**
   * JUnit builds a new EditorTest per test method by default, so each test starts from a freshly
   * constructed sketch.
   */
  deton8_editorR2 sketch = new deton8_editorR2();

  @BeforeEach
  void start() throws Exception {
    // Waiting two frames lets setup finish and draw run before any test reads the sketch's fields.
    PApplet.runSketch(new String[] {"deton8_editorR2"}, sketch);
    frames(2);
  }

  @AfterEach
  void stop() {
    // Stops the animation loop first so draw no longer runs, then hides the window.
    sketch.getSurface().stopThread();
    sketch.getSurface().setVisible(false);
  }

  void frames(int count) throws InterruptedException {
    // Polls every 10 ms; for example, at frame 5 with count 2 it returns once frameCount reaches
    // 7, and a count of 0 returns at once.
    int end = sketch.frameCount + count;
    while (sketch.frameCount < end) Thread.sleep(10);
  }

  void post(Event event) throws InterruptedException {
    // postEvent only queues the event, and two frames are waited rather than one so that an event
    // posted partway through a frame has surely been handled.
    sketch.postEvent(event);
    frames(2);
  }

  void mouse(int action, int x, int y) throws InterruptedException {
    // The arguments are no native event, time 0, no modifiers, the given position, the left button
    // and a click count of 1.
    post(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
  }

  void key(char key) throws InterruptedException {
    // The char is used as both key and keyCode, and the event is not an auto-repeat.
    post(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key, false));
  }

  void drop(String name) {
    // Called directly on the test thread rather than posted, so the import has finished when this
    // returns; the file need not exist.
    sketch.dropEvent(new DropEvent(new File(dir, name)));
  }

  // a mono 16-bit WAV of one value, which the editor imports as (byte) (value / 32768 * 127) + 127
  String wav(String name, int frames, int value) throws Exception {
    // Each frame takes two bytes, low byte first to match the little-endian format below; 16384
    // (0x4000) is written as 0x00, 0x40.
    byte[] data = new byte[frames * 2];
    for (int i = 0; i < data.length; i += 2) {
      data[i] = (byte) value;
      data[i + 1] = (byte) (value >> 8);
    }
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    // AudioInputStream takes its length in frames, not bytes.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, new File(dir, name));
    return name;
  }

  // whether the thread that plays a Minim sample ends, as it does once the sample is closed
  boolean ends(AudioSample sample) throws Exception {
    // Minim keeps the output thread in AudioSource's private stream field, so reflection is needed
    // to reach it; join waits at most 3 seconds.
    Field stream = AudioSource.class.getDeclaredField("stream");
    stream.setAccessible(true);
    Thread output = (Thread) stream.get(sample);
    output.join(3000);
    return !output.isAlive();
  }

  // the device's side of an upload: stubs/deton8 writes what it received to the file
  Process device(File received) throws Exception {
    Process device = new ProcessBuilder("stubs/deton8", received.getPath()).inheritIO().start();
    // Waits for the stub to create its port, failing early if the stub exits before it does.
    while (!new File("/dev/tty.usbmodem-ttyACM78").exists()) {
      assertTrue(device.isAlive());
      Thread.sleep(10);
    }
    return device;
  }

  @Test
  void startShowsTheWindowWithItsImages() {
    assertEquals(1040, sketch.width);
    assertEquals(309, sketch.height);
    assertEquals(1040, sketch.skin.width);
    assertEquals(65, sketch.glow.width);
    assertEquals(1040, sketch.noDev.width);
    assertEquals("Welcome! V2.0", sketch.message);
  }

  @Test
  void importMakesEachFileAVoiceInOrderUpToSeven() throws Exception {
    drop(wav("a.wav", 1000, 16384));
    drop(wav("b.WAV", 2000, -16384));
    drop("notes.txt");
    drop(wav("c.wav", 3000, 8192));
    assertEquals(3, sketch.files);
    // Each voice starts one sample past the previous out point: b spans 1001 to 3001 for its 2000
    // frames, and c spans 3002 to 6002. The text file is skipped.
    assertArrayEquals(new int[] {0, 1001, 3002, 0, 0, 0, 0}, sketch.in);
    assertArrayEquals(new int[] {1000, 3001, 6002, 0, 0, 0, 0}, sketch.out);
    // By the import formula, 16384 gives 63 + 127 = 190, -16384 gives -63 + 127 = 64, and 8192
    // gives 31 + 127 = 158.
    assertEquals(190, sketch.audioBuffer[999]);
    assertEquals(64, sketch.audioBuffer[1000]);
    assertEquals(158, sketch.audioBuffer[5999]);
    assertEquals(127, sketch.audioBuffer[6000]);
    assertEquals(42, sketch.waveform[20]);
    // Three voices plus five more files makes eight drops, but files stops at seven.
    for (int i = 0; i < 5; i++) drop(wav(i + ".wav", 100, 0));
    assertEquals(7, sketch.files);
    assertEquals(6400, sketch.out[6]);
    assertTrue(ends(sketch.audioFile)); // each file's sample is closed once read
  }

  @Test
  void importScalesALongFirstFileIntoTheBuffer() throws Exception {
    drop(wav("long.wav", 60000, 16384));
    assertEquals(57344, sketch.out[0], 1);
    assertEquals(190, sketch.audioBuffer[57344]);
    for (int i = 0; i < 6; i++) drop(wav(i + ".wav", 100, 0));
    assertEquals(57344, sketch.out[6], 1);
  }

  @Test
  void aSavedKitLoadsBack() throws Exception {
    drop(wav("a.wav", 1000, 16384));
    sketch.fileSelected(new File(dir, "kit"));
    assertEquals("kit saved! (" + new File(dir, "kit.d8") + ")", sketch.message);
    // One line for each of the 14 in and out points, plus one line for each of the 57345 buffer
    // samples.
    assertEquals(14 + 57345, Files.readAllLines(new File(dir, "kit.d8").toPath()).size());
    // A null selection is a cancel: the directory still holds only a.wav and kit.d8.
    sketch.fileSelected(null);
    assertEquals(2, dir.list().length);
    int[] in = sketch.in.clone(), out = sketch.out.clone();
    float[] buffer = sketch.audioBuffer.clone();
    // Filling with 9 proves that loading overwrote every value rather than leaving it in place.
    Arrays.fill(sketch.in, 9);
    Arrays.fill(sketch.out, 9);
    Arrays.fill(sketch.audioBuffer, 9);
    drop("kit.d8");
    assertArrayEquals(in, sketch.in);
    assertArrayEquals(out, sketch.out);
    assertArrayEquals(buffer, sketch.audioBuffer);
    assertEquals("kit loaded OK! ", sketch.message);
  }

  @Test
  void clearEmptiesTheKit() throws Exception {
    drop(wav("a.wav", 1000, 16384));
    mouse(MouseEvent.PRESS, 890, 275);
    for (float value : sketch.audioBuffer) assertEquals(127, value);
    assertArrayEquals(new int[7], sketch.in);
    assertArrayEquals(new int[7], sketch.out);
    assertEquals("kit cleared OK! ", sketch.message);
  }

  @Test
  void clickingAVoiceSelectsAndPlaysIt() throws Exception {
    drop(wav("a.wav", 1000, 16384));
    drop(wav("b.wav", 3000, 16384));
    // Voice buttons are 70 pixels apart starting at x 25, so x 105 falls on the second one;
    // selectedVoice counts from zero, while the message counts from one.
    mouse(MouseEvent.PRESS, 25 + 70 + 10, 275);
    assertEquals(1, sketch.selectedVoice);
    assertEquals("voice 2 selected", sketch.message);
    assertEquals(100, sketch.wave.length());
    AudioSample first = sketch.wave;
    mouse(MouseEvent.PRESS, 105, 275);
    assertTrue(ends(first)); // each play closes the sample before it
  }

  @Test
  void pressDragAndReleaseSetThePoints() throws Exception {
    // Pressing at x 120 and dragging to 320 gives toSamples(100) and toSamples(300), 20 pixels
    // left of the pointer; the later drag to 50 and the release leave both values as set.
    mouse(MouseEvent.PRESS, 120, 100);
    mouse(MouseEvent.DRAG, 320, 100);
    mouse(MouseEvent.DRAG, 50, 100);
    mouse(MouseEvent.RELEASE, 50, 100);
    assertEquals(sketch.toSamples(100), sketch.in[0]);
    assertEquals(sketch.toSamples(300), sketch.out[0]);
    assertEquals("out point set!", sketch.message);
  }

  @Test
  void spacePlaysTheSelectedVoice() throws Exception {
    key(' ');
    assertEquals("Nothing to play!", sketch.message);
    assertNull(sketch.wave);
    drop(wav("a.wav", 57000, 16384));
    // Posted without waiting for frames, so the loop below can catch the short burst of playback.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, ' ', ' ', false));
    // the null sound card takes the 1.9 s sample as fast as it comes, so it sounds for a moment only: watch for it
    boolean played = false;
    for (int i = 0; i < 2000 && !played; i++, Thread.sleep(1)) played = sketch.wave != null && sketch.wave.mix.level() > 0;
    assertTrue(played);
    assertEquals(1900, sketch.wave.length());
  }

  @Test
  void dTogglesTheSerialPortList() throws Exception {
    key('d');
    frames(1);
    // deviceNames may be longer than the list, so only its first deviceCount entries are compared.
    assertArrayEquals(Serial.list(), Arrays.copyOf(sketch.deviceNames, sketch.deviceCount));
    assertTrue(sketch.debug);
    key('d');
    assertFalse(sketch.debug);
  }

  @Test
  void hoveringShowsHints() throws Exception {
    mouse(MouseEvent.MOVE, 500, 100);
    assertEquals("click to set start point", sketch.message);
    mouse(MouseEvent.MOVE, 100, 275);
    assertEquals("click to select a voice", sketch.message);
    mouse(MouseEvent.MOVE, 800, 275);
    assertEquals("click to save D8 kit to disk", sketch.message);
    mouse(MouseEvent.MOVE, 890, 275);
    assertEquals("click to clear kit", sketch.message);
  }

  @Test
  void sendUploadsTheKitToTheDevice() throws Exception {
    drop(wav("a.wav", 1000, 16384));
    drop(wav("b.wav", 40000, -16384));
    File received = new File(dir, "received");
    Process device = device(received);
    mouse(MouseEvent.PRESS, 980, 275);
    assertEquals("Kit uploaded successfully!", sketch.message);
    assertTrue(received.length() > 27 * 1024); // each page waited for the device to ask for it
    assertTrue(device.waitFor(10, TimeUnit.SECONDS));
    byte[] bytes = Files.readAllBytes(received.toPath());
    // One command byte, then 28 × 1024 sample bytes, then 14 points of two bytes each.
    assertEquals(1 + 28 * 1024 + 28, bytes.length);
    assertArrayEquals(new byte[] {'R', (byte) 190, 64}, Arrays.copyOf(bytes, 3));
    ByteBuffer points = ByteBuffer.wrap(bytes, bytes.length - 28, 28);
    // ByteBuffer reads big-endian by default, and masking with 0xFFFF reads the points as
    // unsigned, since values such as 57344 exceed the short range.
    for (int point : sketch.in) assertEquals(point, points.getShort() & 0xFFFF);
    for (int point : sketch.out) assertEquals(point, points.getShort() & 0xFFFF);
  }

  @Test
  void sendWithoutTheDeviceShowsNoDeviceUntilItsPortAppears() throws Exception {
    mouse(MouseEvent.PRESS, 980, 275);
    assertTrue(sketch.noDevice);
    Process device = device(new File(dir, "received"));
    frames(2);
    // noDevice clears within two frames of the port appearing, which shows that the sketch
    // rechecks the port while it draws.
    assertFalse(sketch.noDevice);
    // The stub never receives an upload here, so it is stopped and reaped before the test ends.
    device.destroy();
    device.waitFor();
  }
}
