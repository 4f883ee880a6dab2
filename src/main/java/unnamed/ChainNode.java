/*
 * Nodes form a chain through parent links, and each operation is passed to the parent before the
 * node acts. load therefore reads the stream root first, detach clears links from the root down,
 * and handleEvent and handleUpdate return the parent's result, or true at the root.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ChainNode {

   public ChainNode parent;


   public ChainNode(ChainNode parent) {
      this.parent = parent;
   }

   public boolean handleEvent(Listener progress) {
      boolean result = true;
      if(this.parent != null) {
         result = this.parent.handleEvent(progress);
      }

      return result;
   }

   public boolean handleUpdate(Listener progress) {
      boolean result = true;
      if(this.parent != null) {
         result = this.parent.handleUpdate(progress);
      }

      return result;
   }

   public final void detach() {
      if(this.parent != null) {
         this.parent.detach();
         this.parent = null;
      }

   }

   public void load(DataInputStream is) throws IOException {
      if(this.parent != null) {
         this.parent.load(is);
      }

      this.loadSelf(is);
   }

   public abstract void loadSelf(DataInputStream is) throws IOException;
}
