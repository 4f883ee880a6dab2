/*
 * Holds per-group, per-entry sprite layout tables (cell sizes, cell counts, run-length repeat
 * patterns and seven-short overlay records), which subclasses draw through the abstract paint and
 * tile methods. The tables are sized in three steps, each needing the one before. The constructor
 * sizes the outer arrays by group count, allocateRow sizes one group's rows, and allocateCells
 * sizes one row's cells. maxCellWidth and maxCellHeight hold the largest size over all groups and
 * are recomputed on every single-cell set. Loading goes through a ChunkReader controller chained
 * onto the superclass controller, and onReset nulls most tables, as ProgressBar.build does after
 * copying its images.
 */
package unnamed;

public abstract class AnimatedSprite extends Scene {

   public long seed;
   /**
    * Kept current by setCellHeight, which rescans every group rather than comparing with the new
    * value alone.
    */
   public int maxCellHeight = 0;
   public int maxCellWidth = 0;
   public int currentRow = 0;
   public int currentCol = 0;
   public int currentFrame = 0;
   public byte status = 0;
   public byte selectedIndex = -1;
   public short[] extra = null;
   public short[] imageIds = null;
   public short[] overlayIds = null;
   public short[][] cellWidths = null;
   public short[][] cellHeights = null;
   public int[][] cellCounts = null;
   public byte[][] frameCounts = null;
   public int[][] atlasOrigins = null;
   public byte[][] directions = null;
   public int[][] rawValues = null;
   public byte[][] transforms = null;
   public int[] mapPosition = new int[2];
   /**
    * Indexed by group, entry and cell, then a flat record of seven shorts per slot, as written by
    * copyRecord and setRecordValues.
    */
   public short[][][][] overlays = null;
   public int[][] anchors = null;
   /**
    * Run length of each cell in an entry's pattern; findCellIndex walks these to map a position to
    * a cell.
    */
   public byte[][][] cellRepeats = null;
   public short[][][] frameCells = null;
   public short offsetX;
   public short offsetY;
   public int[] xs;
   public int[] ys;
   public byte channel;
   public short[] rangeStarts;
   public short[] rangeEnds;
   public byte mode;
   public long checksum;
   public int[][] percentValues = null;

   public AnimatedSprite() {
      this.allocateArrays(1);
   }

   public AnimatedSprite(int size) {
      this.allocateArrays(size);
   }

   /**
    * Only the outer dimension is created, so every inner row stays null until allocateRow fills
    * that group.
    */
   private void allocateArrays(int size) {
      this.cellRepeats = new byte[size][][];
      this.frameCells = new short[size][][];
      this.overlays = new short[size][][][];
      this.anchors = new int[size][];
      this.cellCounts = new int[size][];
      this.frameCounts = new byte[size][];
      this.atlasOrigins = new int[size][];
      this.directions = new byte[size][];
      this.rawValues = new int[size][];
      this.percentValues = new int[size][];
      this.transforms = new byte[size][];
      this.currentRow = 0;
      this.currentCol = 0;
      this.imageIds = new short[size];
      this.overlayIds = new short[size];
      this.cellWidths = new short[size][];
      this.cellHeights = new short[size][];
      this.objectType = 1;
   }

   public ChainNode createController() {
      // The new ChunkReader takes the superclass controller as its parent, so ChainNode.load reads
      // the parent's part of the stream before this one; loadGroup later casts this field back to
      // ChunkReader.
      this.controller = new ChunkReader((byte)1, super.createController(), this);
      return this.controller;
   }

   public final void setCellWidth(int group, int index, short value) {
      this.cellWidths[group][index] = value;
      // A full rescan also lowers the maximum correctly when the largest width is overwritten with
      // a smaller one.
      this.maxCellWidth = this.findMaxCellWidth();
   }

   public final void setCellHeight(int group, int index, short value) {
      this.cellHeights[group][index] = value;
      this.maxCellHeight = this.findMaxCellHeight();
   }

   /**
    * Replaces every per-row table of the group with fresh arrays of equal length; overlays and
    * cellRepeats rows get null inner arrays until allocateCells runs for each index.
    */
   public final void allocateRow(int group, int size) {
      this.cellCounts[group] = new int[size];
      this.frameCounts[group] = new byte[size];
      this.atlasOrigins[group] = new int[size];
      this.directions[group] = new byte[size];
      this.rawValues[group] = new int[size];
      this.percentValues[group] = new int[size];
      this.transforms[group] = new byte[size];
      this.overlays[group] = new short[size][][];
      this.anchors[group] = new int[size];
      this.cellWidths[group] = new short[size];
      this.cellHeights[group] = new short[size];
      this.cellRepeats[group] = new byte[size][];
   }

   /**
    * Every new cell starts with a run length of one, so positions map one to one onto cells until
    * cellRepeats change.
    */
   public final void allocateCells(int group, int index, int count) {
      this.cellCounts[group][index] = count;
      this.overlays[group][index] = new short[count][];
      this.cellRepeats[group][index] = new byte[count];

      for(int i = 0; i < count; ++i) {
         this.cellRepeats[group][index][i] = 1;
      }

   }

   public final int getCellCount(int group, int index) {
      return this.cellCounts[group][index];
   }

   // each record holds seven shorts per slot
   public final void copyRecord(int group, int index, int cell, int slot, short[] values) {
      // allocateCells leaves each cell's record array null, so it must be assigned, with room for
      // slot * 7 + 7 shorts, before this call.
      System.arraycopy(values, 0, this.overlays[group][index][cell], slot * 7, 7);
   }

   /**
    * Uses the same layout as copyRecord, so slot 2 writes indices 14 to 20; the transform byte is
    * widened to a short at offset 6.
    */
   public final void setRecordValues(int group, int index, int cell, int slot, short srcX, short srcY, short width, short height, short destX, short destY, byte transform) {
      this.overlays[group][index][cell][slot * 7 + 0] = srcX;
      this.overlays[group][index][cell][slot * 7 + 1] = srcY;
      this.overlays[group][index][cell][slot * 7 + 2] = width;
      this.overlays[group][index][cell][slot * 7 + 3] = height;
      this.overlays[group][index][cell][slot * 7 + 4] = destX;
      this.overlays[group][index][cell][slot * 7 + 5] = destY;
      this.overlays[group][index][cell][slot * 7 + 6] = transform;
   }

   public void onReset() {
      this.imageIds = null;
      this.overlayIds = null;
      this.cellWidths = null;
      this.cellHeights = null;
      this.cellCounts = null;
      this.atlasOrigins = null;
      this.directions = null;
      this.rawValues = null;
      this.percentValues = null;
      this.transforms = null;
      this.mapPosition = null;
      this.overlays = null;
      this.cellRepeats = null;
   }

   /**
    * Integer division truncates, e.g. a raw value of 37 with total 120 gives 3700 / 120 = 30;
    * rawValues rows must be at least as long as percentValues rows, which allocateRow guarantees
    * by sizing both alike.
    */
   public final void computePercents(int total) {
      int groups = this.percentValues.length;

      for(int group = 0; group < groups; ++group) {
         int length = this.percentValues[group].length;

         for(int index = 0; index < length; ++index) {
            int percent = 100 * this.rawValues[group][index] / total;
            this.percentValues[group][index] = percent;
         }
      }

   }

   public final int findMaxCellHeight() {
      short max = 0;
      // Groups not yet allocated are skipped, and the result is 0 when there are no tables or no
      // positive height.
      if(this.cellHeights != null) {
         int groups = this.cellHeights.length;

         for(int group = 0; group < groups; ++group) {
            if(this.cellHeights[group] != null) {
               int length = this.cellHeights[group].length;

               for(int index = 0; index < length; ++index) {
                  if(max < this.cellHeights[group][index]) {
                     max = this.cellHeights[group][index];
                  }
               }
            }
         }
      }

      return max;
   }

   public final int findMaxCellWidth() {
      short max = 0;
      if(this.cellWidths != null) {
         int groups = this.cellWidths.length;

         for(int group = 0; group < groups; ++group) {
            if(this.cellWidths[group] != null) {
               int length = this.cellWidths[group].length;

               for(int index = 0; index < length; ++index) {
                  if(max < this.cellWidths[group][index]) {
                     max = this.cellWidths[group][index];
                  }
               }
            }
         }
      }

      return max;
   }

   // returns the cell whose run in the pattern covers the given position, or -1
   public final byte findCellIndex(byte group, byte index, byte position) {
      // Summing the runs first bounds the walk, so a position at or past the total falls through
      // to -1.
      byte total = 0;
      byte length = (byte)this.cellRepeats[group][index].length;

      for(int i = 0; i < length; ++i) {
         total += this.cellRepeats[group][index][i];
      }

      byte counted = 0;
      byte cell = 0;

      // With repeats {2, 0, 3}, positions 0 and 1 give cell 0, the zero run is skipped, and
      // positions 2 to 4 give cell 2; position 3 is matched on the second pass of cell 2's run.
      while(counted < total) {
         int run;
         if((run = this.cellRepeats[group][index][cell]) == 0) {
            ++cell;
         } else {
            while(run > 0) {
               if(counted == position) {
                  return cell;
               }

               ++counted;
               --run;
               if(run == 0) {
                  ++cell;
               }
            }
         }
      }

      return -1;
   }

   public abstract void paintCell(Object target, int x, int y);

   public abstract void paint(Object target, int group, int entry, int frame, int destX, int destY);

   public final boolean loadGroup(AnimatedSprite[] world, int index, short group, boolean singleFrame, boolean createOverlay, boolean compose, Listener listener) {
      // Relies on controller being the ChunkReader that createController installs; any other
      // controller type fails the cast.
      return ((ChunkReader)this.controller).resetCache(world, index, group, singleFrame, createOverlay, compose, listener);
   }

   public abstract void dropImages(short group);

   public abstract Object getTile(byte group, byte index, byte frame);
}
