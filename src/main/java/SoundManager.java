/*
 * Loads six sound resources from /music into MMAPI players up front and plays one at a time.
 * Starting any sound first stops whichever one is playing. Nothing plays while
 * InventoryScreen.musicOn is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    public static final String[] soundFiles;
    public static final int soundCount;
    public static Player[] players;
    public static Player currentPlayer;

    public SoundManager() {
        this.loadPlayers();
    }

    /**
     * Unknown extensions map to an empty type string.
     */
    private static String mimeTypeOf(String extension) {
        if (extension.equals("amr")) {
            return "audio/amr";
        }
        if (extension.equals("mid")) {
            return "audio/midi";
        }
        if (extension.equals("wav")) {
            return "audio/x-wav";
        }
        return "";
    }

    private void loadPlayers() {
        // Realize and prefetch happen at load, so playing only has to start the player. Any
        // exception ends the loop and leaves the remaining entries null, which playLooped checks.
        try {
            players = new Player[soundCount];
            int n = 0;
            while (n < soundCount) {
                InputStream inputStream = getClass().getResourceAsStream(new StringBuffer().append("/music/").append(soundFiles[n]).toString());
                SoundManager.players[n] = Manager.createPlayer(inputStream, SoundManager.mimeTypeOf(soundFiles[n].substring(soundFiles[n].lastIndexOf('.') + 1)));
                SoundManager.players[n].realize();
                SoundManager.players[n].prefetch();
                ++n;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static void play(int index) {
        SoundManager.playLooped(index, 1);
    }

    public static void playLooped(int index, int loopCount) {
        if (!InventoryScreen.musicOn) {
            return;
        }
        // Out-of-range indexes such as -1 or 6 are ignored.
        if (0 > index || index > soundCount - 1) {
            return;
        }
        if (players == null) return;
        if (players[index] == null) return;
        // Stopping first keeps only one player running.
        SoundManager.stopCurrent();
        try {
            currentPlayer = SoundManager.players[index];
            // Under MMAPI, a loop count of -1 repeats forever; play passes 1.
            currentPlayer.setLoopCount(loopCount);
            currentPlayer.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void stopCurrent() {
        try {
            if (currentPlayer == null) return;
            // A player that is not in STARTED is left alone.
            if (currentPlayer.getState() != Player.STARTED) return;
            currentPlayer.stop();
            if (!currentPlayer.equals(SoundManager.players[5])) return;
            // the background music player is rebuilt so it can be started again
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
            InputStream inputStream = "".getClass().getResourceAsStream(new StringBuffer().append("/music/").append(soundFiles[5]).toString());
            SoundManager.players[5] = Manager.createPlayer(inputStream, SoundManager.mimeTypeOf(soundFiles[5].substring(soundFiles[5].lastIndexOf('.') + 1)));
            SoundManager.players[5].realize();
            SoundManager.players[5].prefetch();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static {
        String[] files = new String[6];
        files[0] = "walk.wav";
        files[1] = "beAttacked.amr";
        files[2] = "maRun.amr";
        files[3] = "shout.amr";
        files[4] = "attack.amr";
        files[5] = "bg.mid";
        soundFiles = files;
        // The count is 6 here, and it is the bound playLooped checks.
        soundCount = SoundManager.soundFiles.length;
    }
}
