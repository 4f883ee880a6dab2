/*
 * Fills the path finder's four-point border with the outline of a diamond-shaped map. The outline
 * comes from the tile grid's half-tile sizes, terrain dimensions and pixel extent. paint is the
 * entry point, and scene kinds other than 4 leave the border untouched.
 */
package unnamed;

public final class MapBorderPainter {
    public PathFinder pathFinder;
    private TileGrid map = null;

    public MapBorderPainter(PathFinder pathFinder, TileGrid layer) {
        this.pathFinder = pathFinder;
        this.map = layer;
    }

    private void drawBorder() {
        switch (map.sceneKind) {
            case 4: {
                int borderX = map.halfTileWidth * map.terrain.length;
                int borderY = map.halfTileHeight * map.terrain[0].length;
                int borderBottom = map.halfTileHeight * map.terrain.length;

                // The second setPoint argument is the horizontal one, as in TileGrid.fillQuad, so
                // the points run top, right, bottom, left.
                pathFinder.border.setPoint(0, (short) 0, (short) borderX);
                pathFinder.border.setPoint(1, (short) borderY, (short) map.pixelWidth);
                pathFinder.border.setPoint(2, (short) map.pixelHeight, (short) (map.pixelWidth - borderX));
                pathFinder.border.setPoint(3, (short) borderBottom, (short) 0);

                break;
            }
        }
    }

    public final void paint() {
        drawBorder();
    }
}
