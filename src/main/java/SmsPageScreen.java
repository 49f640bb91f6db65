import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPageScreen implements Fonts {
	private static Game host;
	public static byte selectedIndex;
	private static final String[] buttonLabels = { "确定", "取消" };
	private String phoneNumber;
	private String[] smsTexts;
	private int[] sendCounts;
	public String[] pages;
	public static byte[] flags = new byte[2];
	private static MessageConnection connection = null;
	private static int firstLine;
	private static int scrollOffset;
	private static Vector lineOffsets;
	private static byte lineHeight = 18;

	public SmsPageScreen(Game canvas) {
		host = canvas;
		loadResources();
	}

	/**
	 * Re-wraps immediately so the line offsets always match the page shown by paint and the scroll
	 * handlers.
	 */
	public final void select(byte index) {
		selectedIndex = index;
		wrapLines();
	}

	/**
	 * Resource layout: UTF number, int count plus UTF texts, int count plus int send counts, int
	 * count plus UTF pages, then one boolean read and discarded. Any failure is printed and leaves
	 * the later arrays null.
	 */
	private void loadResources() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/l1"));
		try {
			phoneNumber = decode(stream.readUTF());
			int smsCount = stream.readInt();
			smsTexts = new String[smsCount];
			for (int i = 0; i < smsCount; i++) {
				smsTexts[i] = stream.readUTF();
			}
			int sendCount = stream.readInt();
			sendCounts = new int[sendCount];
			for (int i = 0; i < sendCount; i++) {
				sendCounts[i] = stream.readInt();
			}
			int pageCount = stream.readInt();
			pages = new String[pageCount];
			for (int i = 0; i < pageCount; i++) {
				pages[i] = stream.readUTF();
			}
			stream.readBoolean();
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 资源中的号码每个字节都加了 7
	private static String decode(String text) {
		byte[] bytes = text.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] -= 7;
		}
		return new String(bytes);
	}

	/**
	 * Sends the same text count times over one connection. Returns false on the first failing send
	 * even if earlier sends already went out; a count of 0 sends nothing and returns true.
	 */
	private boolean sendSms(String text, int count) {
		try {
			connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(text);
			for (int i = 0; i < count; i++) {
				connection.send(message);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// "/r" 表示强制换行，其余按屏幕宽度自动换行
	public final void wrapLines() {
		// Offsets come in pairs: line n spans lineOffsets[n] to lineOffsets[n+1], so the list
		// starts with 0 and ends with the page length.
		scrollOffset = 0;
		lineOffsets = new Vector();
		lineOffsets.addElement(new Integer(0));
		int lineStart = 0;
		for (int i = 0; i < pages[selectedIndex].length(); i++) {
			if (pages[selectedIndex].charAt(i) == '/' && pages[selectedIndex].charAt(i + 1) == 'r') {
				lineOffsets.addElement(new Integer(i + 2));
				lineStart = i + 2;
				// Skips the 'r' so the next line starts just after the marker.
				i++;
			} else if (FONT.stringWidth(pages[selectedIndex].substring(lineStart, i)) > Game.screenWidth - (selectedIndex == 3 ? 0 : 20)) {
				lineOffsets.addElement(new Integer(i));
				lineStart = i;
			}
		}
		lineOffsets.addElement(new Integer(pages[selectedIndex].length()));
		firstLine = 0;
	}

	public static void drawLines(Graphics graphics, String text, int x, int y, int height) {
		graphics.setColor(255, 255, 0);
		if (selectedIndex == 3) {
			graphics.setColor(16777215);
		}
		// One extra row covers the partial line exposed by sub-line scrolling, e.g. scrollOffset
		// 30 gives firstLine 1 and shifts text up 12 px.
		int visibleLines = height / lineHeight + 1;
		int baseY = y - scrollOffset % lineHeight;
		for (int line = firstLine; line < firstLine + visibleLines; line++) {
			if (line >= 0) {
				if (line + 1 > lineOffsets.size() - 1) {
					break;
				}
				int startOffset = (Integer) lineOffsets.elementAt(line);
				int endOffset = (Integer) lineOffsets.elementAt(line + 1);
				int slash;
				// Character 47 is '/', so a line is cut before the "/r" marker and the marker is
				// never drawn.
				if ((slash = text.indexOf(47, startOffset)) > 0 && slash < endOffset) {
					endOffset = slash;
				}
				graphics.drawString(text.substring(startOffset, endOffset), x, baseY + (line - firstLine) * lineHeight, 0);
			}
		}
	}

	private static void drawButtons(Graphics graphics) {
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		graphics.setColor(255, 255, 0);
		graphics.drawString(buttonLabels[1], 0, Game.screenHeight - 20, 0);
		graphics.drawString(buttonLabels[0], Game.screenWidth - 30, Game.screenHeight - 20, 0);
	}

	public final void paint(Graphics graphics) {
		drawButtons(graphics);
		drawLines(graphics, pages[selectedIndex], 2, 0, Game.screenWidth - 10);
	}

	/**
	 * scrollOffset only moves in steps of 10 and never goes below 0; the upper guard may overshoot
	 * it by up to 9.
	 */
	public static void scroll(int direction) {
		int offset;
		switch (direction) {
		case 1:
			if (scrollOffset > 0) {
				scrollOffset -= 10;
			}
			offset = scrollOffset;
			break;
		case 6:
			if (scrollOffset < lineOffsets.size() * lineHeight - (Game.screenHeight - 40)) {
				scrollOffset += 10;
			}
			offset = scrollOffset;
			break;
		default:
			return;
		}
		firstLine = offset / lineHeight;
	}

	public final void handleKey(int key) {
		switch (key) {
		case 1:
		case 2:
			if (scrollOffset > 0) {
				scrollOffset -= 10;
			}
			firstLine = scrollOffset / lineHeight;
			return;
		case 5:
		case 6:
			if (scrollOffset < lineOffsets.size() * lineHeight - (Game.screenHeight - 40)) {
				scrollOffset += 10;
			}
			firstLine = scrollOffset / lineHeight;
			return;
		case 21:
			stepBack();
			break;
		case 22:
			// Success on page 0 or 1 sets its flag and persists both flags; failure falls through
			// to the same exit as cancel.
			if (sendSms(smsTexts[selectedIndex], sendCounts[selectedIndex])) {
				if (selectedIndex == 0) {
					flags[0] = 1;
				} else if (selectedIndex == 1) {
					flags[1] = 1;
				}
				saveRecord();
				host.resetState();
				return;
			}
			stepBack();
			return;
		default:
			break;
		}
	}

	private static void stepBack() {
		int x = Game.player.info[1];
		int y = Game.player.info[2];
		switch (Game.player.info[6]) {
		case 0:
			x += 16;
			break;
		case 1:
			x -= 16;
			break;
		case 2:
			y += 16;
			break;
		case 3:
			y -= 16;
			break;
		default:
			break;
		}
		// Clears the tile at the old position before setPosition changes info[1] and info[2].
		TileMap.setOverlayAtPixel(Game.player.info[1], Game.player.info[2], (byte) 0);
		Game.player.setPosition(x, y);
		Game.player.setOrigin(Game.player.info[1], Game.player.info[2]);
		Game.setCamera(Game.player.info[1], Game.player.info[2]);
		Game.setSpriteTile(Game.player);
		host.resetState();
	}

	/**
	 * Returns -2 for cancel or failed send, -1 for a successful send, 0 for scrolling and unknown
	 * commands.
	 */
	public final int handleCommand(int command) {
		switch (command) {
		case 1:
		case 2:
			if (scrollOffset > 0) {
				scrollOffset -= 10;
			}
			firstLine = scrollOffset / lineHeight;
			break;
		case 5:
		case 6:
			if (scrollOffset < lineOffsets.size() * lineHeight - (Game.screenHeight - 40)) {
				scrollOffset += 10;
			}
			firstLine = scrollOffset / lineHeight;
			break;
		case 21:
			return -2;
		case 22:
			if (sendSms(smsTexts[selectedIndex], sendCounts[selectedIndex])) {
				Game.saveCount = 5;
				return -1;
			}
			return -2;
		default:
			break;
		}
		return 0;
	}

	public final void handleSoftKey(int key) {
		switch (key) {
		case 1:
		case 2:
			if (scrollOffset > 0) {
				scrollOffset -= 10;
			}
			firstLine = scrollOffset / lineHeight;
			break;
		case 5:
		case 6:
			if (scrollOffset < lineOffsets.size() * lineHeight - (Game.screenHeight - 40)) {
				scrollOffset += 10;
			}
			firstLine = scrollOffset / lineHeight;
			break;
		case 21:
			host.enterExitScreen();
			return;
		case 22:
			if (sendSms(smsTexts[selectedIndex], sendCounts[selectedIndex])) {
				Game.player.setState(0);
				Game.player.restoreHealth(Game.player.stats[7]);
				host.resetState();
			} else {
				host.enterExitScreen();
			}
			return;
		default:
			break;
		}
	}

	private static void saveRecord() {
		RecordStore store = null;
		try {
			// Opens without creating first, so an existing record is overwritten rather than
			// duplicated.
			store = RecordStore.openRecordStore("Message", false);
		} catch (Exception ex) {
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore("Message", true);
				// A new store hands out record ID 1 to this first record, which setRecord below
				// then overwrites with the flags. If both opens fail, store stays null and the
				// write below throws into the catch.
				store.addRecord(new byte[] { 0, 0 }, 0, 2);
			} catch (Exception ex2) {
			}
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dataOut;
			(dataOut = new DataOutputStream(buffer)).write(flags);
			byte[] bytes = buffer.toByteArray();
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
			dataOut.close();
			buffer.close();
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
	}
}
