import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Util {

    private static final Random random = new Random();
    private static final int[] sineTable = new int[1024];
    private static Player player;
    private static int playing;
    // Set once a player cannot be made, for example on a machine with no sound device.
    static boolean noSound;

    static {
        for (int a = 0; a < 1024; a++) {
            sineTable[a] = (int) (Math.sin(a * Math.PI / 512) * 4096);
        }
    }

    static int randomBetween(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    /**
     * Sine of an angle in 1024 steps a turn, times 4096.
     */
    static int sine(int a) {
        return sineTable[a & 1023];
    }

    /**
     * A collectible's 12-bit id: the top four bits raise itemBonus, the low eight give bonus
     * points in hundreds. The spec keeps the raise above bit 16 and the points below.
     */
    static int itemSpec(int id) {
        return (id >> 8) << 16 | (id & 0xff) * 100;
    }

    static void playSound(int id) {
        if (noSound) {
            return;
        }
        try {
            player = Manager.createPlayer(Util.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            playing = id;
            player.start();
        } catch (Exception e) {
            noSound = true;
            player = null;
        }
    }

    static boolean isPlaying(int id) {
        return player != null && playing == id && player.getState() == Player.STARTED;
    }

    static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.close();
            player = null;
        }
    }
}
