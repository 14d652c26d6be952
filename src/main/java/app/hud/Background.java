package app.hud;

import javax.microedition.lcdui.Image;

/**
 * A map layer drawn from tiles, with an attribute grid for the stage logic.
 *
 * new Background(tileset, mapId, attrId, variant)
 *   tileset  the image of the stage's map bank (HudScreen.tileSheet: "map01", "map35" or "map24")
 *            that holds the tiles.
 *   mapId    entry of the "data" bank: the file /data/mapId.dat.
 *   attrId   entry of the "attr" bank: the file /attr/attrId.dat; -1 means none.
 *   variant  not used.
 *
 * /data/mapId.dat (bytes):
 *   0-1  columns (big-endian)
 *   2-3  rows (big-endian)
 *   4    tile size in px (0 means 16)
 *   then one or more layers of columns * rows bytes, row by row. Layer 0 is drawn by update();
 *   layer k (k >= 1) is frame 20 + k, drawn by setFrame(20 + k). Byte 0 is an empty cell; byte b
 *   (1..255) is tile b of the tile image, counted from 1 along its rows of tile-size cells.
 *   width = columns * tile size, height = rows * tile size.
 *
 * /attr/attrId.dat: one byte per 8 x 8 cell, row by row, width / 8 cells a row. Codes: 0 empty;
 *   LevelScene: 1, 2, 4 solid (HudScreen.isSolidType), 1..3 stop shots, 2 wall, 4 walk-behind;
 *   PlayScene: 3 kill, 5 hurt, 6 start the climb.
 *
 * A missing map file leaves the layer empty, sized from SIZES (what each stage needs); a missing
 * attribute file leaves every cell 0. tiles holds 16 more zero rows below the map, so probes
 * just under the bottom edge read 0.
 */
public class Background {
  // mapId, width, height in px of every map the stages build.
  private static final int[] SIZES = {
      6, 1264, 320, 7, 2496, 320, 8, 1224, 320, 9, 2496, 320, 10, 1264, 320, 11, 208, 320, 12, 208, 320,
      16, 208, 2880, 17, 208, 640, 18, 208, 2880, 19, 208, 640,
      35, 3200, 320, 36, 480, 320, 37, 3200, 320, 38, 480, 320, 39, 3200, 320, 40, 10000, 240,
      42, 208, 208, 43, 208, 224, 46, 208, 2880, 47, 208, 2880 };

  // Screen position of the map's top-left corner.
  public int x, y;
  public int width = 208, height = 208;
  // The attribute grid: columns cells a row, tiles[(py / 8) * columns + px / 8].
  public int columns;
  public int[] tiles;

  private final int tileset;
  private int tileSize = 16, mapColumns, mapRows, layers;
  private byte[] map;
  private Image sheet;
  private boolean sheetMissing;

  public Background(int tileset, int mapId, int attrId, int variant) {
    this.tileset = tileset;
    for (int i = 0; i < SIZES.length; i += 3) {
      if (SIZES[i] == mapId) {
        width = SIZES[i + 1];
        height = SIZES[i + 2];
      } 
    } 
    try {
      byte[] data = ((HudScreen.dataSheet != null) ? HudScreen.dataSheet : new unnamed.ImageBank("data", 48, 0)).getData(mapId);
      int cols = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
      int rows = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
      int size = data[4] & 0xFF;
      if (size == 0)
        size = 16; 
      if (cols > 0 && rows > 0) {
        mapColumns = cols;
        mapRows = rows;
        tileSize = size;
        map = data;
        layers = (data.length - 5) / (cols * rows);
        width = cols * size;
        height = rows * size;
      } 
    } catch (Exception e) {
      unnamed.Log.error("map missing: ", String.valueOf(mapId));
    } 
    columns = Math.max(1, width / 8);
    int rows = Math.max(1, height / 8);
    tiles = new int[columns * (rows + 16)];
    if (attrId < 0)
      return; 
    try {
      byte[] attr = ((HudScreen.attrSheet != null) ? HudScreen.attrSheet : new unnamed.ImageBank("attr", 13, 0)).getData(attrId);
      for (int i = 0; i < attr.length && i < tiles.length; i++)
        tiles[i] = attr[i] & 0xFF; 
    } catch (Exception e) {
      unnamed.Log.error("attr missing: ", String.valueOf(attrId));
    } 
  }

  // Draws the base layer at x, y.
  public void update() {
    drawLayer(0);
  }

  // Drawing reads x and y directly, so nothing is derived from them here.
  public void tick() {}

  // Draws frame n (21 and up) at x, y, at once; a frame the map lacks draws nothing.
  public void setFrame(int n) {
    if (n >= 21)
      drawLayer(n - 20); 
  }

  private void drawLayer(int layer) {
    if (map == null || layer >= layers)
      return; 
    if (sheet == null && !sheetMissing && HudScreen.tileSheet != null) {
      sheet = HudScreen.tileSheet.getImage(tileset);
      sheetMissing = sheet == null;
    } 
    if (sheet == null)
      return; 
    int sheetColumns = sheet.getWidth() / tileSize;
    int sheetRows = sheet.getHeight() / tileSize;
    if (sheetColumns <= 0)
      return; 
    int firstColumn = (x < 0) ? -x / tileSize : 0;
    int lastColumn = Math.min(mapColumns - 1, (207 - x) / tileSize);
    int firstRow = (y < 0) ? -y / tileSize : 0;
    int lastRow = Math.min(mapRows - 1, (207 - y) / tileSize);
    if (207 - x < 0 || 207 - y < 0)
      return; 
    int base = 5 + layer * mapColumns * mapRows;
    for (int row = firstRow; row <= lastRow; row++) {
      for (int column = firstColumn; column <= lastColumn; column++) {
        int cell = (map[base + row * mapColumns + column] & 0xFF) - 1;
        if (cell < 0 || cell / sheetColumns >= sheetRows)
          continue; 
        unnamed.SpriteRenderer.drawRegion(sheet, x + column * tileSize, y + row * tileSize, cell % sheetColumns * tileSize,
            cell / sheetColumns * tileSize, tileSize, tileSize, 20);
      } 
    } 
  }
}
