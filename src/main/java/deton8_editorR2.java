/*
 * A Processing sketch that edits a seven-voice sample kit and uploads it over a serial port.
 * Dropped audio files are reduced to one channel, scaled to values around 127, and appended into
 * the shared audioBuffer, with the in and out arrays marking each voice's sample span. A dropped
 * .d8 text file restores the buffer and spans instead. renderWaveform condenses the buffer into
 * 1000 display points that draw eases toward each frame. Mouse handlers set spans, select voices,
 * save, clear or upload, and playSound auditions the selected span through Minim.
 */
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import drop.DropEvent;
import drop.SDrop;

import java.io.File;

import javax.sound.sampled.AudioFormat;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

@SuppressWarnings("all")

public class deton8_editorR2 extends PApplet {


String deviceName = "/dev/tty.usbmodem78";
boolean debug;
PFont f;
/**
 * Ten slots filled from Serial.list() for the debug overlay.
 */
String[] deviceNames = {
  " ", " ", " ", " ", " ", " ", " ", " ", " ", " "
};
int deviceCount = 0, pages = 56;

//GUI variables;

String message = "Welcome! V2.0";

//audio file variables

byte files;
int lastLength;
boolean noDevice = false;
float ratio = 1;
SDrop drop;

boolean done = false, tuning = false, sending = false;
float tune;
//Initialise audio objects and buffers;
Minim minim;
AudioSample wave, audioFile;
Serial myPort;
PImage skin, glow, noDev;

/**
 * Holds pages*1024+1 = 57345 values, with 127 as silence; every loader, the display and the upload
 * index into this shared buffer.
 */
float[] audioBuffer = new float[1+pages*1024];

/**
 * Per-voice start and end positions in audioBuffer samples, one slot for each of the seven voices;
 * selectedVoice indexes both.
 */
int[] in = new int[7], out = new int[7];
/**
 * waveform holds the target display heights from renderWaveform; waveform2 is what draw plots,
 * moved toward waveform a few steps each frame.
 */
int[] waveform = new int[1000], waveform2 = new int[1000];
int selectedVoice = 0;
String fileName, extension;
float lastDot;
byte test;

int audioIndex;

boolean drawing;


public void setup() {
  
  f = createFont("Arial", 16, true);
  frameRate(60);
  minim = new Minim(this);
  
  for (int i = 0; i< audioBuffer.length; i++) {
    audioBuffer[i] = 127;
  }
  
  drop = new SDrop(this);
  
  for (int i = 0; i<1000; i++) {
    waveform[i] = 127;
    waveform2[i] = 127;
  }

  skin = loadImage("s.png");
  noDev = loadImage("nd.png");
  glow = loadImage("g.png");
  
}

public void dropEvent(DropEvent theDropEvent) {
  fileName = theDropEvent.file().toString();
  println(fileName);
  String[] list = split(fileName, '.');
  extension = list[list.length-1];
  // Only these eight extension spellings count as audio; anything else falls through to the .d8
  // check.
  if (extension.equals("mp3") || extension.equals("MP3") || extension.equals("aif")|| extension.equals("aiff")|| extension.equals("AIFF")|| extension.equals("AIF")|| extension.equals("wav")|| extension.equals("WAV")) {    
    println("it's a wav!");

    
    // At most seven audio files are taken, one per voice; further drops are ignored until the kit
    // is cleared.
    if (files<7) {
      
      audioFile = minim.loadSample( fileName, 2048 );
      float []  importedAudio = audioFile.getChannel( 1 );
      audioFile.close();
      
      byte [] incoming = new byte[importedAudio.length];
      
      for (int i = 0; i<importedAudio.length; i++) {
      // Scales samples from -1..1 into signed byte range; adding 127 later centres them on 127.
      incoming[i] = (byte) (importedAudio[i]*127);
    }
      // The new span starts just after the previous voice's end; for the first file the end is its
      // length, e.g. 20000 samples gives out[0]=20000.
      if (files==0) {
        out[0] = incoming.length; in[1] = incoming.length+1;
      } else {
        in[files] = out[files-1]+1; out[files] = in[files]+incoming.length;
      }
      files++;    
      if (files==1) { //first file!
        println("first file");
        // A first file longer than the buffer is squeezed by nearest-index resampling and its span
        // scaled by the same ratio, e.g. 100000 samples gives ratio 0.57345.
        if (audioBuffer.length<incoming.length) {     
          ratio = (float) audioBuffer.length / (float) incoming.length;
          for ( int i=0; i<files+1; i++) {
            in[i] *= ratio; 
            out[i] *= ratio;
          }
        
          for (int i=0; i<audioBuffer.length; i++) {
            audioBuffer[i] = incoming[(int) map(i, 0, audioBuffer.length, 0, incoming.length)] +127;
          }
          lastLength = audioBuffer.length;
        
        } else {
          
          for (int i=0; i<incoming.length; i++) {
            audioBuffer[i] = incoming[i] + 127;
          }
          lastLength = incoming.length;
          out[0] = lastLength;
          
        }
      } else {
        
        // Later files are concatenated after the lastLength used samples in a scratch buffer
        // before being fitted back into audioBuffer.
        float [] audioBuffer2 = new float[lastLength+incoming.length];
        for (int i=0; i<lastLength; i++) {
          audioBuffer2[i] = audioBuffer[i];
        }
        for (int i=0; i<incoming.length; i++) {
          audioBuffer2[i+lastLength] = incoming[i]+127;
        }
        // When the combined audio overflows, the whole kit is resampled down and every earlier
        // span shrinks by the same ratio so voices keep pointing at their own audio.
        if (audioBuffer2.length>audioBuffer.length) {
          float ratio = (float) audioBuffer.length / (float) audioBuffer2.length;
          for ( int i=0; i<files; i++) {
            in[i] *= ratio; 
            out[i] *= ratio;
          }
          lastLength = audioBuffer.length;
          for (int i=0; i<audioBuffer.length; i++) {
            audioBuffer[i] = audioBuffer2[(int) map(i, 0, audioBuffer.length, 0, audioBuffer2.length)];
          }
        } else {
          lastLength = audioBuffer2.length;
          for (int i=0; i<audioBuffer2.length; i++) {
            audioBuffer[i] = audioBuffer2[i];
          } 
          
        }
        // After the seventh file the last voice ends at the end of the used audio.
        if (files==7) {
          out[6] = lastLength;
        }
      }
    }
  } else if (extension.equals("d8")) {
    message = "kit loaded OK! ";
    // A .d8 kit fills all seven voices, so further audio drops are refused.
    files = 7;
    // Expects the layout written by fileSelected: seven in values, seven out values, then one line
    // per buffer sample.
    String[] inputData = loadStrings(fileName);
    
    for (int i = 0; i<7; i++) { 
      in[i] = parseInt(inputData[i]);
      println("in " + in[i]); 
    }
    
    for (int i = 7; i<14; i++) { 
      out[i-7] = parseInt(inputData[i]); 
      println("in " + in[i-7]); 
    }
    
    for (int i = 0; i<audioBuffer.length; i++) { 
      audioBuffer[i] = parseInt(inputData[i+14]); 
    }
    
  }

  renderWaveform();
  
}


public void draw() {


  if(debug) { 
    deviceCount = Serial.list().length;
    for( int i = 0; i< Serial.list().length; i++) {
      deviceNames[i] = Serial.list()[ i ];
    }
  }
  
  // Moves each displayed point up to three units toward its target per frame, so a new waveform
  // glides in rather than jumping.
  for (int i = 0; i<1000; i++) {
    if (waveform2[i]>waveform[i]) { 
      waveform2[i]--;
    }
    if (waveform2[i]<waveform[i]) { 
      waveform2[i]++;
    }
    if (waveform2[i]>waveform[i]) { 
      waveform2[i]--;
    }
    if (waveform2[i]<waveform[i]) { 
      waveform2[i]++;
    }
    if (waveform2[i]>waveform[i]) { 
      waveform2[i]--;
    }
    if (waveform2[i]<waveform[i]) { 
      waveform2[i]++;
    }
  }
  // While flagged, scans the ports each frame and clears the flag once a name containing modem
  // appears.
  if (noDevice) { 
    for( int i = 0; i < Serial.list().length; i++) {
      String device = Serial.list()[i];
      if( device.contains( modem)) {  
        println("FOUND DETON8! port: " + i ); 
        noDevice = false;
      }
    }
  }
  background(0);
  stroke(100);
  fill(30, 30, 30);
  
    
  // Draws every voice's span as a dark box, then redraws the selected one lighter on top.
  for (int i = 0; i<7; i++ ) {
    rect(toPixels(in[i])+20, 20, (toPixels(out[i])-toPixels(in[i])), 220);
  }
  fill(130, 130, 130);
    rect(toPixels(in[selectedVoice])+20, 20, (toPixels(out[selectedVoice])-toPixels(in[selectedVoice])), 220);
  if (files>0) {
    for (int i = 0; i<999; i++ ) {
      stroke( 255 );
      line( 20+i, 50+waveform2[i], 20+1+i, 50+1+waveform2[i+1] );
    }
  }   
  fill(255);
  image(skin, 0, 0);
  // Places the highlight under the selected voice button, 69 pixels apart.
  image(glow, 32+(69*selectedVoice), 280);
  
 
    if (noDevice) { 
    image(noDev, 0, 0);
  }
  textFont(f, 12);
  
  
 
  if (!noDevice) {
    text(message, 20, 30);
  }
  
  if( debug ) { 
    fill( 255, 0, 0);  
    for( int i = 0; i< deviceCount; i++) {
      text( deviceNames[i], 40, 50+( i*15 )); 
    }
  }
}



public void renderWaveform() {
  for (int i = 0; i<999; i++) {
    // Reads every 57th buffer value (57344/1000 in integer math) and divides by 1.5, so a value of
    // 254 draws about 169 pixels down.
    waveform[i] = (int)(audioBuffer[i*(pages*1024/1000)]/1.5f);
  }
}




public void keyPressed() {
    if (key=='d') {
      debug = !debug;    
    }
  
if (key==' ') {
  
    if (files>0) {
      playSound();  
    } else {
      message = "Nothing to play!";
    }
  
}
}

public void mouseMoved () {
  // These hit boxes match those in mousePressed but only update the hint message.
  if (mouseY>38 && mouseY<239 && mouseX>19 && mouseX<1021) {
    message = "click to set start point";
  }
  if (mouseY>258 && mouseY<291) {
    if (mouseX>24 && mouseX<501) {
      message = "click to select a voice";
    }
    
    if (mouseX>790 && mouseX<855) {
      message = "click to save D8 kit to disk";
    }
    if (mouseX>859 && mouseX<924) {
      message = "click to clear kit";
    }
    if (mouseX>946) {
    }
  }
}

public void mouseDragged() {
  
 
  // Maps x 73..427 to a tune value from 0 to about 1.77.
  if (mouseX>73 && mouseX<427) {
    tune = (-73+mouseX);
      tune /= 200;
    }
  if (mouseX>19 && mouseX<1021 && drawing) { 
    // The end only follows the drag to the right of the start, so a drag never makes a negative
    // span.
    if ((mouseX-20) > toPixels(in[selectedVoice])) {
    out[selectedVoice] = toSamples(mouseX-20);
  }
   }
}

public void mouseReleased() {
  
  tuning = false;
  if (drawing) {
    drawing = false;
    message = "out point set!";
    println("out set to:"+out[selectedVoice] + " samples");
  }
  
}

public void mousePressed() {
  // A press in the waveform area starts a new span at that column; mouseDragged then moves its end
  // while drawing stays true.
  if (mouseY>38 && mouseY<239 && mouseX>19 && mouseX<1021) {
    message = "drag to end point and release mouse button";
    drawing = true;
    in[selectedVoice] = toSamples(mouseX-20);
    out[selectedVoice] = in[selectedVoice];
    println("in set to:"+in[selectedVoice] + " samples");
  }
  
  if (mouseY>258 && mouseY<291) {
    if (mouseX>24 && mouseX<501) {
      // Voice buttons are 70 pixels wide from x=25, e.g. mouseX 200 gives 175/70 = index 2, shown
      // as voice 3.
      selectedVoice =  (mouseX-25)/70;
      message = "voice " + (selectedVoice+1) + " selected";
      playSound();
    }
    
    if (mouseX>790 && mouseX<855) {
      // Processing calls fileSelected by this name once the dialog closes.
      selectOutput("Select a file to write to:", "fileSelected");
    }
    if (mouseX>859 && mouseX<924) {
      // Clearing resets the file count, silences the buffer to 127 and zeroes every span.
      files = 0;
      for (int i = 0; i< audioBuffer.length; i++) {
        audioBuffer[i] = 127;
      }
      for (int i = 0; i< 7; i++) {
        in[i] = out[i] = 0;
      }
      renderWaveform();
      message = "kit cleared OK! ";
    }
    // The sending flag keeps a second upload from starting while one runs.
    if (mouseX>946 && mouseX<1011 && !sending) {
      sendAudio(); 
    }
  }
}

public void fileSelected(File selection) {
  if (selection != null) {
    
  
  // Writes the text layout that dropEvent reads back: 14 span lines followed by each buffer value
  // truncated to an int.
  String [] output = new String[audioBuffer.length+14];
  
  for (int j = 0; j<7; j++) {
    
    output[j] = str(in[j]);
  }
  for ( int j = 7; j< 14; j++) {
    output[j] = str(out[j-7]);
  }
  for (int i = 0; i < audioBuffer.length; i++ ) {
  output[i+14] = str((int)audioBuffer[i]);
  
  }
  // The .d8 extension is always appended to the chosen path.
  saveStrings(selection.getAbsolutePath() + ".d8", output);
  message = "kit saved! (" + selection.getAbsolutePath() + ".d8)";
  
  
  }
}

String modem = "tty.usbmodem";
public void sendAudio() {
  
  int deviceNumber = -1; 
      
  // The last listed port whose name contains modem is the one used.
  for( int i = 0; i < Serial.list().length; i++) {
      String device = Serial.list()[i];
      println( device );
      if( device.contains( modem)) {  
        println("FOUND DETON8! port: " + i ); 
        deviceNumber = i;
      }
    }
    
  
  if (deviceNumber > -1) {
  
  sending = true;
    
  myPort = new Serial( this, Serial.list()[deviceNumber], 200000000);

  
  noDevice = false;
  
 myPort.write( 'R');
  
  audioIndex = 0;
 
  // each page holds 512 sample pairs, one from each half of the buffer
  for( int p = 0; p< pages/2; p++) {
    
    // Each of the 28 pages waits for a byte from the device, then sends 512 pairs: a value from
    // the first half of the buffer and the value 28672 samples later, stepping audioIndex by two.
    handShake();
    
    for( int i = 0; i< 512; i++ ) {
      myPort.write( (byte) audioBuffer[audioIndex] );
      myPort.write( (byte) audioBuffer[audioIndex+((pages*1024)/2)] );
      audioIndex +=2;
    }
    
    println("Page " + p + " written OK");
  }

  // Spans go last as 16-bit big-endian pairs, all seven starts then all seven ends; e.g. 28672 is
  // sent as 112 then 0.
  for( int j = 0; j<7; j++ ) {
      byte msb= (byte) (in[j]>>8);
      
      myPort.write( msb);
    
      byte lsb = (byte) in[j];
      
      myPort.write( lsb);

    }
  

    for( int j = 0; j<7; j++ ) {
      byte msb= (byte) (out[j]>>8);
      
      myPort.write( msb);
    
      byte lsb = (byte) out[j];
      
      myPort.write( lsb);

    }

    message = "Kit uploaded successfully!";
    myPort.stop();
    
  } else {
    println("!!!DETON8 NOT FOUND!!!");
    noDevice = true;
  }
  // Cleared on both paths so the upload button works again.
  sending = false;
}

public void handShake() {
  // Blocks until at least one byte is available, then consumes one byte as the go-ahead for the
  // next page.
  while (myPort.available()==0) {
      delay(1);
    if (myPort.available()>1) {
      myPort.read();
    }
  }
  myPort.read();
}

public void playSound() {

  // Plays nothing for an empty or reversed span.
  if(out[selectedVoice]-in[selectedVoice]>0) {   
    float [] audio = new float[out[selectedVoice]-in[selectedVoice]];
    float fadeIn = 0, fadeOut = 1;
    for (int i = 0; i< audio.length; i++) {
      
      // Stops reading at pages*1024, so the buffer's extra last slot is never played.
      if (i + in[selectedVoice] < pages*1024) {
        // Dividing by 255 maps the stored values to about 0..1; the first 1000 samples ramp up and
        // the last 999 ramp down in 0.001 steps, softening the span's edges.
        audio[i] = audioBuffer[i+in[selectedVoice]]/255.0f;
        if (fadeIn<1) {
          fadeIn +=0.001f;
          audio[i] *=fadeIn;
        }
        if (i>audio.length-1000) {
          if (fadeOut>0) {
            fadeOut-=0.001f;
          }
          audio[i] *=fadeOut;
        }
      }
    }  
    // Describes the data as 30000 Hz, 8-bit, mono, unsigned, big-endian.
    AudioFormat format = new AudioFormat(30000, 8, 1, false, false);
    
    // Closes the previous sample before replacing it, so only one Minim sample is held.
    if (wave != null) wave.close();
    wave = minim.createSample(audio, format, 512);
    wave.stop();
    delay(20);
    wave.trigger();
    delay(20);
  }
}

//methods for converting to Pixels or samples;

public int toPixels(int input) {
  // Maps a buffer position to one of 1000 screen columns, e.g. 28672 gives 500.
  return (int) map(input, 0, pages*1024, 0, 1000);
}

public int toSamples(int input) {
  // Inverse of toPixels: column 500 gives 500*57344/1000 = 28672; the product stays within int
  // range for columns up to 1000.
  return input*(pages*1024)/1000;
}



static public void main(String[] passedArgs) {
    // The name must match this class for PApplet.main to find it.
    String[] appletArgs = new String[] { "deton8_editorR2" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

@Override
public void settings() {
	// The mouse hit boxes and the 1000-column waveform at x=20 assume this 1040 by 309 window.
	size(1040, 309);
}
}
