/*
 * Checks how the menu entries change the rules: each test starts an entry with Race.go and drives
 * Engine by hand. Slides score only in the drift entry, and the no-boost entry ignores the boost
 * key. The stop entry halts the car at the end and pays a fixed bonus, and the clean race never
 * starts the trap event. The solo entries leave the rival inert. The last test checks that every
 * sound id has a WAV resource on the classpath and that playing and stopping each one does not
 * throw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;
import org.junit.Test;

public class ModeTest {

    @Test
    public void onlyTheDriftModeScoresSlides() {
        Race.go(Race.DRIFT);
        Race.ticks(200);
        // slide returns the time, in Engine.now units, from the end of the lean to the first tick
        // on the straight; the drift bonus must be at least that and less than 1000 above it.
        int time = Race.slide();
        assertTrue(Engine.progress > 0);
        assertTrue(Engine.bonusTotal >= time);
        assertTrue(Engine.bonusTotal < time + 1000);
        assertEquals(0, Engine.counters[19]);
        Race.paint();
        // status[2] is filled during paint, so it is read only after Race.paint.
        assertTrue(Engine.status[2].startsWith("Slides"));
        // In the time run the same slide still fills progress but adds nothing to bonusTotal.
        Race.go(Race.TIME_RUN);
        Race.slide();
        assertTrue(Engine.progress > 0);
        assertEquals(0, Engine.bonusTotal);
    }

    @Test
    public void theNoBoostModeKeepsTheNudges() {
        Race.go(Race.NO_BOOST);
        // Sets three nudges directly; the boost key must leave them unspent and give no item.
        Engine.player.nudgeCount = 3;
        Race.boost();
        assertEquals(3, Engine.player.nudgeCount);
        assertEquals(0, Engine.player.itemType);
    }

    @Test
    public void theStopModeHaltsTheCarAtTheEndAndPaysTheBonusOnce() {
        Race.go(Race.STOP_AND_BONUS);
        // Puts the player at offset 900 in the last segment of lap raceStage, so a few ticks carry
        // it over the end.
        Engine.player.reset(Engine.raceStage, Engine.segmentCount - 1, 900, 0);
        Engine.player.speed = 150000;
        Race.ticks(5);
        // Five ticks in, the entry is in sub-mode 2 but not finished; over the next 40 ticks the
        // car coasts to a stop.
        assertEquals(2, Engine.subMode);
        assertFalse(Engine.finished);
        Race.ticks(40);
        assertEquals(0, Engine.player.speed);
        assertEquals(10000, Engine.bonusPoints);
        Race.paint();
        assertTrue(Engine.status[2].startsWith("Bonus 10000"));
    }

    @Test
    public void theCleanRaceHasNoTrapEvent() {
        Race.go(Race.NO_TRAPS);
        // Entry index 0 for the rival ranks the player in the top three, the case in which the
        // race entry starts the trap event.
        Engine.rival.trackIndex = 0;
        Race.ticks(400);
        assertTrue(Engine.playerPlace < 3);
        assertFalse(Engine.startActive);
        assertEquals(0, Engine.startsUsed);
    }

    @Test
    public void soloModesRunWithoutTheRival() {
        // The four entries without a rival; RACE and NO_TRAPS are left out.
        int[] solo = {Race.TIME_RUN, Race.DRIFT, Race.NO_BOOST, Race.STOP_AND_BONUS};
        for (int i = 0; i < solo.length; i++) {
            Race.go(solo[i]);
            Car rival = Engine.rival;
            assertFalse(rival.dirty);
            // Puts the player on the rival's spot, 300 behind; with the rival inactive, no bump
            // costs points and the place stays 0.
            Engine.player.reset(rival.lap, rival.segment, rival.segmentOffset, -300);
            Engine.player.speed = 150000;
            Race.ticks(10);
            assertEquals(0, Engine.points);
            assertEquals(0, Engine.playerPlace);
        }
    }

    @Test
    public void everySoundHasAShippedPlaceholderAndNoDeviceIsNoError() throws Exception {
        // Each id needs a resource named sound<id>.wav, including -1 and 5 plus soundBase.
        int[] ids = {-1, 1, 2, 3, 4, 5 + Engine.soundBase, 10, 11, 12};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull(AudioSystem.getAudioFileFormat(Util.class.getResource("/sound" + ids[i] + ".wav")));
            Util.playSound(ids[i]);
            Util.stopSound();
        }
        // A tone request must also complete without throwing.
        Engine.playTone(1600, 2);
    }
}
