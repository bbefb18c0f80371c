/*
 * Checks the full race against the rival car: start order and timer, finishing after the last lap,
 * and how the rival's track entry index moves as the player passes it or falls behind. It also
 * covers which lane a relocated rival takes, bumping, and the trap event for a top-three place.
 * Tests write the shared Engine state directly, usually resetting the player onto the rival's lap,
 * segment and offset. They then tick and read the rival, place and point fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void raceStartsWithTheRivalAheadAtTheLastEntryAndTheTimerRunsFromGo() {
        Race.go(Race.RACE);
        assertTrue(Engine.rival.dirty);
        // The rival starts on the last of trackEntries and more than 4000 ahead, so the player's
        // place equals trackEntries.
        assertEquals(Engine.trackEntries - 1, Engine.rival.trackIndex);
        assertTrue(Engine.rival.distanceTo(Engine.player) > 4000);
        assertEquals(Engine.trackEntries, Engine.playerPlace);
        assertTrue(Car.timerActive);
        Race.ticks(10);
        // After 10 ticks, counters[2] equals now() and now() is 500 past lastStartTime, so each 50
        // tick adds 50.
        assertEquals(Engine.now(), Engine.counters[2]);
        assertEquals(Engine.lastStartTime + 500, Engine.now());
    }

    @Test
    public void crossingTheLineAfterTheLastLapFinishesTheRace() {
        Race.go(Race.RACE);
        Race.ticks(20);
        // At 150000 the player crosses the line within a few ticks; until the lap number changes,
        // the race must not be finished.
        Engine.player.reset(Engine.raceStage, Engine.segmentCount - 1, 900, 0);
        Engine.player.speed = 150000;
        while (Engine.player.lap == Engine.raceStage) {
            assertFalse(Engine.finished);
            Race.ticks(1);
        }
        assertTrue(Engine.finished);
        assertFalse(Car.timerActive);
        int raceTime = Engine.now();
        // At the finish bonusTotal holds the race time, and it stays unchanged over the next 10
        // ticks.
        assertEquals(raceTime, Engine.bonusTotal);
        int speed = Engine.player.speed;
        Race.ticks(10);
        assertTrue(Engine.player.speed < speed);
        // After the finish the player slows until its speed is within 100 of the rival's.
        assertTrue(Math.abs(Engine.player.speed - Engine.rival.speed) < 100);
        assertEquals(raceTime, Engine.bonusTotal);
        Race.paint();
        // paint writes the total into status[2].
        assertTrue(Engine.status[2].indexOf("Total " + Engine.bonusTotal) >= 0);
    }

    @Test
    public void passedRivalMovesUpAnEntryAndFarAheadItDropsBack() {
        Race.go(Race.RACE);
        Car rival = Engine.rival;
        // The player is set 2000 ahead at lane 400; one tick later the rival has dropped one
        // entry, and column 2 of its laneTable row holds that new index.
        Engine.player.reset(rival.lap, rival.segment, rival.segmentOffset, 2000);
        Engine.player.lanePos = 400;
        Race.ticks(1);
        assertEquals(Engine.trackEntries - 2, rival.trackIndex);
        assertEquals(Engine.trackEntries - 2, Car.laneTable[rival.trackIndex][2]);
        // After the move the rival is more than 9000 ahead again, and the player ranks one place
        // higher.
        assertTrue(rival.distanceTo(Engine.player) > 9000);
        assertEquals(Engine.trackEntries - 1, Engine.playerPlace);
        // With the player stopped for 15 ticks, the rival returns to the last entry and distanceTo
        // turns negative.
        Engine.player.speed = 0;
        Engine.keys[9] = 3;
        Race.ticks(15);
        assertEquals(Engine.trackEntries - 1, rival.trackIndex);
        assertTrue(rival.distanceTo(Engine.player) < 0);
        assertEquals(Engine.trackEntries - 1, Engine.playerPlace);
        Race.paint();
    }

    @Test
    public void aRivalMovingEntryTakesTheFirstLaneOpenWhereItLands() {
        Race.go(Race.RACE);
        Car rival = Engine.rival;
        // Moving the player to segment 31 makes the rival land on segment 40. Moving it to 52
        // makes the rival wrap to segment 1, in a lane within 10 of laneStartX.
        Engine.player.reset(rival.lap, 31, 0, 0);
        Race.ticks(1);
        assertEquals(40, rival.segment);
        Engine.player.reset(rival.lap, 52, 0, 0);
        Race.ticks(1);
        assertEquals(1, rival.segment);
        assertTrue(rival.lanePos < Engine.laneStartX + 10);
    }

    @Test
    public void bumpingTheRivalPushesBothAndCostsPoints() {
        Race.go(Race.RACE);
        Car rival = Engine.rival;
        Race.ticks(5);
        // 420 behind the rival at 200000, the player hits it within 3 ticks.
        Engine.player.reset(rival.lap, rival.segment, rival.segmentOffset, -420);
        Engine.player.speed = 200000;
        int rivalSpeed = rival.speed;
        Race.ticks(3);
        // One bump costs exactly 300 points; the player ends slower than the rival was, and the
        // rival ends faster and stunned.
        assertEquals(-300, Engine.points);
        assertTrue(Engine.player.speed < rivalSpeed);
        assertTrue(rival.speed > rivalSpeed);
        assertTrue(rival.stunned);
    }

    @Test
    public void inTheTopThreeTheTrapEventShowsThenStopsTheCar() {
        Race.go(Race.RACE);
        Engine.rival.trackIndex = 0;
        Race.ticks(1);
        assertTrue(Engine.playerPlace < 3);
        // The cap at now() 16000 makes a missing event fail the assertion instead of looping
        // forever.
        while (!Engine.startActive && Engine.now() < 16000) {
            Race.ticks(1);
        }
        assertTrue(Engine.startActive);
        assertTrue(Engine.player.speed > 0);
        // Only paint runs here, so the event advances in paint; 17 paints bring it to its end with
        // the car stopped and one start used.
        for (int i = 0; i < 17; i++) {
            Race.paint();
        }
        assertFalse(Engine.startActive);
        assertEquals(0, Engine.player.speed);
        assertEquals(1, Engine.startsUsed);
    }
}
