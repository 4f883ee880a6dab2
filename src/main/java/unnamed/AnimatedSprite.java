package unnamed;

public abstract class AnimatedSprite extends Scene {

   public long seed;
   public int secondaryMax = 0;
   public int primaryMax = 0;
   public int currentRow = 0;
   public int currentCol = 0;
   public int count = 0;
   public byte status = 0;
   public byte selectedIndex = -1;
   public short[] columnIds = null;
   public short[] rowIds = null;
   public short[] extraIds = null;
   public short[][] primaryValues = (short[][])null;
   public short[][] secondaryValues = (short[][])null;
   public int[][] cellCounts = (int[][])null;
   public byte[][] rowCounts = (byte[][])null;
   public int[][] scores = (int[][])null;
   public byte[][] flags = (byte[][])null;
   public int[][] rawValues = (int[][])null;
   public byte[][] types = (byte[][])null;
   public int[] pair = new int[2];
   public short[][][][] records = (short[][][][])null;
   public int[][] extraCounts = (int[][])null;
   public byte[][][] patterns = (byte[][][])null;
   public short[][][] shortBlocks = (short[][][])null;
   public short offsetX;
   public short offsetY;
   public int[] xs;
   public int[] ys;
   public byte channel;
   public short[] rangeStarts;
   public short[] rangeEnds;
   public byte mode;
   public long checksum;
   public int[][] percentValues = (int[][])null;

   public AnimatedSprite() {
      this.allocateArrays(1);
   }

   public AnimatedSprite(int size) {
      this.allocateArrays(size);
   }

   /**
    * Each top-level table gets one slot per group; rows are filled later by allocateRow.
    */
   private void allocateArrays(int size) {
      this.patterns = new byte[size][][];
      this.shortBlocks = new short[size][][];
      this.records = new short[size][][][];
      this.extraCounts = new int[size][];
      this.cellCounts = new int[size][];
      this.rowCounts = new byte[size][];
      this.scores = new int[size][];
      this.flags = new byte[size][];
      this.rawValues = new int[size][];
      this.percentValues = new int[size][];
      this.types = new byte[size][];
      this.currentRow = 0;
      this.currentCol = 0;
      this.rowIds = new short[size];
      this.extraIds = new short[size];
      this.primaryValues = new short[size][];
      this.secondaryValues = new short[size][];
      this.objectType = 1;
   }

   public ChainNode createController() {
      this.controller = new ChunkReader((byte)1, super.createController(), this);
      return this.controller;
   }

   public final void setPrimary(int group, int index, short value) {
      this.primaryValues[group][index] = value;
      // The cached maximum is rescanned over all groups on every set.
      this.primaryMax = this.maxPrimary();
   }

   public final void setSecondary(int group, int index, short value) {
      this.secondaryValues[group][index] = value;
      // Despite its name, clearInternal only computes the largest secondary value; nothing is
      // cleared.
      this.secondaryMax = this.clearInternal();
   }

   /**
    * All per-group tables are replaced together, dropping any cells allocated before for this
    * group.
    */
   public final void allocateRow(int group, int size) {
      this.cellCounts[group] = new int[size];
      this.rowCounts[group] = new byte[size];
      this.scores[group] = new int[size];
      this.flags[group] = new byte[size];
      this.rawValues[group] = new int[size];
      this.percentValues[group] = new int[size];
      this.types[group] = new byte[size];
      this.records[group] = new short[size][][];
      this.extraCounts[group] = new int[size];
      this.primaryValues[group] = new short[size];
      this.secondaryValues[group] = new short[size];
      this.patterns[group] = new byte[size][];
   }

   /**
    * Every new cell starts with a run length of one, so positions map one to one onto cells until
    * patterns change.
    */
   public final void allocateCells(int group, int index, int count) {
      this.cellCounts[group][index] = count;
      this.records[group][index] = new short[count][];
      this.patterns[group][index] = new byte[count];

      for(int i = 0; i < count; ++i) {
         this.patterns[group][index][i] = 1;
      }

   }

   public final int getCellCount(int group, int index) {
      return this.cellCounts[group][index];
   }

   // each record holds seven shorts per slot
   public final void copyRecord(int group, int index, int record, int slot, short[] values) {
      // Copies the first seven values; values must have at least seven entries.
      System.arraycopy(values, 0, this.records[group][index][record], slot * 7, 7);
   }

   public final void setRecordValues(int group, int index, int record, int slot, short v0, short v1, short v2, short v3, short v4, short v5, byte v6) {
      this.records[group][index][record][slot * 7 + 0] = v0;
      this.records[group][index][record][slot * 7 + 1] = v1;
      this.records[group][index][record][slot * 7 + 2] = v2;
      this.records[group][index][record][slot * 7 + 3] = v3;
      this.records[group][index][record][slot * 7 + 4] = v4;
      this.records[group][index][record][slot * 7 + 5] = v5;
      this.records[group][index][record][slot * 7 + 6] = v6;
   }

   /**
    * Drops the loaded tables; afterwards setters, allocators and readers of these arrays fail
    * until arrays are allocated again.
    */
   public void onReset() {
      this.rowIds = null;
      this.extraIds = null;
      this.primaryValues = (short[][])null;
      this.secondaryValues = (short[][])null;
      this.cellCounts = (int[][])null;
      this.scores = (int[][])null;
      this.flags = (byte[][])null;
      this.rawValues = (int[][])null;
      this.percentValues = (int[][])null;
      this.types = (byte[][])null;
      this.pair = null;
      this.records = (short[][][][])null;
      this.patterns = (byte[][][])null;
   }

   /**
    * Stores each raw value as a whole percentage of total, truncated; total must be nonzero. For
    * example, raw 37 of total 200 gives 18.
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

   public final int clearInternal() {
      // Starts at zero, so negative entries never lower the result and an empty or null table
      // yields 0.
      short max = 0;
      if(this.secondaryValues != null) {
         int groups = this.secondaryValues.length;

         for(int group = 0; group < groups; ++group) {
            if(this.secondaryValues[group] != null) {
               int length = this.secondaryValues[group].length;

               for(int index = 0; index < length; ++index) {
                  if(max < this.secondaryValues[group][index]) {
                     max = this.secondaryValues[group][index];
                  }
               }
            }
         }
      }

      return max;
   }

   public final int maxPrimary() {
      short max = 0;
      if(this.primaryValues != null) {
         int groups = this.primaryValues.length;

         for(int group = 0; group < groups; ++group) {
            if(this.primaryValues[group] != null) {
               int length = this.primaryValues[group].length;

               for(int index = 0; index < length; ++index) {
                  if(max < this.primaryValues[group][index]) {
                     max = this.primaryValues[group][index];
                  }
               }
            }
         }
      }

      return max;
   }

   // returns the cell whose run in the pattern covers the given position, or -1
   public final byte findCellIndex(byte group, byte index, byte position) {
      // Byte sums, so the runs of one index must total at most 127.
      byte total = 0;
      byte length = (byte)this.patterns[group][index].length;

      for(int i = 0; i < length; ++i) {
         total += this.patterns[group][index][i];
      }

      byte counted = 0;
      byte cell = 0;

      while(counted < total) {
         int run;
         if((run = this.patterns[group][index][cell]) == 0) {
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

   public abstract void paint(Object target, int x, int y, int width, int height, int anchor);

   public final boolean traverse(AnimatedSprite[] maps, int index, short id, boolean firstFlag, boolean secondFlag, boolean thirdFlag, Listener listener) {
      return ((ChunkReader)this.controller).resetCache(maps, index, id, firstFlag, secondFlag, thirdFlag, listener);
   }

   public abstract void update(short value);

   public abstract Object getTile(byte group, byte index, byte frame);
}
