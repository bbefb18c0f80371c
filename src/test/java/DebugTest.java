import org.junit.Test;
public class DebugTest {
    @Test public void debug() {
        Race.go(Race.RACE);
        Car rival = Engine.rival;
        Race.ticks(5);
        Engine.player.reset(rival.lap, rival.segment, rival.segmentOffset, -420);
        Engine.player.speed = 200000;
        for (int i = 0; i < 4; i++) { Car p = Engine.player, r = rival;
            System.out.println("p " + p.segment + "/" + p.segmentOffset + " " + p.speed + " lane " + p.lanePos + " r " + r.segment + "/" + r.segmentOffset + " " + r.speed + " lane " + r.lanePos + " st " + r.stunTimer + " " + r.stunned + " pts " + Engine.points + " dist " + r.distanceTo(p));
            Race.ticks(1);
        }
    }
}
