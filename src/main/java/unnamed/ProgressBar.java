/*
 * Builds a tiled bar image and two frame-strip images from one shared sprite, then paints the bar
 * with a fill whose length follows value against max. build must run first: it fixes the cell
 * sizes and cached images that paint reads. setValue, onKeyUp and the unframed build recompute
 * fullCount and partialCount, and paint draws that many quarter-bar groups from fullImage and
 * single cells from partialImage. All bars share the static sprite ids and renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar implements Listener {

   private static final short DEFAULT_SIZE = 10;
   private Image barImage = null;
   private Image partialImage = null;
   private Image fullImage = null;
   public byte row = 0;
   private short cellCount = 0;
   private short groupSize = 0;
   public int max = 0;
   public int value = 0;
   private short cellWidth = 0;
   private short groupWidth = 0;
   private short totalWidth = 0;
   public short height = 0;
   public short width = 0;
   private short cellHeight = 0;
   private short offsetX = 0;
   private short offsetY = 0;
   private int partialCount = 0;
   private int fullCount = 0;
   private byte mode;
   private static short spriteId = 0;
   private static short groupIndex = 0;
   private static short borderRow = 0;
   private static short fillRow = 0;
   private static byte fillFrame = 0;
   /**
    * Shared by every bar and used only by paint, which points it at the current Graphics on each
    * call.
    */
   private static TileRenderer renderer = (TileRenderer)GameObject.createInstance(new Byte((byte)20));

   /**
    * Only the first bar constructed fixes the tile source; later arguments are ignored while
    * spriteId stays nonzero.
    */
   public ProgressBar(short spriteId, short groupIndex, short borderRow, short fillRow, byte fillFrame) {
      // the tile source is shared by all bars and only set once
      if (ProgressBar.spriteId == 0) {
         ProgressBar.spriteId = spriteId;
         ProgressBar.groupIndex = groupIndex;
         ProgressBar.borderRow = borderRow;
         ProgressBar.fillRow = fillRow;
         ProgressBar.fillFrame = fillFrame;
      }

   }

   public final void build(int max, short width, byte row, boolean framed, byte borderAlpha, byte fillAlpha, byte stripAlpha) {
      // The sprite is looked up by the shared record id; listeners are cleared so loading it does
      // not notify anyone.
      AnimatedSprite sprite = (AnimatedSprite)(SaveStore.getInstance().loadRecord(spriteId, false));
      sprite.controller.handleEvent(null);
      sprite.dispatch(null);
      this.row = row;
      this.max = max;
      this.width = width;
      // Width and bar height come from the border row, cellHeight from the fill row, so a shorter
      // fill is centred by offsetY below.
      this.cellWidth = sprite.cellWidths[groupIndex][borderRow];
      this.height = sprite.cellHeights[groupIndex][borderRow];
      this.cellHeight = sprite.cellHeights[groupIndex][fillRow];
      TileRenderer barBuffer;
      if(framed) {
         // The framed layout reserves one cell width at each end, so the fill area starts at
         // cellWidth and is two cells narrower than the bar.
         this.totalWidth = (short)(width - 2 * this.cellWidth);
         this.cellCount = (short)(this.totalWidth / this.cellWidth);
         // Framed example: width 100 and cellWidth 8 give totalWidth 84, cellCount 10, groupSize 2
         // and groupWidth 16, so a full group covers a quarter of the fill cells.
         this.groupSize = (short)(this.cellCount / 4);
         this.groupWidth = (short)(this.cellWidth * this.groupSize);
         barBuffer = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
         barBuffer.setSize(width, this.height);
         short x = 0;
         short cellsAcross = (short)(width / this.cellWidth);
         // Edge chunks take a tenth of the cells that fit across; under ten cells this is zero and
         // the line below takes one instead.
         short chunkCells = (short)(cellsAcross * 10 / 100);
         if(chunkCells < 1) {
            chunkCells = 1;
         }
         TileRenderer edgeChunk = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
         edgeChunk.setSize(chunkCells, this.height);
         Image tileImg = (Image)sprite.getTile((byte)groupIndex, (byte)borderRow, (byte)0);

         for(int i = 0; i < chunkCells; ++i) {
            edgeChunk.drawTile(tileImg, 0, 0, this.cellWidth, this.height, x, 0, 0, borderAlpha);
            x += this.cellWidth;
         }

         // Single border cells are drawn first, then the prebuilt chunk image is stamped
         // chunkCount times after them, each stamp advancing by chunkCells.
         short chunkCount = (short)(cellsAcross / chunkCells);
         short x2 = 0;
         int leftover = (width - chunkCells * chunkCount) / this.cellWidth;

         for(int i = 0; i < leftover; ++i) {
            barBuffer.drawTile(tileImg, 0, 0, this.cellWidth, this.height, x2, 0, 0, borderAlpha);
            x2 += this.cellWidth;
         }

         Image chunkImg = (Image)edgeChunk.toImage();
         edgeChunk.release();

         for(int i = 0; i < chunkCount; ++i) {
            barBuffer.drawTile(chunkImg, 0, 0, chunkCells, this.height, x2, 0, 0, borderAlpha);
            x2 += chunkCells;
         }

         this.offsetX = this.cellWidth;
         // E.g. height 12 and cellHeight 8 place the fill 2 pixels down.
         this.offsetY = (short)((this.height - this.cellHeight) / 2);
         // Fill chunks span a tenth of cellCount and are also used as a pixel width; with fewer
         // than ten cells this is zero and the line below takes one instead.
         short fillCells = (short)(this.cellCount * 10 / 100);
         if(fillCells < 1) {
            fillCells = 1;
         }
         short fillCount = (short)(this.cellCount / fillCells);
         TileRenderer fillChunk = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
         fillChunk.setSize(fillCells, this.cellHeight);
         short fillX = 0;
         Image fillImg = (Image)sprite.getTile((byte)groupIndex, (byte)fillRow, fillFrame);

         for(int i = 0; i < fillCells; ++i) {
            fillChunk.drawTile(fillImg, 0, 0, this.cellWidth, this.cellHeight, fillX, 0, 0, fillAlpha);
            fillX += this.cellWidth;
         }

         short x1 = this.cellWidth;
         short y1 = this.offsetY;
         int fillLeftover = (this.totalWidth - fillCells * fillCount) / this.cellWidth;

         for(int i = 0; i < fillLeftover; ++i) {
            // Leftover single fill cells use borderAlpha, while the chunk stamps below use
            // fillAlpha.
            barBuffer.drawTile(fillImg, 0, 0, this.cellWidth, this.cellHeight, x1, y1, 0, borderAlpha);
            x1 += this.cellWidth;
         }

         Image fillChunkImg = (Image)fillChunk.toImage();
         fillChunk.release();

         for(int i = 0; i < fillCount; ++i) {
            barBuffer.drawTile(fillChunkImg, 0, 0, fillCells, this.cellHeight, x1, y1, 0, fillAlpha);
            x1 += fillCells;
         }
      } else {
         // The unframed bar has no border: it is cellCount fill tiles from x 0. Only this branch
         // calls updateSegments, so a framed bar keeps its previous fill counts until setValue or
         // onKeyUp.
         this.totalWidth = width;
         this.cellCount = (short)(this.totalWidth / this.cellWidth);
         this.groupSize = (short)(this.cellCount / 4);
         this.groupWidth = (short)(this.cellWidth * this.groupSize);
         this.updateSegments();
         barBuffer = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
         barBuffer.setSize(width, this.height);
         short x1 = 0;
         this.offsetX = 0;
         this.offsetY = 0;
         Image tileImg = (Image)sprite.getTile((byte)groupIndex, (byte)fillRow, fillFrame);

         for(int i = 0; i < this.cellCount; ++i) {
            barBuffer.drawTile(tileImg, 0, 0, this.cellWidth, this.cellHeight, x1, 0, 0, fillAlpha);
            x1 += this.cellWidth;
         }
      }

      this.barImage = (Image)barBuffer.toImage();
      barBuffer.release();
      // Each frame of the fill row becomes one horizontal strip, stacked top to bottom, so paint
      // picks a frame by row * cellHeight.
      byte rowCount = sprite.frameCounts[groupIndex][fillRow];
      TileRenderer fullBuffer = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
      fullBuffer.setSize(this.cellWidth * this.groupSize, this.cellHeight * rowCount);
      TileRenderer partialBuffer = (TileRenderer)GameObject.createInstance(new Byte((byte)20));
      partialBuffer.setSize(this.totalWidth, this.cellHeight * rowCount);
      short y = 0;

      for(short frame = 0; frame < rowCount; ++frame) {
         short x = 0;
         Image rowImg = (Image)sprite.getTile((byte)groupIndex, (byte)fillRow, (byte)frame);
         // partialImage holds one cell per strip, fullImage groupSize cells per strip, matching
         // the slice widths paint reads.
         partialBuffer.drawTile(rowImg, 0, 0, this.cellWidth, this.cellHeight, 0, y, 0, stripAlpha);

         for(short x2 = 0; x2 < this.groupSize; ++x2) {
            fullBuffer.drawTile(rowImg, 0, 0, this.cellWidth, this.cellHeight, x, y, 0, stripAlpha);
            x += this.cellWidth;
         }

         y += this.cellHeight;
      }

      this.partialImage = (Image)partialBuffer.toImage();
      partialBuffer.release();
      this.fullImage = (Image)fullBuffer.toImage();
      fullBuffer.release();
      // The sprite's tables are nulled once the images are cached; each build starts with its own
      // loadRecord call.
      sprite.onReset();
   }

   public final void paint(Graphics g, int x, int y) {
      renderer.setTarget(g);
      g.drawImage(this.barImage, x, y, 0);
      int drawX = this.offsetX + x;
      int drawY = this.offsetY + y;
      int srcY = this.row * this.cellHeight;

      for(int i = 0; i < this.fullCount; ++i) {
         // Whole groups are drawn first, then single cells continue from where they end.
         renderer.drawRegion(this.fullImage, 0, srcY, this.groupWidth, this.cellHeight, drawX, drawY, 0);
         drawX += this.groupWidth;
      }

      for(int i = 0; i < this.partialCount; ++i) {
         renderer.drawRegion(this.partialImage, 0, srcY, this.cellWidth, this.cellHeight, drawX, drawY, 0);
         drawX += this.cellWidth;
      }

   }

   public final void setRow(byte row) {
      this.row = row;
   }

   public final void setValue(int value) {
      this.value = value;
      // Clamps to the range 0 to max before the fill counts are recomputed.
      if(this.value < 0) {
         this.value = 0;
      } else if(this.value > this.max) {
         this.value = this.max;
      }

      this.updateSegments();
   }

   private void updateSegments() {
      // E.g. cellCount 10, groupSize 2, max 100 and value 55 give filled 5, fullCount 2 and
      // partialCount 1: two 16-pixel groups and one 8-pixel cell.
      int filled = this.cellCount * this.value / this.max;
      this.fullCount = filled / this.groupSize;
      this.partialCount = filled - this.fullCount * this.groupSize;
   }

   public final void onKeyDown(int max) {
      // The fill counts are not recomputed here, so paint shows the previous fill until setValue
      // or onKeyUp.
      this.max = max;
      this.value = 0;
   }

   public final void onKeyUp(int value) {
      // Unlike setValue, the value is used without clamping to the range 0 to max.
      this.value = value;
      this.updateSegments();
   }
}
