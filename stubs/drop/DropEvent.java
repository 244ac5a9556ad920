// Stand-in for the sDrop library's DropEvent: one file dropped on the sketch's window.
package drop;

import java.io.File;

public class DropEvent {
  File file;

  public DropEvent(File file) {
    this.file = file;
  }

  public File file() {
    return file;
  }
}
