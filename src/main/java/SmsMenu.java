/*
 * Shows a scrollable text screen for a numeric mode and handles its keys, with SMS payloads, send
 * counts and message texts loaded once from a resource by the constructor. layoutText splits
 * messages[mode + offset] into lines and keeps their start indices in static lineStarts; scrollY
 * and firstLine pick which of those lines drawText shows. In mode 3, step 0 shows the inventory
 * screen's premium list and step 1 shows the chosen text. Confirm keys either send the SMS here
 * (handleKey) or pass it to game.confirmSms. A successful send in handleKey sets a flag that is
 * stored in record store "Message". lineStarts exists only after layoutText runs, so setMode must
 * be called before painting or scrolling down.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsMenu implements Fonts {

	/**
	 * Static, so the most recently constructed SmsMenu decides which game every static helper
	 * resets.
	 */
	private static Game game;
	
	//类型
	public static byte mode;
	
	//软键文本
	private static final String[] SOFT_KEYS = {"确定", "取消"};
	
	/**
	 * Indexed by mode + offset; in mode 3 an offset n selects messages[3 + n].
	 */
	public String[] messages;
	
	private String phoneNumber;
	/**
	 * smsTexts and sendCounts are indexed by mode alone, so offset never changes which payload is
	 * sent.
	 */
	private String[] smsTexts;
	private int[] sendCounts;
	/**
	 * flags[0] is set by a successful mode 0 send and flags[1] by a mode 1 send; both persist
	 * through saveFlags and loadFlags.
	 */
	public static byte[] flags = new byte[2];
	private static MessageConnection connection = null;
	/**
	 * scrollY is a pixel offset that moves in steps of 10, and firstLine is scrollY / lineHeight;
	 * for example scrollY 50 gives firstLine 2 and a 10 pixel upward shift in drawText.
	 */
	private static int firstLine, scrollY;
	/**
	 * Holds Integer start indices; the first is 0 and the last is the text length, so line i runs
	 * from element i to element i + 1.
	 */
	private static Vector lineStarts;
	
	//每行高度
	private static byte lineHeight = 20;
	
	/**
	 * Used only in mode 3: 0 shows the premium list and 1 shows the selected text.
	 */
	private byte step;
	
	public int offset;

	public SmsMenu(Game game) {
		SmsMenu.game = game;
		// The resource holds, in order, a UTF number string, then a count and that many UTF
		// payloads, a count and that many ints, and a count and that many UTF messages. Any read
		// error is printed and leaves the remaining arrays null.
		try {
			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream("/res/l1"));
			phoneNumber = decode(in.readUTF());
			int countSms = in.readInt();
			smsTexts = new String[countSms];
			for (int i = 0; i < countSms; i++) {
				smsTexts[i] = in.readUTF();
			}
			countSms = in.readInt();
			sendCounts = new int[countSms];
			for (int i = 0; i < countSms; i++) {
				sendCounts[i] = in.readInt();
			}
			countSms = in.readInt();
			messages = new String[countSms];
			for (int i = 0; i < countSms; i++) {
				messages[i] = in.readUTF();
			}
			// A trailing boolean is read and discarded.
			in.readBoolean();
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setMode(byte mode) {
		SmsMenu.mode = mode;
		layoutText();
		// Entering mode 3 goes back to the list and rebuilds it; layoutText has already used the
		// current offset.
		if (mode == 3) {
			step = 0;
			Game.inventoryScreen.initPremiumList();
		}
	}

	//每个字节减7还原
	private static String decode(String s) {
		// Bytes come from the platform default encoding and are rebuilt with it, and each
		// subtraction wraps within byte range.
		byte[] temp = s.getBytes();
		for (int i = 0; i < temp.length; i++) {
			temp[i] -= 7;
		}
		return new String(temp);
	}

	private boolean sendSms(String data, int times) {
		try {
			// One TextMessage is sent times times. Any exception returns false, even if some sends
			// have already gone out.
			connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
			TextMessage msg = (TextMessage) connection.newMessage("text");
			msg.setPayloadText(data);
			for (int i = 0; i < times; i++) {
				connection.send(msg);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	//按"/r"或屏幕宽度分行，记录每行起始位置
	private void layoutText() {
		scrollY = 0;
		lineStarts = new Vector();
		lineStarts.addElement(new Integer(0));
		int len = 0;
		for (int i = 0; i < messages[mode + offset].length(); i++) {
			// The two characters "/r" mark a forced line break. The next line starts after the
			// marker, i++ skips the 'r', and len moves to that new start.
			if (messages[mode + offset].charAt(i) == '/'
					&& messages[mode + offset].charAt(i + 1) == 'r') {
				lineStarts.addElement(new Integer(i + 2));
				i++;
				len = i + 1;
			} else if (Fonts.FONT.stringWidth(messages[mode
					+ offset].substring(len, i)) > Game.screenWidth -
							(mode == 9 ? 0 : 40)) {
				lineStarts.addElement(new Integer(i));
				len = i;
			}
		}
		// A sentinel end index, so the last line also has an element i + 1.
		lineStarts.addElement(new Integer(messages[mode + offset].length()));
		firstLine = 0;
	}

	static void drawText(Graphics g, String text, int x, int y, int bottomLimit) {
		g.setColor(255, 255, 0);
		if (mode == 9) {
			g.setColor(0xd2ca75);
		}
		// Number of lines drawn; a bottomLimit of 200 gives 200 / 20 + 1 = 11.
		int showLine = bottomLimit / lineHeight + 1;
		int ty = y - scrollY % lineHeight;
		for (int i = firstLine; i < firstLine + showLine; i++) {
			if (i < 0) {
				continue;
			}
			// Stops once line i has no next start index to end it.
			if (i + 1 > lineStarts.size() - 1) {
				break;
			}
			int start = ((Integer) lineStarts.elementAt(i)).intValue();
			int end = ((Integer) lineStarts.elementAt(i + 1)).intValue();
			// A line that ends at a "/r" marker still includes the marker up to the next start, so
			// it is cut at the first '/' found after start.
			int rIndex = text.indexOf('/', start);
			if (rIndex > 0 && rIndex < end) {
				end = rIndex;
			}
			// Rows are 21 pixels apart, or 20 in mode 9.
			g.drawString(text.substring(start, end), x, ty + (i - firstLine)
					* (lineHeight + (mode == 9 ? 0 : 1)), Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void paintFrame(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(255, 255, 0);
		g.drawString(SOFT_KEYS[0], 0, Game.screenHeight - 25, Graphics.TOP | Graphics.LEFT);
		g.drawString(SOFT_KEYS[1], Game.screenWidth - 30, Game.screenHeight - 25, Graphics.TOP
				| Graphics.LEFT);
	}

	public final void paint(Graphics g) {
		paintFrame(g);
		switch (mode) {
		case 0:
		case 1:
		case 2:
			// Draws messages[mode], while layoutText laid out messages[mode + offset]; the two
			// agree only while offset is 0. The screen width minus 40 is passed as the vertical
			// limit.
			drawText(g, messages[mode], 10, 20, Game.screenWidth - 40);
			break;
		case 3:
			switch (step) {
			case 0:
				Game.inventoryScreen.paintPremium(g);
				break;
			case 1:
				drawText(g, messages[mode + offset], 10, 20, Game.screenWidth - 40);
				break;
			}
			break;
		}
	}

	public final void handleKey(int key) {
		switch (key) {
		case 1:
		case 3:
			// scrollY starts at 0 and moves in tens, so it never goes below 0.
			if (scrollY > 0) {
				scrollY -= 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 2:
		case 4:
			// The limit uses the number of start entries, one more than the line count. With 15
			// entries and a screen height of 320 the limit is 300 - 280 = 20, so scrollY stops at
			// 20.
			if (scrollY < 
					lineStarts.size() * lineHeight - (Game.screenHeight - 40)) {
				scrollY += 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 6:
			// A successful send marks the flag for modes 0 and 1, saves it and leaves the screen.
			// A failed send moves the player back instead.
			if (sendSms(smsTexts[mode], sendCounts[mode])) {
				if (mode == 0) {
					flags[0] = (byte) 1;
				} else if (mode == 1) {
					flags[1] = (byte) 1;
				}
				saveFlags();
				game.resetState();
			} else {
				//发送失败则退回一格
				stepBack();
			}
			break;
		case 7:
			stepBack();
			break;
		}
	}
	
	//玩家向朝向的反方向退回一格
	private static void stepBack() {
		// Moves the player 16 pixels in a direction chosen by info[6] and clears the overlay at
		// the old pixel position first.
		int x2 = Game.player.info[1];
		int y2 = Game.player.info[2];
		switch (Game.player.info[6]) {
		case 0:
			x2 += 16;
			break;
		case 1:
			x2 -= 16;
			break;
		case 2:
			y2 += 16;
			break;
		case 3:
			y2 -= 16;
			break;
		}
		TileMap.setOverlayAtPixel(Game.player.info[1], Game.player.info[2], (byte) 0);
		Game.player.setPosition(x2, y2);
		// Reads info[1] and info[2] again after setPosition, so origin and camera follow the
		// position that setPosition sets.
		Game.player.setOrigin(Game.player.info[1], Game.player.info[2]);
		Game.setCamera(Game.player.info[1], Game.player.info[2]);
		Game.setSpriteTile(Game.player);
		game.resetState();
	}

	/**
	 * Scrolls and returns 0, or returns -2 for keys 6 and 7 so the caller closes the screen. Its
	 * scroll limit subtracts 60 rather than the 40 used in handleKey.
	 */
	public final int handleCommand(int id) {
		switch (id) {
		case 1:
		case 3:
			if (scrollY > 0) {
				scrollY -= 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 2:
		case 4:
			if (scrollY < 
					lineStarts.size() * lineHeight - (Game.screenHeight - 60)) {
				scrollY += 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 6:
			game.confirmSms(phoneNumber, smsTexts[mode], sendCounts[mode]);
			//继续执行，同样返回-2
		case 7:
			return -2;
		}
		return 0;
	}

	/**
	 * Same scrolling as handleCommand, but key 7 opens the exit screen and nothing is returned.
	 */
	public final void onKey(int key) {
		switch (key) {
		case 1:
		case 3:
			if (scrollY > 0) {
				scrollY -= 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 2:
		case 4:
			if (scrollY < 
					lineStarts.size() * lineHeight - (Game.screenHeight - 60)) {
				scrollY += 10;
			}
			firstLine = scrollY / lineHeight;
			break;
		case 6:
			game.confirmSms(phoneNumber, smsTexts[mode], sendCounts[mode]);
			break;
		case 7:
			game.enterExitScreen();
			break;
		}
	}

	public final void onMenuKey(int key) {
		switch (step) {
		case 0:
			int yo;
			// -2 from the inventoryScreen closes the menu. An index of 0 or more picks messages[3 +
			// index].
			if ((yo = Game.inventoryScreen.premiumKey(key)) == -2) {
				game.resetState();
			} else if (yo >= 0) {
				offset = yo;
				// Lays out messages[3 + offset] before step 1 so that drawText and scrolling work
				// on the chosen text.
				layoutText();
				step = 1;
			}
			break;
		case 1:
			switch (key) {
			case 1:
			case 3:
				if (scrollY > 0) {
					scrollY -= 10;
				}
				firstLine = scrollY / lineHeight;
				break;
			case 2:
			case 4:
				if (scrollY < 
						lineStarts.size() * lineHeight - (Game.screenHeight - 60)) {
					scrollY += 10;
				}
				firstLine = scrollY / lineHeight;
				break;
			case 6:
				game.confirmSms(phoneNumber, smsTexts[mode], sendCounts[mode]);
				break;
			case 7:
				// Goes back to the list and clears offset.
				step = 0;
				offset = 0;
				break;
			}
		}
	}

	public final void applySelection() throws NumberFormatException {
		if (offset >= 1) {
			String temp = InventoryScreen.premiumRows[InventoryScreen.currentIndex(InventoryScreen.premiumCursor)][0];
			// The number before the row's first space is the item id, so a row beginning "12 "
			// gives id 12. A prefix that is not a number throws NumberFormatException.
			int id = Integer.parseInt(temp.substring(0, temp.indexOf(' ')), 10);
			int depName;
			// If no suffix matches the row's tail from its last '(', depName ends equal to
			// GameTables.elementNames.length.
			for (depName = 0; depName < GameTables.elementNames.length; depName++) {
				if (GameTables.elementNames[depName].equals(temp.substring(temp.lastIndexOf('(')))) {
					break;
				}
			}
			Item item = createItem(id, depName);
			Game.player.addSlot(item);
		} else {
			// Offset 0 raises the hero one level, and negative offsets change nothing.
			if (offset == 0) {
				Game.player.setLevel(Game.player.stats[2] + 1);
			}
		}
		// Clears step and offset so the next visit starts at the list with offset 0.
		step = 0;
		offset = 0;
	}
	
	private static Item createItem(int id, int depName) {
		Item result = new Item();
		result.type = id;
		// depName -1 picks a random element with randomInt(5), and values of 5 or more have 5
		// subtracted once, so 7 gives 2.
		result.element = (depName == -1) ? GameTables.randomInt(5)
				: depName >= 5 ? depName - 5 : depName;
		int additional = 0;
		// Table groups are triples. The item value works out to the third element, so (a, 3, 8)
		// gives 8. Each pass rewrites effects[0], so the last triple is the one kept.
		for (int i = 0; i < GameTables.spawnRules[id][0].length; i += 3) {
			result.effects[0][0] = GameTables.spawnRules[id][0][i];
			result.effects[0][1] = GameTables.spawnRules[id][0][i + 1] + 1
					+ (GameTables.spawnRules[id][0][i + 2] - GameTables.spawnRules[id][0][i + 1] - 1);
			result.effects[0][2] = 1;
		}
		// Slot 0 holds the group 0 effect, so group 1 effects start at slot 1.
		additional++;
		// Equals the number of triples in group 1, so each of those triples is used once, in
		// random order.
		int extra = GameTables.spawnRules[id][1].length / 3 + 1 - 1;
		Vector random = new Vector();
		for (int i = 0; i < GameTables.spawnRules[id][1].length / 3; i++) {
			random.addElement(String.valueOf(i));
		}
		for (int i = 0; i < extra; i++) {
			// Draws an index from the pool and removes it, so no triple is picked twice.
			int index = GameTables.randomInt(random.size());
			int temp = Integer
					.parseInt((String) random.elementAt(index), 10);
			random.removeElementAt(index);
			temp *= 3;
			result.effects[additional][0] = GameTables.spawnRules[id][1][temp];
			result.effects[additional][1] = GameTables.spawnRules[id][1][temp + 1]
					+ 1
					+ (GameTables.spawnRules[id][1][temp + 2] - GameTables.spawnRules[id][1][temp + 1] - 1);
			result.effects[additional][2] = 1;
			additional++;
		}
		extra = 4;
		random = new Vector();
		if (id < 5) {
			// For ids below 5 the pool holds index depName + 1, plus index 0 when extra is 2; for
			// example extra 2 takes both in random order.
			extra = GameTables.randomInt(GameTables.spawnRules[id][2].length / 3 - 5) + 1;
			random.addElement(String.valueOf(depName + 1));
			if (extra == 2) {
				random.addElement(String.valueOf(0));
			}
		} else {
			for (int i = 0; i < GameTables.spawnRules[id][2].length / 3; i++) {
				random.addElement(String.valueOf(i));
			}
		}
		for (int i = 0; i < extra; i++) {
			int index = GameTables.randomInt(random.size());
			int temp = Integer
					.parseInt((String) random.elementAt(index), 10);
			random.removeElementAt(index);
			temp *= 3;
			result.effects[additional][0] = GameTables.spawnRules[id][2][temp];
			result.effects[additional][1] = GameTables.spawnRules[id][2][temp + 1]
					+ 1
					+ (GameTables.spawnRules[id][2][temp + 2] - GameTables.spawnRules[id][2][temp + 1] - 1);
			// Items from group 2 get 0 in column 2 (inactive), while groups 0 and 1 get 1.
			result.effects[additional][2] = 0;
			additional++;
		}
		return result;
	}
	
	/**
	 * Reads back what saveFlags wrote to record 1 of "Message". The store is opened without
	 * creating it, so where no send was accepted the flags stay 0.
	 */
	static void loadFlags() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Message", false);
			// Record 1 has to hold at least two bytes for readFully to fill flags; any error
			// leaves flags unchanged.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			dis.readFully(flags);
			rs.closeRecordStore();
			dis.close();
		} catch (Exception ex) {
		}
	}

	private static void saveFlags() {
		RecordStore rs = null;
		try {
			// Opens the store without creating it. If that fails, the store is created with a
			// zeroed two-byte record, which takes record id 1, so setRecord(1) has a record to
			// overwrite.
			rs = RecordStore.openRecordStore("Message", false);
		} catch (Exception e2) {
		}
		if (rs == null) {
			try {
				rs = RecordStore.openRecordStore("Message", true);
				rs.addRecord(new byte[] { 0, 0 }, 0, 2);
			} catch (Exception e3) {
			}
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(flags);
			byte[] temp = bos.toByteArray();
			// Overwrites record 1 with both flag bytes; exceptions are printed and otherwise
			// ignored.
			rs.setRecord(1, temp, 0, temp.length);
			rs.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
