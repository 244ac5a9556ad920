// Stand-in for the sDrop library's SDrop: a drop target on the sketch's window that hands each dropped file to the sketch's dropEvent(DropEvent).
package drop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {
  PApplet parent;

  public SDrop(PApplet parent) {
    this.parent = parent;
    new DropTarget((Component) parent.getSurface().getNative(), this);
  }

  public void drop(DropTargetDropEvent event) {
    event.acceptDrop(DnDConstants.ACTION_COPY);
    try {
      Method dropEvent = parent.getClass().getMethod("dropEvent", DropEvent.class);
      // Handles files only; sDrop also delivers dropped text and URLs.
      for (Object file : (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
        dropEvent.invoke(parent, new DropEvent((File) file));
      }
      event.dropComplete(true);
    } catch (Exception e) {
      e.printStackTrace();
      event.dropComplete(false);
    }
  }
}
