/*
 * Drives the player car through Race, which starts a menu entry in the headless emulator and then
 * advances Engine.tick by hand, and checks its driving from the shared static Engine fields. Each
 * test begins with Race.start or Race.go. It then places the car with placeBefore, presses or
 * releases game-action keys, runs a number of ticks and asserts on speed, lane position, gear,
 * points or progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DrivingTest {

    @Test
    public void menuStartsTheCountdownThenTheCarDrivesTheTrack() {
        // Race.start stops in the countdown, which the tests recognise as phase 50; steering held
        // during it must give the car neither speed nor lane movement.
        Race.start(Race.RACE);
        assertEquals(50, Engine.phase);
        Race.press(Canvas.RIGHT);
        Race.ticks(20);
        assertEquals(0, Engine.player.speed);
        assertEquals(0, Engine.player.lanePos);
        Race.release(Canvas.RIGHT);
        // Ticks one at a time until the phase leaves the countdown value, so the test does not
        // depend on how long the countdown lasts.
        while (Engine.phase == 50) {
            Race.ticks(1);
        }
        Race.ticks(100);
        assertTrue(Engine.player.segment > Engine.startSegments[0]);
        // Paints into a 176 by 176 offscreen image only to check that drawing the race does not
        // throw.
        Race.paint();
    }

    @Test
    public void carReachesTheGearSpeedAndSteers() {
        Race.go(Race.TIME_RUN);
        Race.ticks(200);
        // 200 ticks with no keys must bring the car within 10 percent of gear 1's top speed; for
        // example, a gearSpeeds[1] of 200000 needs more than 180000.
        assertTrue(Engine.player.speed > Engine.player.gearSpeeds[1] * 9 / 10);
        Race.placeBefore(1, 0, Engine.player.speed);
        Race.press(Canvas.LEFT);
        Race.ticks(10);
        Race.release(Canvas.LEFT);
        // Ten ticks of LEFT must move the car more than 30 units to the negative side of the
        // centre.
        assertTrue(Engine.player.lanePos < -30);
    }

    @Test
    public void curvesPullTheCarOutward() {
        Race.go(Race.TIME_RUN);
        int left = 0;
        // The scan has no bound, so the track must hold at least one segment with a positive
        // curve.
        while (Engine.segmentCurve[left] <= 0) {
            left++;
        }
        // With no steering, the curve alone must drag lanePos past 20 to the positive side; a
        // negative curve must drag it past -20.
        Race.placeBefore(left + 1, 0, 150000);
        Race.ticks(20);
        assertTrue(Engine.player.lanePos > 20);
        int right = 0;
        while (Engine.segmentCurve[right] >= 0) {
            right++;
        }
        Race.placeBefore(right + 1, 0, 150000);
        Race.ticks(20);
        assertTrue(Engine.player.lanePos < -20);
    }

    @Test
    public void edgesAndRoughGroundSlowTheCarAndCostPoints() {
        Race.go(Race.TIME_RUN);
        // Starting on the road edge at 200000 and holding it for 60 ticks must cost speed and
        // points.
        Race.placeBefore(2, Engine.roadHalfWidth, 200000);
        Race.ticks(60);
        assertTrue(Engine.player.speed < Engine.player.gearSpeeds[1] * 8 / 10);
        assertTrue(Engine.points <= -7 * 50);
        int rough = 0;
        while (Engine.segmentFlags[rough] != (byte) 208) {
            rough++;
        }
        Race.placeBefore(rough, Engine.roadHalfWidth, 200000);
        // Ticks until the car is inside that segment, so the speed is read there and not before
        // it.
        while (Engine.player.segment != rough) {
            Race.ticks(1);
        }
        assertTrue(Engine.player.speed < 60000);
    }

    @Test
    public void closedSidesPushTheCarBack() {
        Race.go(Race.TIME_RUN);
        int closed = 0;
        // Looks for the first segment whose lane bits 0 and 1 are both set.
        while ((Engine.segmentLanes[closed] & 3) != 3) {
            closed++;
        }
        Race.placeBefore(closed, Engine.roadHalfWidth + 200, 150000);
        Race.ticks(6);
        // The car must be pushed back until its centre lies half of stats[4] inside roadHalfWidth.
        assertTrue(Engine.player.lanePos <= Engine.roadHalfWidth - (Engine.player.stats[4] >> 1));
        assertTrue(Engine.points <= -300);
    }

    @Test
    public void brakeDropsToGearZeroAndFlashes() {
        Race.go(Race.TIME_RUN);
        Race.ticks(100);
        Race.press(Canvas.DOWN);
        Race.ticks(40);
        assertEquals(0, Engine.player.gear);
        assertTrue(Engine.flashTimer > 0);
        assertTrue(Engine.player.speed < 150000);
        Race.release(Canvas.DOWN);
        Race.ticks(1);
        // One tick after DOWN is released the gear is back to 1.
        assertEquals(1, Engine.player.gear);
    }

    @Test
    public void hardLeanInAFastCurveSlidesAndFillsTheMeterUntilTheStraight() {
        Race.go(Race.TIME_RUN);
        Race.slide();
        int progress = Engine.progress;
        assertTrue(progress > 0);
        // Once the car is on the straight, progress must not grow.
        Race.ticks(3);
        assertEquals(progress, Engine.progress);
    }
}
