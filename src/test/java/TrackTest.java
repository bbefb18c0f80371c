/*
 * Checks what track objects do to the player: nudge pickups and the boost key, item boxes and the
 * fire key, shots left on the track, hazards and shields, walls, solid blocks, pits, collectibles
 * and jumps. Objects are found with Race.segmentWith, which matches the top four bits of
 * segmentObjects, or with Race.segmentWithType, which looks up objectType through the low 11 bits.
 * driveInto places the car 200 before a segment at 150000 and ticks until the car is inside it.
 * The constants below are objectType values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TrackTest {

    private static final int NUDGE = 0;
    private static final int ITEM_BOX = 1;
    private static final int CONE = 2;

    /** Drives the player into the segment, at the lane position, from just before it. */
    private static void driveInto(int segment, int lanePos) {
        Race.placeBefore(segment, lanePos, 150000);
        // Stepping one tick at a time stops as soon as the car enters the segment, so the checks
        // see the state right after the contact.
        while (Engine.player.segment != segment) {
            Race.ticks(1);
        }
    }

    private static int objectX(int segment) {
        // The low 11 bits of a segment's object word index objectX and the other object tables.
        return Engine.objectX[Engine.segmentObjects[segment] & 0x7ff];
    }

    @Test
    public void nudgePickupsAreSpentByTheBoostKey() {
        Race.go(Race.TIME_RUN);
        int nudge = Race.segmentWithType(NUDGE, 0);
        driveInto(nudge, objectX(nudge));
        // The next segment also holds a nudge, so the two pickups give a count of 2.
        driveInto(nudge + 1, objectX(nudge + 1));
        assertEquals(2, Engine.player.nudgeCount);
        // Boost spends both nudges at once and sets itemType 94 and a nitro timer over 1500. The
        // next tick lifts speed above 180000, which is 150000 * 12 / 10.
        Race.boost();
        assertEquals(0, Engine.player.nudgeCount);
        assertEquals(94, Engine.player.itemType);
        assertTrue(Car.nitroTimer > 1500);
        Race.ticks(1);
        assertTrue(Engine.player.speed > 150000 * 12 / 10);
        Race.paint();
    }

    @Test
    public void itemBoxRollsAndTheUseKeyFiresAShotThatStunsTheRival() {
        Race.go(Race.RACE);
        // effectState 2 is the state a box roll reaches after a FIRE tap; firing from it sets -1,
        // and a type 0 shot stuns the rival on the next tick.
        Engine.player.effectState = 2;
        Engine.player.effectType = 0;
        Race.tap(Canvas.FIRE);
        assertEquals(-1, Engine.player.effectState);
        Race.ticks(1);
        assertTrue(Engine.rival.stunTimer > 10000);
        // Skips the first item box and drives into the second.
        int box = Race.segmentWithType(ITEM_BOX, Race.segmentWithType(ITEM_BOX, 0) + 1);
        driveInto(box, objectX(box));
        assertEquals(1, Engine.player.effectState);
        int rolled = Engine.player.effectType;
        // While the state is 1 the type changes every tick; a FIRE tap stops the roll at state 2.
        Race.ticks(1);
        assertTrue(Engine.player.effectType != rolled);
        Race.tap(Canvas.FIRE);
        assertEquals(2, Engine.player.effectState);
        // the rival, ahead at the start, rolls and uses the first item box
        Race.go(Race.RACE);
        Race.ticks(120);
        assertEquals(-1, Engine.rival.effectState);
        // the rival's shot reaches the player ahead of it
        Engine.player.reset(Engine.rival.lap, Engine.rival.segment, Engine.rival.segmentOffset, 1000);
        Engine.rival.effectState = 2;
        Engine.rival.effectTimer = 1;
        Engine.rival.effectType = 0;
        Race.ticks(2);
        assertTrue(Engine.player.stunTimer > 10000);
    }

    @Test
    public void aShotWithNoTargetLiesOnTheTrackUntilACarMeetsIt() {
        Race.go(Race.TIME_RUN);
        Race.placeBefore(2, 0, 150000);
        Race.ticks(5);
        int segment = Engine.player.segment;
        // A type 1 shot fired with no car ahead goes into effectSlots[0][0], whose low 12 bits
        // hold the segment.
        Engine.player.effectState = 2;
        Engine.player.effectType = 1;
        Race.tap(Canvas.FIRE);
        assertEquals(segment, Engine.effectSlots[0][0] & 0xfff);
        // 30 ticks carry the car away unharmed; driving back into the segment hits the shot and
        // clears the slot to -1.
        Race.ticks(30);
        assertEquals(0, Engine.player.stunTimer);
        driveInto(segment, 0);
        assertTrue(Engine.player.stunTimer > 10000);
        assertEquals(-1, Engine.effectSlots[0][0]);
    }

    @Test
    public void hazardsStunUnlessShielded() {
        Race.go(Race.TIME_RUN);
        int cone = Race.segmentWithType(CONE, 0);
        // Hitting the cone unshielded costs all three nudges along with the stun.
        Engine.player.nudgeCount = 3;
        driveInto(cone, objectX(cone));
        assertTrue(Engine.player.stunTimer > 10000);
        assertEquals(0, Engine.player.nudgeCount);
        Race.go(Race.TIME_RUN);
        // Firing type 2 sets itemType 72; with it, the same cone leaves stunTimer at 0.
        Engine.player.effectState = 2;
        Engine.player.effectType = 2;
        Race.tap(Canvas.FIRE);
        assertEquals(72, Engine.player.itemType);
        driveInto(cone, objectX(cone));
        assertEquals(0, Engine.player.stunTimer);
        Race.paint();
    }

    @Test
    public void wallsAndSolidObjectsPushTheCarAsideAndPitsCostPoints() {
        Race.go(Race.TIME_RUN);
        // Half the car width, from stats[4], is added to an obstacle's edge to find the nearest
        // lane the car's centre may hold.
        int half = Engine.player.stats[4] >> 1;
        int wall = Race.segmentWith(0x3000);
        // shape[1] is the wall edge used here; starting 50 inside it, the car is pushed to exactly
        // edge plus half width, at a cost of 300.
        short[] shape = Engine.objectShapes[Engine.segmentObjects[wall] & 0x7ff];
        driveInto(wall, shape[1] + half - 50);
        assertEquals(shape[1] + half, Engine.player.lanePos);
        assertEquals(-300, Engine.points);
        int mirrored = wall + 1;
        // The first later segment whose top five bits equal 0x3800 pushes the car to the negative
        // edge instead.
        while ((Engine.segmentObjects[mirrored] & 0xf800) != 0x3800) {
            mirrored++;
        }
        driveInto(mirrored, -shape[1] - half + 50);
        assertEquals(-shape[1] - half, Engine.player.lanePos);
        int block = Race.segmentWithType(5, 0);
        // The block's right edge is objectX plus half of objectWidths[5]; after this push, points
        // reach -900.
        int right = objectX(block) + (Engine.objectWidths[5] >> 1);
        driveInto(block, right + half - 50);
        assertEquals(right + half, Engine.player.lanePos);
        assertEquals(-900, Engine.points);
        // The first segment of kind 0x8000 takes 1000 more points and stuns the car.
        driveInto(Race.segmentWith(0x8000), 0);
        assertEquals(-1900, Engine.points);
        assertTrue(Engine.player.stunned);
    }

    @Test
    public void collectiblesAddBonusPointsAndRaiseTheSpecialItem() {
        Race.go(Race.TIME_RUN);
        int collectible = Race.segmentWith(0x6000);
        driveInto(collectible, 0);
        // Ticks on into the next segment, where 600 bonus points and an itemBonus of 1 must be in
        // place.
        while (Engine.player.segment != collectible + 1) {
            Race.ticks(1);
        }
        assertEquals(600, Engine.bonusPoints);
        assertEquals(1, Engine.itemBonus);
        // With itemBonus 1, a rolling type 5 stopped by FIRE becomes 7, and firing it sets
        // itemType to 0x40 | 33.
        Engine.player.effectState = 1;
        Engine.player.effectTimer = 20;
        Engine.player.effectType = 5;
        Race.tap(Canvas.FIRE);
        assertEquals(7, Engine.player.effectType);
        Race.tap(Canvas.FIRE);
        assertEquals(0x40 | 33, Engine.player.itemType);
        Race.paint();
    }

    @Test
    public void theJumpKeyRampsAndCrestsLaunchTheCar() {
        Race.go(Race.TIME_RUN);
        Race.placeBefore(1, 0, 150000);
        // Tapping UP at segment 1 starts an airTime that is over within 60 ticks.
        Race.tap(Canvas.UP);
        assertTrue(Engine.player.airTime > 0);
        Race.ticks(60);
        assertEquals(0, Engine.player.airTime);
        // A segment of kind 0x7000 launches the car without the key.
        driveInto(Race.segmentWith(0x7000), 0);
        assertTrue(Engine.player.airTime > 0);
        int crest = 1;
        // The crest is the first segment whose slope is more than 22 below the one before; driving
        // onto it also launches the car.
        while (Engine.segmentSlope[crest - 1] - Engine.segmentSlope[crest] <= 22) {
            crest++;
        }
        driveInto(crest, 0);
        assertTrue(Engine.player.airTime > 0);
        Race.paint();
    }
}
