/*
 * Loads one map's two tile layers and its item tables from bundled resource files, spawns the
 * objects the map marks, and draws the map around a camera each frame. The constructor reads the
 * per-map size header and builds two screen-sized offscreen images. loadMap must run before
 * render, because render and the spawn and draw helpers read the static layers that loadMap fills.
 * render clamps the camera; drawFrame then composes the base layer and direction markers, and
 * drawTiles paints items, the player and spawned units over them. After a full repaint into the
 * buffer, later frames shift the previous image and redraw only the uncovered edge strips, until
 * invalidate is called.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Fonts {

	/**
	 * Rows are chosen by Game.mapIndex, and each row holds triples of map-pixel x, map-pixel y and
	 * a direction code from 0 to 3, which drawFrame reads back to front. For example, row 3 holds
	 * three markers and row 9 holds one.
	 */
	public static final short[][] layoutTable = {
		{ (short) 40, (short) 392, (short) 0, (short) 344, (short) 984, (short) 3 },
		{ (short) 40, (short) 232, (short) 0, (short) 984, (short) 232, (short) 1 },
		{ (short) 984, (short) 248, (short) 1, (short) 632, (short) 920, (short) 3 },
		{ (short) 152, (short) 40, (short) 2, (short) 472, (short) 40, (short) 2, (short) 280, (short) 856, (short) 3 },
		{ (short) 824, (short) 40, (short) 2, (short) 104, (short) 40, (short) 2, (short) 616, (short) 936, (short) 3 },
		{ (short) 536, (short) 40, (short) 2, (short) 616, (short) 568, (short) 1 },
		{ (short) 200, (short) 136, (short) 0, (short) 984, (short) 408, (short) 1 },
		{ (short) 40, (short) 152, (short) 0, (short) 56, (short) 744, (short) 3 },
		{ (short) 136, (short) 40, (short) 2, (short) 936, (short) 376, (short) 1, (short) 392, (short) 920,
				(short) 3 },
		{ (short) 136, (short) 40, (short) 2 },
		{ (short) 56, (short) 392, (short) 0, (short) 488, (short) 40, (short) 2 },
		{ (short) 552, (short) 968, (short) 3 },
	};

	/**
	 * Read in pairs: for a base tile value v, the item id sits at index (v - 1) * 2.
	 */
	public static short[] itemIds;
	/**
	 * Indexed by overlay value minus one; drawItemGroup reads only the first sub-array of a group,
	 * as flat triples of item id, x offset and y offset.
	 */
	public static short[][][] itemGroups;

	/**
	 * Per-map table that maps an object marker -n (n at least 4) to a type id plus one, through
	 * index n - 4.
	 */
	public static short[]tileTypes;

	public static byte[][] baseTiles;

	/**
	 * Encoding used by drawTiles: above 0 is an item group plus one, -1 is the player, -128 is
	 * skipped, and other values are keys into Game.sprites.
	 */
	public static byte[][] overlayTiles;

	/**
	 * False only on maps 0 and 5, as set in loadMap.
	 */
	public static boolean combatEnabled;

	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapTileWidth;
	public static int mapTileHeight;
	/**
	 * Static, yet set by each constructor call from the screen size, not from the map.
	 */
	public static int mapBlocksWide;
	public static int mapBlocksHigh;
	private static byte mapIndex;

	/**
	 * One more than the screen holds, so that a partly scrolled tile at the far edge is still
	 * drawn.
	 */
	public int visibleCols;
	public int visibleRows;

	/**
	 * Width and height in tiles for each map, as consecutive byte pairs, filled by readHeader.
	 */
	public byte[] mapHeader = null;

	public int cameraX;
	public int cameraY;

	private int tileX;
	private int tileY;
	private int offsetX;
	private int offsetY;
	private int endTileX;
	private int endTileY;

	/**
	 * Cycles from 0 to 4 and sets how far the direction markers bob.
	 */
	private int animFrame;

	private Graphics bufferGraphics;
	private Image bufferImage;

	/**
	 * Holds a copy of the last composed frame; scrollBuffer copies it shifted into bufferImage, so
	 * source and destination are never the same image.
	 */
	private Graphics prevGraphics;
	private Image prevImage;

	private boolean needsRedraw = true;
	private int lastCameraX = 0;
	private int lastCameraY = 0;

	public TileMap() {
		readHeader();

		// Ceiling division by the 16-pixel tile: a 180-pixel width gives 11 with remainder 4, so
		// 12 blocks and 13 visible columns.
		mapBlocksWide = Game.screenWidth / 16;
		mapBlocksHigh = Game.screenHeight / 16;

		if (Game.screenWidth % 16 != 0) {
			mapBlocksWide++;
		}

		if (Game.screenHeight % 16 != 0) {
			mapBlocksHigh++;
		}

		visibleCols = mapBlocksWide + 1;
		visibleRows = mapBlocksHigh + 1;

		invalidate();
		createBuffers();
	}

	public final void loadMap(int mapNumber, boolean restore_state) {
		try {
			// Clears the buffers to black and forces the next frame to repaint fully, since the
			// old image belongs to the previous map.
			invalidate();
			clearBuffers();
			mapIndex = (byte) mapNumber;

			switch (mapIndex) {
			case 0:
			case 5:
				combatEnabled = false;
				break;
			default:
				combatEnabled = true;
				break;
			}
			// loadItems must come first, because the spawning inside loadTiles reads the tileTypes
			// table that loadItems selects.
			loadItems();
			loadTiles(restore_state);
		} catch (Exception e) {
			System.out.println("loadMap error = " + e.toString());
		}
	}

	private void loadTiles(boolean restore_state) throws Exception {
		InputStream inputStream = "".getClass().getResourceAsStream("/res/mapdata.map");

		// For example, map 2 takes its width from header byte 4 and its height from byte 5.
		mapTileWidth = mapHeader[mapIndex << 1];
		mapTileHeight = mapHeader[(mapIndex << 1) + 1];
		mapPixelWidth = mapTileWidth * 16;
		mapPixelHeight = mapTileHeight * 16;

		baseTiles = new byte[mapTileHeight][mapTileWidth];
		overlayTiles = new byte[mapTileHeight][mapTileWidth];

		// each preceding map stores two layers of width * height bytes
		int skip = 0;
		for (int step = 1; step <= mapIndex; ++step) {
			// The shift doubles width * height for the two layers: maps of 20x15 and 30x10 before
			// map 2 give 600 + 600 = 1200.
			skip += mapHeader[(step - 1) << 1] * mapHeader[((step - 1) << 1) + 1] << 1;
		}

		// Adds the header itself, which is one count byte plus the pairs, so the stream lands on
		// this map's base layer.
		inputStream.skip(skip + (1 + mapHeader.length));

		for (int row = 0; row < baseTiles.length; ++row) {
			for (int col = 0; col < baseTiles[0].length; ++col) {
				baseTiles[row][col] = (byte) inputStream.read();
			}

		}

		Game.sprites = null;
		// Replaced before the overlay pass, because the spawning inside that pass registers the
		// new map's units here.
		Game.sprites = new Hashtable<>();

		for (int row = 0; row < overlayTiles.length; ++row) {
			for (int col = 0; col < overlayTiles[0].length; ++col) {
				overlayTiles[row][col] = (byte) inputStream.read();
				byte override;
				// A stored record for this cell replaces the value from the file, unless the
				// record is -1.
				if ((override = Game.tileRecord(1, mapIndex, col, row, (byte) 0)) != -1) {
					overlayTiles[row][col] = override;
				}

				// Only the values -4 to -127 are object markers; every other value is kept as it
				// is.
				if (overlayTiles[row][col] > -4 || overlayTiles[row][col] <= -128) {
					continue;
				}

				// An object is spawned only on a fresh load whose sprite record is not 1;
				// otherwise its marker is cleared to 0.
				if (!restore_state && Game.spriteRecord(1, mapIndex, overlayTiles[row][col]) != 1) {
					spawnObject(overlayTiles[row][col], col, row);
				} else {
					overlayTiles[row][col] = 0;
				}
			}

		}

		inputStream.close();
	}

	private static void loadItems() throws Exception {
		InputStream inputStream = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
		int skip = 0;
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		// Skips to this map's record, using the odd entries of GameTables.spriteIds as byte
		// offsets.
		dataInputStream.skip(GameTables.spriteIds[(mapIndex << 1) + 1]);

		// Each array in this file is stored as a short length followed by that many shorts.
		itemIds = new short[dataInputStream.readShort()];

		for (int i = 0; i < itemIds.length; ++i) {
			itemIds[i] = dataInputStream.readShort();
		}

		itemGroups = new short[dataInputStream.readShort()][][];
		for (int i = 0; i < itemGroups.length; ++i) {
			itemGroups[i] = new short[dataInputStream.readShort()][];

			for (int j = 0; j < itemGroups[i].length; ++j) {
				itemGroups[i][j] = new short[dataInputStream.readShort()];

				for (int k = 0; k < itemGroups[i][j].length; ++k) {
					itemGroups[i][j][k] = dataInputStream.readShort();
				}
			}

		}

		inputStream.close();

		short[] tileTypes;
		switch (mapIndex) {
		case 0:
			tileTypes = GameTables.levelTable;
			break;
		case 1:
			tileTypes = GameTables.costTable;
			break;
		case 2:
			tileTypes = GameTables.weights;
			break;
		case 3:
			tileTypes = GameTables.rates;
			break;
		case 4:
			tileTypes = GameTables.heights;
			break;
		case 5:
			tileTypes = GameTables.ranks;
			break;
		case 6:
			tileTypes = GameTables.tiers;
			break;
		case 7:
			tileTypes = GameTables.durations;
			break;
		case 8:
			tileTypes = GameTables.skillLevels;
			break;
		case 9:
			tileTypes = GameTables.categories;
			break;
		case 10:
			tileTypes = GameTables.counts;
			break;
		case 11:
			tileTypes = GameTables.bonuses;
			break;
		// For a map index outside 0 to 11, tileTypes keeps the table of the previous map.
		default:
			return;
		}
		TileMap.tileTypes = tileTypes;
	}

	private void readHeader() {
		InputStream inputStream = "".getClass().getResourceAsStream("/res/mapdata.map");
		int skip = 0;
		try {
			// The file starts with a map count, then one width byte and one height byte per map.
			byte count = (byte) inputStream.read();
			mapHeader = new byte[count << 1];
			for (int i = 0; i < count; ++i) {
				mapHeader[i << 1] = (byte) inputStream.read();
				mapHeader[(i << 1) + 1] = (byte) inputStream.read();
			}
			inputStream.close();
		} catch (Exception e) {
		}
	}

	public final void render(Graphics targetGraphics, int posX, int posY, boolean flag1) {
		// Clamps the focus point so the camera does not show past the map edges. For example, with
		// halfWidth 120, posX 100 becomes 120 and cameraX becomes 0.
		if (posY < Game.halfHeight) {
			posY = Game.halfHeight;
		} else if (posY > mapPixelHeight - Game.halfHeight) {
			posY = mapPixelHeight - Game.halfHeight;
		}

		if (posX < Game.halfWidth) {
			posX = Game.halfWidth;
		} else if (posX > mapPixelWidth - Game.halfWidth) {
			posX = mapPixelWidth - Game.halfWidth;
		}

		// A map no wider than half the screen is centred on its own middle instead.
		if (mapPixelWidth <= Game.halfWidth) {
			posX = mapPixelWidth >> 1;
		}

		if (mapPixelHeight <= Game.halfHeight) {
			posY = mapPixelHeight >> 1;
		}

		cameraY = posY - Game.halfHeight;
		cameraX = posX - Game.halfWidth;

		tileY = cameraY / 16;
		tileX = cameraX / 16;

		// cameraX 37 gives tileX 2 and offsetX 5.
		offsetY = cameraY % 16;
		offsetX = cameraX % 16;

		endTileX = tileX + visibleCols;
		endTileY = tileY + visibleRows;

		// The base layer goes first so that items and units are painted over it.
		drawFrame(targetGraphics, flag1);
		drawTiles(targetGraphics, flag1);
	}

	private void drawTiles(Graphics g, boolean flag) {
		// The +8 aims at tile centres, because drawItemGroup centres each part on its point.
		final int baseX = -offsetX + 8;
		final int baseY = -offsetY + 8;

		// The range reaches past the view, 2 rows above, 10 rows below and 10 columns left, so
		// that large items anchored off screen still overlap into it. Painting row by row lets
		// later rows cover earlier ones.
		final int limitRow = tileY - 2;
		final int targetRow = endTileY + 10;

		int targetCol = endTileX + 2;

		for (int row = limitRow; row < targetRow; ++row) {
			if (row < 0) {
				continue;
			}

			if (row >= mapTileHeight) {
				break;
			}

			for (int col = tileX - 10; col < targetCol; ++col) {
				if (col < 0) {
					continue;
				}

				if (col >= mapTileWidth) {
					break;
				}

				int sx = baseX + ((col - tileX) << 4);
				int sy = baseY + ((row - tileY) << 4);

				if (overlayTiles[row][col] > 0) {
					drawItemGroup(g, sx, sy, overlayTiles[row][col] - 1);
				} else if (!flag) {
					MapObject mapObject;
					if (Game.objects.size() > 0
							&& (mapObject = (MapObject) Game.objects.get(String.valueOf(col << 16 | row))) != null) {
						mapObject.draw(g, mapObject.x - cameraX, mapObject.y - cameraY);
					}

					if (overlayTiles[row][col] == -1) {
						Game.player.draw(g, Game.player.info[1] - cameraX, Game.player.info[2] - cameraY);
					} else if (overlayTiles[row][col] != -128) {
						Unit unit = (Unit) Game.sprites.get(String.valueOf(overlayTiles[row][col]));
						if (unit != null) {
							unit.draw(g, unit.info[1] - cameraX, unit.info[2] - cameraY);
						}
					}
				}
			}
		}
	}

	private void drawFrame(Graphics g, boolean flag) {
		int animationFrame = 0;
		int animationFrame2 = 0;

		if (needsRedraw) {
			if (flag) {
				// With flag set, two extra rows and columns are drawn straight to the target every
				// frame, and needsRedraw stays true. The widened end indices also apply in
				// drawTiles, which runs afterwards.
				endTileX += 2;
				endTileY += 2;
				drawBaseTiles(g, tileY, endTileY, tileX, endTileX);
			} else {
				drawBaseTiles(bufferGraphics, tileY, endTileY, tileX, endTileX);
				needsRedraw = false;
				g.drawImage(bufferImage, 0, 0, 0);
				// The same full image is copied to prevImage, so the first scroll has a starting
				// point.
				prevGraphics.drawImage(bufferImage, 0, 0, 0);
			}
		} else {
			scrollBuffer();
			g.drawImage(bufferImage, 0, 0, 0);
		}

		// Records the camera before returning for a pause, so the next scroll delta stays correct.
		saveCamera();

		if (Game.paused) {
			return;
		}

		animFrame++;

		if (animFrame > 4) {
			animFrame = 0;
		}

		for (int j = layoutTable[Game.mapIndex].length - 3; j >= 0; j -= 3) {
			g.setColor(11816732);
			int posX = layoutTable[Game.mapIndex][j] - cameraX;
			int posY = layoutTable[Game.mapIndex][j + 1] - cameraY;
			// The direction code picks the axis and sign of the bob and the transform code passed
			// to GameTables.drawImageRegion.
			switch (layoutTable[Game.mapIndex][j + 2]) {
			case 0:
				g.drawImage(Game.markerImage, posX - animFrame, posY, 0);
				break;

			case 1:
				GameTables.drawImageRegion(g, Game.markerImage, 0, 0, Game.markerImage.getWidth(),
						Game.markerImage.getHeight(), posX + animFrame, posY, 20, 4);
				break;

			case 2:
				GameTables.drawImageRegion(g, Game.markerImage, 0, 0, Game.markerImage.getWidth(),
						Game.markerImage.getHeight(), posX, posY - animFrame, 20, 3);
				break;

			case 3:
				GameTables.drawImageRegion(g, Game.markerImage, 0, 0, Game.markerImage.getWidth(),
						Game.markerImage.getHeight(), posX, posY + animFrame, 20, 1);
				break;
			}

		}
	}

	private static void drawItemGroup(Graphics g, int x, int y, int index) {
		int count = itemGroups[index][0].length;
		int i = 0;

		while (i < count) {
			short tileId = itemGroups[index][0][i++];
			short offsetX = itemGroups[index][0][i++];
			short offsetY = itemGroups[index][0][i++];

			// The item's source rectangle is drawn centred on the part's point, with anchor 20
			// (TOP | LEFT). A sixth itemData entry, if present, is passed as the last argument.
			GameTables.drawImageRegion(g, Game.mapImages[GameTables.itemData[tileId][0]], GameTables.itemData[tileId][1],
					GameTables.itemData[tileId][2], GameTables.itemData[tileId][3], GameTables.itemData[tileId][4],
					x + offsetX - (GameTables.itemData[tileId][3] >> 1), y + offsetY - (GameTables.itemData[tileId][4] >> 1),
					20, GameTables.itemData[tileId].length == 6 ? GameTables.itemData[tileId][5] : 0);
		}
	}

	private void drawBaseTiles(Graphics g, int startY, int endY, int startX, int endX) {
		for (int row = startY; row < endY; ++row) {
			if (row < 0) {
				continue;
			}

			if (row >= mapTileHeight) {
				break;
			}

			for (int col = startX; col < endX; ++col) {
				if (col < 0) {
					continue;
				}

				if (col >= mapTileWidth) {
					break;
				}

				// Unlike drawTiles, there is no +8 here: base tiles are drawn from their top-left
				// corner.
				int sx = ((col - tileX) << 4) - offsetX;
				int sy = ((row - tileY) << 4) - offsetY;

				short tileId;
				if (baseTiles[row][col] > 0) {
					// For example, a tile value of 3 reads itemIds[4].
					tileId = itemIds[baseTiles[row][col] - 1 << 1];
					short frame = 0;
					if (GameTables.itemData[tileId].length == 6) {
						frame = GameTables.itemData[tileId][5];
					}

					GameTables.drawImageRegion(g, Game.mapImages[GameTables.itemData[tileId][0]],
							GameTables.itemData[tileId][1], GameTables.itemData[tileId][2], 16, 16, sx, sy, 0, frame);
				} else {
					// A value of zero or below draws a black square.
					g.setColor(0);
					g.fillRect(sx, sy, 16, 16);
				}
			}
		}
	}

	public final void invalidate() {
		needsRedraw = true;
	}

	public final void spawnObject(byte objId, int col, int row) {
		// Places the object at its tile's centre; for example, column 2 gives x = 40.
		final int worldX = col * 16 + 8;
		final int worldY = row * 16 + 8;
		// For example, marker -6 reads tileTypes[2]; a stored value of 25 gives type 24.
		byte typeId = (byte) (tileTypes[-objId - 4] - 1);
		byte flags = 0;
		int half;
		// The map's actionIds row holds object ids in its first half and the matching flags in its
		// second; a missing id leaves the flags at 0.
		if (GameTables.actionIds[mapIndex].length > 0) {
			half = GameTables.actionIds[mapIndex].length >> 1;

			for (int i = 0; i < half; ++i) {
				if (GameTables.actionIds[mapIndex][i] == -objId) {
					flags = GameTables.actionIds[mapIndex][i + half];
					break;
				}
			}

		}

		// Types from 19 upward become enemies, whose stat index is type minus 19; lower types
		// become idle entities.
		if (typeId >= 19) {
			spawnSprite(typeId, objId, worldX, worldY, flags);
			return;
		} else {
			spawnStatic(typeId, objId, worldX, worldY, flags);
			return;
		}
	}

	private void spawnSprite(byte typeId, byte objId, int worldX, int worldY, int param) {
		int i = typeId - 19;
		String s = GameTables.itemLabels[i][GameTables.modifiers[mapIndex][i]];
		// The label reads "name 3-7 12": durability is 3 plus randomInt(7 - 3 + 1), and the last
		// number becomes lootGrade. The name must hold no space and the first number no minus
		// sign.
		int from = Integer.parseInt(s.substring(s.indexOf(32) + 1, s.indexOf(45)));
		int durability = from
				+ GameTables.randomInt(Integer.parseInt(s.substring(s.indexOf(45) + 1, s.lastIndexOf(32))) - from + 1);
		int lootGrade = Integer.parseInt(s.substring(s.lastIndexOf(32) + 1));
		String entityName = s.substring(0, s.indexOf(" "));

		// Slots 1–2 and 3–4 both start at the spawn point, and slot 6 gets a random value from
		// randomInt(4).
		int[] info = new int[] { typeId, worldX, worldY, worldX, worldY, 0, GameTables.randomInt(4), 0, param };
		if (mapIndex == 8 || mapIndex == 10 || mapIndex == 11) {
			// On maps 8, 10 and 11, slot 6 is set from the flags instead; a negative odd flag
			// gives 0, because of Java's signed remainder.
			info[6] = (param % 2 == 1) ? 1 : 0;
		}

		int[] stats = new int[26];
		stats[0] = objId;
		stats[1] = i;
		stats[2] = durability;
		stats[3] = GameTables.statBase[i][6];
		stats[17] = GameTables.statBase[i][0];
		stats[18] = GameTables.statBase[i][1];
		stats[19] = GameTables.statBase[i][2];
		stats[20] = GameTables.statBase[i][3];
		stats[21] = GameTables.statBase[i][4];
		stats[22] = GameTables.statBase[i][5];
		stats[23] = GameTables.statBase[i][7];
		stats[24] = GameTables.statBase[i][8];

		EnemyAi enemyAi = new EnemyAi(info[1], info[2]);
		enemyAi.setInfo(info);
		enemyAi.setStats(stats);
		enemyAi.lootGrade = lootGrade;
		enemyAi.name = entityName;
		enemyAi.lastX = info[1];
		enemyAi.lastY = info[2];

		enemyAi.setElement(GameTables.randomInt(5));
		// Scales the enemy by the durability rolled from its label.
		enemyAi.scaleToLevel(enemyAi.stats[2]);

		// The key is the marker's decimal string, which drawTiles uses to find the unit from the
		// overlay value.
		Game.sprites.put(String.valueOf(objId), enemyAi);

		// The spawn coordinates divide back to the original column and row, so the cell keeps the
		// marker that drawTiles looks up.
		setOverlayAtPixel(enemyAi.info[1], enemyAi.info[2], objId);
	}

	private void spawnStatic(byte typeId, byte objId, int worldX, int worldY, int param) {
		int[] info = new int[] { typeId, worldX, worldY, worldX, worldY, 0, 0, 0, param };
		int[] stats = new int[] { objId, 0, 0, 0 };

		Unit entity = new IdleEntity();
		entity.setInfo(info);
		entity.setStats(stats);

		Game.sprites.put(String.valueOf(objId), entity);

		setOverlayAtPixel(entity.info[1], entity.info[2], objId);
	}

	public static void setOverlayAtPixel(int x, int y, byte value) {
		// Pixel coordinates are divided by 16 into tile indices with no bounds check, so the point
		// must lie on the map.
		int row = y / 16;
		int col = x / 16;
		overlayTiles[row][col] = value;
	}

	/**
	 * Arguments come as column and then row, but the array is indexed row first.
	 */
	public static void setOverlayTile(int col, int row, byte value) {
		overlayTiles[row][col] = value;
	}

	private void saveCamera() {
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	private void createBuffers() {
		bufferImage = Image.createImage(Game.screenWidth, Game.screenHeight);
		bufferGraphics = bufferImage.getGraphics();

		prevImage = Image.createImage(Game.screenWidth, Game.screenHeight);
		prevGraphics = prevImage.getGraphics();

		clearBuffers();
	}

	private void clearBuffers() {
		bufferGraphics.setColor(0);
		// Resets the clip so the fill covers the whole image, whatever clip earlier drawing left
		// behind.
		bufferGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		bufferGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		prevGraphics.setColor(0);
		prevGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		prevGraphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
	}

	private void scrollBuffer() {
		int deltaX = cameraX - lastCameraX;
		int deltaY = cameraY - lastCameraY;

		// An unmoved camera leaves bufferImage as it is, and it is blitted again as is.
		if (deltaX == 0 && deltaY == 0) {
			return;
		}

		// Shifting the old frame by minus the delta keeps the world fixed: moving right by 3
		// pixels draws the old frame at x = -3.
		bufferGraphics.drawImage(prevImage, -deltaX, -deltaY, 0);

		if (deltaX > 0) {
			// Only a two-tile strip on the leading edge is repainted: the right columns when
			// moving right, the left ones when moving left.
			drawBaseTiles(bufferGraphics, tileY, endTileY, endTileX - 2, endTileX);
		} else if (deltaX < 0) {
			drawBaseTiles(bufferGraphics, tileY, endTileY, tileX, tileX + 2);
		}

		if (deltaY > 0) {
			drawBaseTiles(bufferGraphics, endTileY - 2, endTileY, tileX, endTileX);
		} else if (deltaY < 0) {
			drawBaseTiles(bufferGraphics, tileY, tileY + 2, tileX, endTileX);
		}

		// Saves the composed frame as the base for the next scroll.
		prevGraphics.drawImage(bufferImage, 0, 0, 0);
	}
}
