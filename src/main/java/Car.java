/**
 * Simulates and draws one car on a looping track of 1024-unit segments, positioned by lap,
 * segment, offset within the segment and a sideways lanePos. Each frame updatePhysics drives a car
 * from Engine.keys, while update drives the other cars toward a cruise speed taken from the
 * player's gear speeds. Both finish in moveCar, which first stores the previous position and then
 * integrates speed, slide, curve pull and jump height. checkTrackEvents and handleCollision sweep
 * from that stored position to the new one, so they belong after the move of the same frame.
 * Items, stuns and boosts pass through the byte fields, which tickEffects advances once per frame,
 * and much timing and lane state is static, shared by every car and with Engine.
 */
final class Car {

    /**
     * Car category read throughout: 0 takes the branches for keys, pickups, walls and the player
     * sprite, 1 and 3 lose laneTable slots on contact, and 4 gets a fixed 150 half-width and 400
     * length in handleCollision.
     */
    int kind;
    /**
     * update returns at once unless this is set; changeLane and updateRacerState set it, and
     * useItem leaves a slot unflagged when the targeted rival has it cleared.
     */
    boolean dirty;
    /**
     * Pickups of object type 0 collected by the car; the boost key and stun effects (triggerEffect
     * types 2 to 4) set it back to zero.
     */
    int nudgeCount = 0;
    /**
     * Row of laneTable owned by this car. reset sets -1, or 2 for kind 0, so kinds 1 and 3 need a
     * row from updateRacerState or changeLane before reduceLaneSlots or resetLaneSlots index the
     * table.
     */
    int trackIndex;
    /**
     * Tuning read by position: [0] divides the steering response and the locked slide, [1] divides
     * the slide decay, [4] is the full width and [5] the length in track units; copyFrom copies
     * nine entries.
     */
    short[] stats;
    int heading;
    /**
     * Share of the gap to targetSpeed closed per move, as delta * grip >> 12 out of 4096, clamped
     * so a move never closes more than the whole gap.
     */
    int grip;
    /**
     * Speed lost per move, as drag * delta >> 12, when targetSpeed is zero; quartered while a
     * slide runs.
     */
    int drag;
    /**
     * Target speed per gear: updatePhysics targets gearSpeeds[gear], entry 1 is the top speed cap,
     * and the player's entry 1 sets the cruise speed of other cars.
     */
    int[] gearSpeeds;
    /**
     * Speed limits that step the shared gearLevel: level g rises once speed passes entry g and
     * falls once it drops under entry g-1, so speeds between the two keep the current level.
     */
    int[] gearThresholds;
    /**
     * 0 while key 9 is held or slideTimer runs, otherwise 1; picks the gearSpeeds entry, the
     * straight sprite frame and whether a slide may start.
     */
    int gear;
    /**
     * Forward speed in fixed point; each move advances (speed * delta >> 12) / 40 track units.
     */
    int speed;
    private int targetSpeed;
    /**
     * Change made by grip or drag alone in the last move, without the constant push; updatePhysics
     * compares speed with speed minus this to spot a redraw step.
     */
    private int speedDelta;
    /**
     * Track units moved forward in the last move; handleCollision uses the difference between both
     * cars as the forward part of their relative motion.
     */
    private int forwardStep;
    /**
     * Full steering input; also the base of the lean thresholds and of the slide decay.
     */
    int steerRate;
    /**
     * Sideways velocity: each move adds slide * delta >> 12 to lanePos, half that while airborne.
     */
    int slide;
    /**
     * Lean from -2 to 2, where ±1 is turning and ±2 sliding; drives the sprite frame, the shake
     * period and the stateTimer reset.
     */
    private int turnState;
    private int prevTurnState;
    /**
     * 0 when no slide runs, 1 for a slide started by strongly negative slide, 2 for strongly
     * positive.
     */
    private int slideDir;
    /**
     * True only for the frame after a slide starts, so turnState shows ±1 before switching to ±2.
     */
    private boolean slideStarting;
    /**
     * Marks a slide that must end; the next updatePhysics shows ±1 for that frame, then calls
     * clearSlide.
     */
    private boolean outOfControl;

    /**
     * While set, every updatePhysics stamps counters[2] with Engine.now(); stopTimer clears it.
     */
    static boolean timerActive;

    /**
     * Ends a slide. counters[19] holds the slide time recorded in game mode 2; it is added to
     * bonusTotal and zeroed, so a second call adds nothing more.
     */
    private void clearSlide() {
        slideDir = 0;
        slideStarting = false;
        outOfControl = false;
        Engine.bonusTotal += Engine.counters[19];
        Engine.counters[19] = 0;
    }

    /**
     * Moves the last stamp in counters[2] into bonusTotal and zeroes it, so each stamp is added
     * only once.
     */
    static void stopTimer() {
        timerActive = false;
        Engine.bonusTotal += Engine.counters[2];
        Engine.counters[2] = 0;
    }

    /**
     * Called when slide passes the hard threshold. counters[10] grows by 100 on every call, even
     * rejected ones; a slide starts only in gear 1, at speed 102400 or more, not stunned, on a
     * curved segment, on the ground and with no slide already running.
     */
    private void tryStartSlide(int direction) {
        Engine.counters[10] += 100;
        if (gear == 1 && speed >= 102400 && !stunned && Engine.segmentCurve[segment] != 0 && airTime <= 0 && slideDir == 0) {
            slideDir = direction;
            slideStarting = true;
            outOfControl = false;
            if (Engine.gameMode == 2) {
                Engine.onSlide();
            }
        }
    }

    /**
     * Track position: segment in 0..segmentCount-1 and offset in 0..1023 within it, with lap
     * counting the wraps. advanceSegments keeps them normalised and trackDistance merges all three
     * into one signed distance.
     */
    int segment;
    /**
     * Position before the last moveCar; checkTrackEvents and handleCollision sweep from here to
     * the current position, so a car that crossed several segments in one move still meets every
     * object on them.
     */
    int prevSegment;
    /**
     * Sideways position, 0 at the road centre; updatePhysics clamps it to roadHalfWidth +
     * roadMargin on each side.
     */
    int lanePos;
    private int prevLanePos;
    int segmentOffset;
    int prevSegmentOffset;
    /**
     * Height above the road: 0 means grounded, any other value airborne. A ramp or the jump key
     * starts it at 1.
     */
    int airTime;
    /**
     * Peak airTime of the current jump; sets the landing tone in updatePhysics.
     */
    private int maxAirHeight;
    int lap;
    int prevLap;
    /**
     * Screen position and scale written by projectToScreen and read by render.
     */
    int screenX;
    private int screenY;
    private int screenScale;
    /**
     * Slope of the segment reached by the last move; used to raise the ground under an airborne
     * car.
     */
    private int groundSlope;
    /**
     * Vertical speed shifted left 12 bits; gravity takes delta * 2200 from it on each airborne
     * move.
     */
    private int jumpVelocity;
    /**
     * True only for the move in which an airborne car reached the ground.
     */
    private boolean landed;
    private int sideBlock;
    private int crossedSide;
    /**
     * While set, moveCar leaves speed and slide alone. tickStun clears it when stunTimer runs out,
     * and tickEffects clears it for non-player kinds as soon as stunTimer is zero or less.
     */
    boolean stunned;
    /**
     * Stun time left; tickStun and the finish coast in updatePhysics subtract delta, while update
     * subtracts one per call.
     */
    int stunTimer;
    static int countdown;
    static int playerCount;
    static byte[] trackData;
    static byte[] carData;

    /**
     * Stores the kind and allocates four gear speeds; stats, gearThresholds, grip, drag and
     * steerRate still need values, for example from copyFrom, before the car can move.
     */
    Car(int kind) {
        // Cast to byte, so kinds 0 to 127 keep their value.
        this.kind = (byte) kind;
        gearSpeeds = new int[4];
    }

    /**
     * Resets the position to lap 0, segment 0, offset 0, then copies tuning from other.
     * gearThresholds and stats get fresh arrays while gearSpeeds is copied into the existing one.
     * Because reset runs first, targetSpeed comes from this car's old gearSpeeds[1] and trackIndex
     * is left at -1, or 2 for kind 0.
     */
    final void copyFrom(Car other) {
        reset(0, 0, 0, 0);
        drag = other.drag;
        grip = other.grip;
        for (int i = 0; i < 4; i++) {
            gearSpeeds[i] = other.gearSpeeds[i];
        }
        gearThresholds = new int[other.gearThresholds.length];
        for (int i = 0; i < other.gearThresholds.length; i++) {
            gearThresholds[i] = other.gearThresholds[i];
        }
        stats = new short[9];
        for (int i = 0; i < 9; i++) {
            stats[i] = other.stats[i];
        }
        steerRate = other.steerRate;
        heading = other.heading;
    }

    /**
     * Tests and resolves contact between this car and Engine.player. Along the track it uses the
     * span the gap covered this move; across, this car's current width against the player's width
     * swept from its previous to its current lanePos. On contact it trades slide and speed along
     * the relative motion, separates the cars and penalises both; true means contact was handled.
     * Heights more than 100 apart never touch.
     */
    final boolean handleCollision() {
        if (stunned) {
            return false;
        }
        Car player = Engine.player;
        if (Engine.finished) {
            return false;
        }
        if (Math.abs(airTime - player.airTime) > 100) {
            return false;
        }
        int halfWidth;
        short length;
        if (kind == 4) {
            halfWidth = 150;
            length = 400;
        } else {
            halfWidth = stats[4] >> 1;
            length = stats[5];
        }
        int otherHalfWidth = player.stats[4] >> 1;
        short otherLength = player.stats[5];
        // Positive when this car is ahead of the player.
        int distance = distanceTo(player);
        int prevDistance = trackDistance(prevLap, prevSegment, prevSegmentOffset,
                player.prevLap, player.prevSegment, player.prevSegmentOffset);
        int nearest;
        int farthest;
        // Builds [nearest, farthest] from the two gaps, extended by this car's length at the far
        // end. Example: gap 500 before and 300 now with length 400 gives [300, 900].
        if (prevDistance > distance) {
            nearest = distance;
            farthest = prevDistance + length;
        } else {
            nearest = prevDistance;
            farthest = distance + length;
        }
        // The span must meet the player's body [0, otherLength]: with the span [300, 900] and a
        // player length of 350, 350 >= 300, so the sideways test runs.
        if (otherLength >= nearest && farthest >= 0) {
            int left = lanePos - halfWidth;
            int right = lanePos + halfWidth;
            int otherLeft;
            int otherRight;
            // Sweeps the player's sides over its previous and current lanePos, so a fast sideways
            // move still meets this car.
            if (player.lanePos < player.prevLanePos) {
                otherLeft = player.lanePos - otherHalfWidth;
                otherRight = player.prevLanePos + otherHalfWidth;
            } else {
                otherLeft = player.prevLanePos - otherHalfWidth;
                otherRight = player.lanePos + otherHalfWidth;
            }
            if (otherRight >= left && right >= otherLeft) {
                // A negative targetSpeed settles the hit at once: speed is quartered and only this
                // car takes the plain penalty.
                if (targetSpeed < 0) {
                    speed >>= 2;
                    applyPenalty(3);
                    return true;
                }
                // Relative motion during this move, this car minus the player: dx sideways, dy
                // forward.
                int ownSide = lanePos - prevLanePos;
                int ownForward = forwardStep;
                int otherSide = player.lanePos - player.prevLanePos;
                int otherForward = player.forwardStep;
                int dx = ownSide - otherSide;
                int dy = ownForward - otherForward;
                int lengthSq;
                // No relative motion at all is handled as a pure forward hit, which also keeps the
                // divisions below off zero.
                if ((lengthSq = dx * dx + dy * dy) == 0) {
                    dy = 1;
                    lengthSq = 1;
                }
                // share of the impact along each axis, in 1/4096 units
                int sideShare = (dx * dx << 12) / lengthSq;
                // The two shares add up to about 4096. Example: dx 3 and dy 4 give a square of 25,
                // a sideways share of 1474 and a forward share of 2621.
                int forwardShare = (dy * dy << 12) / lengthSq;
                int sidePush;
                // Sideways push is the difference in total slide times the sideways share, then
                // quartered by << 10 >> 12, with a floor of 500. Example: slides 4000 apart with a
                // full share give 4000, then 1000. The sign follows dx.
                if ((sidePush = Math.abs(slide - (player.slide + curveDrift)) * sideShare >> 12 << 10 >> 12) < 500) {
                    sidePush = 500;
                }
                if (dx < 0) {
                    sidePush = -sidePush;
                }
                // Forward push is the speed difference times the forward share, at least 11377
                // when dy is non-zero, signed by dy and never below -79644. Example: speeds 200000
                // and 150000 with a full share give 50000.
                int speedGap = Math.abs(speed - player.speed) * forwardShare >> 12;
                int forwardPush = speedGap << 12 >> 12;
                if (dy != 0 && forwardPush < 11377) {
                    forwardPush = 11377;
                }
                if (dy < 0) {
                    forwardPush = -forwardPush;
                }
                if (forwardPush < -79644) {
                    forwardPush = -79644;
                }
                // This car loses the whole sideways push while the player gains half; the forward
                // push moves speed from this car to the player one for one.
                slide -= sidePush;
                player.slide += sidePush >> 1;
                speed -= forwardPush;
                player.speed += forwardPush;
                boolean sideHit = false;
                // Mostly forward contact, with the forward share above a quarter. If the cars
                // still overlap sideways, this car is moved along the track: from ahead to just
                // clear of the player's front (gap otherLength), or from behind-now-ahead back to
                // level (gap 0).
                if (forwardShare > 1024) {
                    if (lanePos > player.lanePos - otherHalfWidth - halfWidth && lanePos < player.lanePos + otherHalfWidth + halfWidth) {
                        if (prevDistance > 0 && distance < otherLength) {
                            advanceSegments(otherLength - distance);
                        } else if (prevDistance < 0 && distance > 0) {
                            advanceSegments(-distance);
                        }
                    }
                } else if (distance >= 0 && distance <= otherLength) {
                    if (dx < 0) {
                        lanePos = player.lanePos + otherHalfWidth + halfWidth;
                    } else {
                        lanePos = player.lanePos - otherHalfWidth - halfWidth;
                    }
                    sideHit = true;
                }
                // Kinds 1 and 3 lose three laneTable slots on every contact.
                reduceLaneSlots(3);
                // Penalty sides follow where the cars end up: the car with the lower lanePos gets
                // side 2 and the higher one side 1, except that a forward contact gives this car
                // the plain penalty 3.
                if (lanePos < player.lanePos) {
                    if (sideHit) {
                        applyPenalty(2);
                    } else {
                        applyPenalty(3);
                    }
                    player.applyPenalty(1);
                } else {
                    if (sideHit) {
                        applyPenalty(1);
                    } else {
                        applyPenalty(3);
                    }
                    player.applyPenalty(2);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Walks every segment entered during the last move, from the one after prevSegment through
     * segment with wrap-around, and acts on its object code: the top four bits pick a category,
     * the low eleven an index, and bit 0x800 mirrors. Sideways it uses the span the car covered
     * between prevLanePos and lanePos. A missing shape, a zero width or an object not found
     * returns at once, skipping the rest of the walk and the lane-bound check at the end.
     */
    final void checkTrackEvents() {
        if (Engine.finished) {
            return;
        }
        int halfWidth = stats[4] >> 1;
        int left;
        int right;
        if (lanePos > prevLanePos) {
            left = prevLanePos - halfWidth;
            right = lanePos + halfWidth;
        } else {
            left = lanePos - halfWidth;
            right = prevLanePos + halfWidth;
        }
        int index = prevSegment;
        // When the car stays on one segment the loop does not run, so a segment's objects are met
        // on the move that enters it.
        while (index != segment) {
            index = (index + 1) % Engine.segmentCount;
            short object;
            int objectKind;
            // Category 0x7000 launches a grounded car of any kind. Vertical speed scales with
            // speed up to 227555: speed 113777 gives 767 * 113777 / 227555 = 383, shifted left 12
            // bits.
            if ((objectKind = (object = Engine.segmentObjects[index]) & 0xf000) == 0x7000 && airTime == 0) {
                if (speed < 227555) {
                    jumpVelocity = 767 * speed / 227555 << 12;
                } else {
                    jumpVelocity = 767 << 12;
                }
                airTime = 1;
            }
            // Only kind 0 reacts to walls, hazards, pickups and spriteless obstacles; other kinds
            // handle category 0x1000 further down.
            if (kind == 0) {
                // A segment whose low flag byte is 208, crossed while partly or fully past a lane
                // bound, quarters speed.
                if ((Engine.segmentFlags[index] & 0xff) == 208 && sideBlock != 0) {
                    speed >>= 2;
                }
                // Category 0x3000 is a wall given as pairs of sideways from and to values;
                // mirroring negates and swaps each pair. An overlap under 100 at one edge pushes
                // the car out on that side with a sideways penalty; a deeper one moves it to a
                // segment start, the start of the current segment when index equals segment.
                if (objectKind == 0x3000) {
                    short[] shape;
                    if ((shape = Engine.objectShapes[object & 0x7ff]) == null) {
                        return;
                    }
                    int mirrored = object & 0x800;
                    int length = shape.length;
                    for (int point = 0; point < length; point += 2) {
                        int from = shape[point];
                        int to = shape[point + 1];
                        if (mirrored != 0) {
                            int oldFrom = from;
                            from = -to;
                            to = -oldFrom;
                        }
                        int overlapLeft = to - left;
                        int overlapRight = right - from;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                lanePos = to + halfWidth;
                                prevLanePos = lanePos;
                                applyPenalty(1);
                            } else if (overlapRight < 100) {
                                lanePos = from - halfWidth;
                                prevLanePos = lanePos;
                                applyPenalty(2);
                            } else {
                                advanceSegments(-segmentOffset + (segment - index << 10));
                            }
                        }
                    }
                    continue;
                }
                // Category 0x1000 is a placed object whose slot comes from findObject; objectHit
                // marks the slot so it fires once until cleared. Spriteless objects block like
                // walls and a deep hit also quarters speed; type 0 counts a nudge; other types go
                // to triggerEffect.
                if (objectKind == 0x1000) {
                    int objectIndex = object & 0x7ff;
                    short objectX = Engine.objectX[objectIndex];
                    int type = Engine.objectType[objectIndex] & 0xff;
                    int width;
                    if ((width = Engine.objectWidths[type]) == 0) {
                        return;
                    }
                    if ((Engine.hitIndex = Engine.findObject(objectIndex)) != -1 && Engine.objectHit[Engine.hitIndex] == 0) {
                        int objectLeft = objectX - (width >> 1);
                        int objectRight;
                        int overlapLeft = (objectRight = objectX + (width >> 1)) - left;
                        int overlapRight = right - objectLeft;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            Engine.objectHit[Engine.hitIndex] = 1;
                            if (Engine.objectSprites[type] == null) {
                                if (overlapLeft < 100) {
                                    lanePos = objectRight + halfWidth;
                                    prevLanePos = lanePos;
                                    applyPenalty(1);
                                    continue;
                                }
                                if (overlapRight < 100) {
                                    lanePos = objectLeft - halfWidth;
                                    prevLanePos = lanePos;
                                    applyPenalty(2);
                                    continue;
                                }
                                advanceSegments(-segmentOffset + (segment - index << 10));
                                speed >>= 2;
                                continue;
                            }
                            if (type == 0) {
                                // nudgeCount is capped at 10. The boost key turns it into an item
                                // duration of 50 * count / 10, so 10 nudges give 50 and 3 give 15.
                                if (nudgeCount < 10) {
                                    nudgeCount++;
                                }
                                // cooldown 0 starts the growing ring that render draws while
                                // cooldown is below 9.
                                cooldown = 0;
                                Engine.repaint = true;
                                try {
                                    if (!Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(4)) {
                                        Util.stopSound();
                                        Util.playSound(4);
                                    }
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                            triggerEffect(type);
                        }
                        continue;
                    }
                    return;
                }
                // Category 0x8000 gives the heaviest penalty, only on the ground, so an airborne
                // car passes over it.
                if (objectKind == 0x8000) {
                    if (airTime == 0) {
                        applyPenalty(4);
                    }
                    continue;
                }
                // Category 0x6000 pickups are collected only while lap is at most raceStage.
                if (objectKind == 0x6000 && lap <= Engine.raceStage) {
                    Engine.collectItem(Util.itemSpec(object & 0xfff));
                }
                continue;
            }
            // Other kinds only trigger sprite objects; a spriteless obstacle is still marked as
            // hit but does nothing to them.
            if (objectKind == 0x1000) {
                int objectIndex = object & 0x7ff;
                short objectX = Engine.objectX[objectIndex];
                int type = Engine.objectType[objectIndex] & 0xff;
                int width;
                if ((width = Engine.objectWidths[type]) == 0) {
                    return;
                }
                if ((Engine.hitIndex = Engine.findObject(objectIndex)) != -1 && Engine.objectHit[Engine.hitIndex] == 0) {
                    if (objectX + (width >> 1) - left > 0 && right - (objectX - (width >> 1)) > 0) {
                        Engine.objectHit[Engine.hitIndex] = 1;
                        if (Engine.objectSprites[type] != null) {
                            triggerEffect(type);
                        }
                    }
                    continue;
                }
                return;
            }
        }
        // After the walk, the two low bits of segmentLanes close sides: 1 left, 2 right, 3 both.
        // The player is put back inside a closed bound with a sideways penalty; another car that
        // is stunned and past a closed bound, or fully past any bound, gets reduceLaneSlots(100)
        // and a quartered speed.
        if (sideBlock != 0) {
            int closedSides = Engine.segmentLanes[segment] & 3;
            boolean leftClosed = closedSides == 3 || closedSides == 1;
            boolean rightClosed = closedSides == 3 || closedSides == 2;
            if (kind == 0) {
                if (crossedSide == 1 && leftClosed) {
                    lanePos = laneLeftBound() + (stats[4] >> 1);
                    applyPenalty(1);
                }
                if (crossedSide == 2 && rightClosed) {
                    lanePos = laneRightBound() - (stats[4] >> 1);
                    applyPenalty(2);
                }
            } else if (stunned && (sideBlock == 1 && crossedSide == 1 && leftClosed
                    || sideBlock == 1 && crossedSide == 2 && rightClosed || sideBlock == 2)) {
                reduceLaneSlots(100);
                speed >>= 2;
            }
        }
    }

    /**
     * Reacts to an object of the given type. Type 1 starts an item pick, 30 ticks for the player
     * and 15 for others, unless a pick is counting or held, in which case the object is unmarked
     * so it can fire again. Types 2 to 4 stun for 14000 and clear nudges unless an effect with low
     * bits 8 or 32 and above is active; types 2 and 3 are unmarked either way.
     */
    final void triggerEffect(int type) {
        if (type == 1) {
            if (effectTimer == 0 && effectState != 2 || effectState == 4) {
                cooldown = 0;
                if (kind == 0) {
                    effectTimer = 30;
                } else {
                    effectTimer = 15;
                }
                effectState = 1;
                return;
            }
            Engine.objectHit[Engine.hitIndex] = 0;
            return;
        }
        if (type == 2 || type == 3 || type == 4) {
            if (type == 2 || type == 3) {
                Engine.objectHit[Engine.hitIndex] = 0;
            }
            if (itemType > 0 && (itemType & 0x40) == 0x40 && (itemType & 0x3f) >= 32
                    || itemType > 0 && (itemType & 0x40) == 0x40 && (itemType & 0x3f) == 8) {
                return;
            }
            // For kind 0, Engine.player's gear drops to 0 and slideTimer holds it there for 2000.
            if (kind == 0) {
                slideTimer = 2000;
                Engine.player.gear = 0;
            }
            stunTimer = 14000;
            Engine.repaint = true;
            nudgeCount = 0;
            if (kind == 0) {
                Engine.repaint = true;
            }
        }
    }

    /**
     * Sides 1 and 2 are sideways knocks costing 300 points and 1600 of stun: the player's slide
     * plus curveDrift is pushed to at least 50 positive or negative, while other kinds lean -1 or
     * 1. Side 4 costs 1000 points and 12000 of stun; any other side stuns for 1600 without points.
     * Every call stuns and, for the player, ends any slide.
     */
    private void applyPenalty(int side) {
        stunned = true;
        if (kind == 0) {
            clearSlide();
        }
        if (side == 1) {
            Engine.points -= 300;
            if (kind == 0) {
                if (slide + curveDrift < 50) {
                    slide = 50 - curveDrift;
                }
                Engine.playTone(1600, 2);
            } else {
                turnState = -1;
            }
            stunTimer = 1600;
        } else if (side == 2) {
            Engine.points -= 300;
            if (kind == 0) {
                if (slide + curveDrift > -50) {
                    slide = -50 - curveDrift;
                }
                Engine.playTone(1600, 2);
            } else {
                turnState = 1;
            }
            stunTimer = 1600;
        } else if (side == 4) {
            stunTimer = 12000;
            Engine.points -= 1000;
        } else {
            stunTimer = 1600;
        }
        // Sound 1 starts only when neither it nor the sound at 5 + soundBase is playing; sound
        // errors are ignored.
        try {
            if (!Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(1)) {
                Util.stopSound();
                Util.playSound(1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Projects object slot index at this car's position: depth, x and y each move linearly with
     * segmentOffset (slope >> 12 plus base), x also shifts by lanePos and y by airTime, then each
     * is divided by depth around screen centre 64. Returns false and leaves the screen fields as
     * they were when depth is zero or negative.
     */
    final boolean projectToScreen(int index) {
        int depth;
        if ((depth = (Engine.objDepthSlope[index] * segmentOffset >> 12) + Engine.objDepthBase[index]) <= 0) {
            return false;
        }
        int x = (Engine.objXSlope[index] * segmentOffset >> 12) + lanePos + Engine.objXBase[index];
        int y = (Engine.objYSlope[index] * segmentOffset >> 12) + Engine.objYBase[index];
        screenX = 64 + x * Engine.focalLength / depth;
        screenY = Engine.horizonY - (y + airTime) * Engine.focalLength / depth;
        // 2621440 is 640 shifted left 12, so depth 640 gives scale 4096 and depth 1280 gives 2048.
        screenScale = 2621440 / depth;
        return true;
    }

    /**
     * Draws the car. Kind 0 draws the nitro flame, the player sprite by lean, the effect and
     * cooldown rings, and runs the start sequence timer; kind 1 draws a scaled sprite with
     * off-screen markers and a place badge; other kinds draw nothing.
     */
    final void render() {
        Engine.prepareFrame();
        switch (kind) {
            case 0: {
                int x = screenX;
                int y = screenY;
                if (nitroTimer > 0) {
                    Sprite nitro = Engine.sprites[0];
                    int frameCount = nitro.frameCount();
                    int frame;
                    // The flame frame follows the elapsed part of 1600: 400 left with 8 frames
                    // gives 1200 * 8 / 1600 = 6, capped at the last frame.
                    if ((frame = (1600 - nitroTimer) * frameCount / 1600) > frameCount - 1) {
                        frame = frameCount - 1;
                    }
                    nitro.draw(Engine.graphics, 0, frame, x, y);
                }
                if (Engine.phase == 50) {
                    cameraOffset = 0;
                }
                // cameraOffset is the shake from updateRandomTimer, forced to zero in phase 50.
                int drawY = y + cameraOffset;
                // Effect 8 replaces the car with sprite 9 and effect 32 uses player frames shifted
                // by 6; both return before the rings are drawn.
                if (Engine.player.itemType != 0 && (Engine.player.itemType & 0x40) == 0x40) {
                    switch (Engine.player.itemType & 0x3f) {
                        case 8:
                            Engine.sprites[9].drawAt(Engine.graphics, 2, x - 20, drawY - 30, 0);
                            return;
                        case 32: {
                            int lean = turnState > 0 ? 1 : turnState < 0 ? -1 : 0;
                            playerSprite.drawAt(Engine.graphics, 2 + lean + 6, x, drawY, 0);
                            return;
                        }
                        default:
                            break;
                    }
                }
                // turnState -2..2 maps to frames 0..4; straight uses frame 5 in gear 0 and frame 2
                // otherwise.
                switch (turnState) {
                    case -2:
                        playerSprite.draw(Engine.graphics, 2 + turnState, 0, x, drawY);
                        break;
                    case -1:
                    case 1:
                        playerSprite.draw(Engine.graphics, 2 + turnState, 0, x, drawY);
                        break;
                    case 0: {
                        int frame;
                        if (gear == 0) {
                            frame = 5;
                        } else {
                            frame = 2;
                        }
                        playerSprite.draw(Engine.graphics, frame, 0, x, drawY);
                        break;
                    }
                    case 2:
                        playerSprite.draw(Engine.graphics, 2 + turnState, 0, x, drawY);
                        break;
                    default:
                        break;
                }
                // Effects 5 and 31 draw a sprite above the car; 33, 34 and 35 draw a three-pixel
                // ring in pink, yellow or grey; any other effect draws nothing here.
                ring: {
                    if (Engine.player.itemType != 0 && (Engine.player.itemType & 0x40) == 0x40) {
                        int color = 0;
                        switch (Engine.player.itemType & 0x3f) {
                            case 5:
                                Engine.sprites[8].drawAt(Engine.graphics, 1, x - 20, drawY - 38, 0);
                                break ring;
                            case 31:
                                Engine.sprites[8].drawAt(Engine.graphics, 3, x, drawY - 38, 0);
                                break ring;
                            case 33:
                                color = 0xff80c0;
                                // falls through
                            case 34:
                                if (color == 0) {
                                    color = 0xffff00;
                                }
                                break;
                            case 35:
                                break;
                            default:
                                break ring;
                        }
                        if (color == 0) {
                            color = 0xc0c0c0;
                        }
                        Engine.graphics.setColor(color);
                        Engine.graphics.drawArc(x - 25, drawY - 25 - 5, 50, 50, 0, 360);
                        Engine.graphics.drawArc(x - 24, drawY - 24 - 5, 48, 48, 0, 360);
                        Engine.graphics.drawArc(x - 23, drawY - 23 - 5, 46, 46, 0, 360);
                    }
                }
                // The ring grows from 2 to 26 pixels as tickEffects raises cooldown from 0 to 8.
                if (Engine.player.cooldown < 9) {
                    int size = Engine.player.cooldown * 3 + 2;
                    Engine.graphics.setColor(0xf0b030);
                    Engine.graphics.drawArc(x - (size >> 1), drawY - (size >> 1) - 5, size, size, 0, 360);
                }
                // startTimer falls by one per render. While it is positive, startIndex 0 shows
                // sprite 8 and stops drawing; at 0 sound 1 starts; from 0 down a sprite chosen by
                // startIndex is drawn; at -2 the sequence ends and nudges and speed are zeroed.
                if (Engine.startActive) {
                    if (--Engine.startTimer <= -2) {
                        Engine.startActive = false;
                        nudgeCount = 0;
                        speed = 0;
                        Engine.repaint = true;
                        return;
                    }
                    if (Engine.startTimer > 0) {
                        if (Engine.startIndex == 0) {
                            Engine.sprites[8].drawAt(Engine.graphics, 2, x, drawY, 0);
                            return;
                        }
                    } else {
                        if (Engine.startTimer == 0) {
                            try {
                                if (!Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(1)) {
                                    Util.stopSound();
                                    Util.playSound(1);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        Engine.drawSprite(Engine.startIndex == 0 ? 10 : 13, 1000000, x - 13, drawY - 25, 0);
                    }
                }
                return;
            }
            // Frame 0 is used when the car is small or near a marker with little lane gap, frame 1
            // otherwise, flipped when this car is on the positive side of the player.
            case 1: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                int segmentsAhead;
                // Segments past startSegments[0], wrapped: segment 2 with start 48 on a 50-segment
                // track gives 4.
                if ((segmentsAhead = segment - Engine.startSegments[0]) < 0) {
                    segmentsAhead = segment + Engine.segmentCount - Engine.startSegments[0];
                }
                // markerDist is indexed by segmentsAhead, so it needs an entry for every segment
                // of the track.
                int markerOffset = Engine.markerDist[segmentsAhead] - Engine.cameraBase;
                int laneGap = lanePos - Engine.player.lanePos;
                int frame;
                int flip;
                // Scale below 1877 gives frame 0; within 68 of a marker, frame 1 needs a lane gap
                // of at least 10 per segment ahead.
                if (scale < 1877) {
                    frame = 0;
                    flip = 0;
                } else if (Math.abs(markerOffset) < 68) {
                    if (Math.abs(laneGap) >= segmentsAhead * 10) {
                        frame = 1;
                        flip = laneGap < 0 ? 0 : 1;
                    } else {
                        frame = 0;
                        flip = 0;
                    }
                } else {
                    frame = 1;
                    flip = laneGap < 0 ? 0 : 1;
                }
                Engine.drawSprite(frame, scale, x, y, flip);
                // Markers appear only before the finish and for cars with a laneTable row: edge
                // triangles when off the 0..128 screen, a place badge when on it, and a bottom
                // arrow when more than 300 behind.
                if (!Engine.finished && trackIndex >= 0) {
                    int distance = distanceTo(Engine.player);
                    if (kind == 1) {
                        Engine.graphics.setColor(0xff0000);
                    } else {
                        Engine.graphics.setColor(255);
                    }
                    if (distance > -300) {
                        if (x >= 128) {
                            Engine.drawTriangle(116, 86, 116, 74, 128, 80);
                            return;
                        }
                        if (x <= 0) {
                            Engine.drawTriangle(12, 86, 12, 74, 0, 80);
                            return;
                        }
                        if (kind == 1) {
                            // Badge lift is scale * -40 >> 12 clamped to -20..0, so scale 1024
                            // lifts 10 and 4096 or more lifts 20.
                            int lift = Math.min(Math.max(scale * -40 >> 12, -20), 0);
                            Sprite badge = Engine.laneSprites[0];
                            // laneTable column 2 is the place shown; it is one higher when it
                            // equals playerPlace, and places 0 to 2 use badge frame set 1.
                            int place = laneTable[trackIndex][2];
                            if (Engine.playerPlace == laneTable[trackIndex][2]) {
                                place++;
                            }
                            int badgeFrame = place + 1;
                            if (place < 3) {
                                badge.setFrame(1);
                            } else {
                                badge.setFrame(0);
                            }
                            int offsetY = lift - (badge.offsets[2] + badge.offsets[1]);
                            badge.drawAt(Engine.graphics, badgeFrame + 2, x - 3, y + offsetY, 0);
                            badge.setFrame(0);
                            return;
                        }
                    } else {
                        // car far behind: arrow at the bottom of the screen
                        int arrowX = x;
                        // A larger scale pulls the arrow toward x 0: scale 16384 and x 80 give 80
                        // * 8192 / 16384 = 40.
                        if (scale > 8192) {
                            arrowX = (arrowX << 13) / scale;
                        }
                        Engine.drawTriangle(arrowX, 100, arrowX + 6, 94, arrowX - 6, 94);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * cameraOffset is the vertical shake added to the player sprite; randomTimer counts down to
     * the next shake.
     */
    private static int cameraOffset;
    private static int randomTimer;
    /**
     * Time left on the nitro flame: 1600 per boost, reduced by delta in updatePhysics.
     */
    static int nitroTimer;

    /**
     * Picks a new shake offset each time randomTimer runs out; the next period is 1200 straight,
     * 800 turning and 400 sliding. Adding the period keeps the overshoot: 100 left, delta 300 and
     * straight give -200 + 1200 = 1000.
     */
    final void updateRandomTimer(int delta) {
        if ((randomTimer -= delta) <= 0) {
            cameraOffset = Util.randomBetween(-1, 2);
            if (turnState == 0) {
                randomTimer += 1200;
                return;
            }
            if (Math.abs(turnState) == 1) {
                randomTimer += 800;
                return;
            }
            randomTimer += 400;
        }
    }

    /**
     * Per-frame driver for cars other than the player, run only when dirty. The car chases a
     * cruise speed set by its laneTable row, moves to another row when too far from the player,
     * eases back toward lanePos 0 and moves without steering or curve pull.
     */
    final void update(int delta) {
        if (!dirty) {
            return;
        }
        tickEffects();
        if (Engine.finished) {
            // After the finish the car matches the player's speed.
            speed = targetSpeed = Engine.player.speed;
            slide = 0;
            moveCar(delta, 0, false);
            turnState = -1;
            return;
        }
        // Gap from this car's current position to the player's previous one.
        int gap = trackDistance(lap, segment, segmentOffset,
                Engine.player.prevLap, Engine.player.prevSegment, Engine.player.prevSegmentOffset);
        // Cruise speed is the player's gearSpeeds[1] times (26 - trackIndex / 2) / 32: row 4 gives
        // 24/32, three quarters.
        int cruiseSpeed = Engine.player.gearSpeeds[1] * (26 - (trackIndex >> 1)) >> 5;
        // More than 9716 ahead cuts cruise to a sixteenth and moves to the next row; more than
        // 1500 behind moves to the previous row. changeLane also repositions the car.
        if (gap > 9716) {
            cruiseSpeed >>= 4;
            changeLane(false);
        } else if (gap < -1500) {
            changeLane(true);
        }
        if (!stunned) {
            // Eases lanePos toward 0 by three quarters of itself per 4096 of delta: lanePos 400
            // and delta 1024 give -300 * 1024 >> 12 = -75.
            lanePos += delta * (-lanePos * 12 >> 4) >> 12;
            targetSpeed = cruiseSpeed;
            // This car's positive bonus raises the target; a negative bonus on the player also
            // lowers it.
            if (speedBonus > 0) {
                targetSpeed += targetSpeed * speedBonus / 100;
            }
            if (Engine.player.speedBonus < 0) {
                targetSpeed += targetSpeed * Engine.player.speedBonus / 100;
            }
        }
        // While stunned, stunTimer drops by one per call and the target is quartered.
        if (stunTimer > 0) {
            stunTimer--;
            targetSpeed >>= 2;
        }
        moveCar(delta, 0, false);
    }

    /**
     * Per-frame driver for the car steered by keys. In order: item timers, the start sequence
     * trigger, the finish coast, key input, gear and target speed, the move, lean and slide state,
     * landing tone, road clamp, gearLevel, then speed caps and bonuses. Phase 50 returns before
     * keys are read.
     */
    final void updatePhysics(int delta) {
        prevTurnState = turnState;
        tickEffects();
        // A running start sequence stops when playerPlace is 3 or an effect with low bits 8 or 31
        // and above is active.
        if (Engine.startActive) {
            if (Engine.playerPlace == 3 || (itemType & 0x40) == 0x40
                    && ((itemType & 0x3f) >= 31 || (itemType & 0x3f) == 8)) {
                Engine.startActive = false;
                Engine.startIndex = 0;
            }
        } else if (!Engine.finished && Engine.raceStage == 3
                && Engine.gameMode != 8 && !Engine.startActive
                && itemType == 0 && Engine.playerPlace < 3
                && 3 > Engine.startsUsed) {
            // Runs only in race stage 3 outside mode 8, with no item, playerPlace below 3 and
            // fewer than three uses. The roll is forced to 29, which triggers, once more than
            // 15000 * (startsUsed + 1) has passed since lastStartTime, and to 30, which does not,
            // while less has; successive uses get startIndex 1, 0, 1.
            int roll = Util.randomBetween(0, 200);
            if (Engine.now() - Engine.lastStartTime > 15000 * (Engine.startsUsed + 1)) {
                roll = 29;
            } else if (Engine.now() - Engine.lastStartTime < 15000 * (Engine.startsUsed + 1)) {
                roll = 30;
            }
            if (roll > 28 && roll < 30) {
                Engine.startActive = true;
                Engine.startTimer = 15;
                Engine.startIndex = (roll + Engine.startsUsed) % 2;
                Engine.startsUsed++;
            }
        }
        addTimer(delta);
        if (nitroTimer > 0) {
            nitroTimer -= delta;
        }
        // After the finish the car slows by 113777 per 4096 of delta; once the stun is over and
        // while faster than 68266, it switches lean every 800 to 1200 of stateTimer.
        if (Engine.finished) {
            if (slideDir != 0) {
                clearSlide();
            }
            slide = 0;
            slideTimer = 0;
            speed -= delta * 113777 >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            moveCar(delta, 0, false);
            stateTimer += delta;
            if (stunTimer > 0) {
                stunTimer -= delta;
            }
            if (stunTimer < 0) {
                gear = 1;
                if (speed > 68266) {
                    if (turnState == 0) {
                        if (stateTimer > 1200) {
                            if (lanePos > 0) {
                                turnState = -1;
                            } else {
                                turnState = 1;
                            }
                            stateTimer = 0;
                        }
                        penaltyState = -1;
                    } else if (stateTimer > 800) {
                        stateTimer = 0;
                        if (turnState < 0) {
                            if (turnState > -2) {
                                turnState--;
                            }
                        } else if (turnState > 0 && turnState < 2) {
                            turnState++;
                        }
                    }
                } else {
                    penaltyState = -1;
                }
            }
            Engine.dirtyMask |= 0x10000;
            return;
        }
        // In the air the slide keeps going and grows by a sixteenth per 4096 of delta; on the
        // ground steering starts from zero each frame.
        boolean grounded = airTime == 0;
        int steer;
        if (grounded) {
            steer = 0;
        } else {
            steer = slide + ((slide >> 4) * delta >> 12);
        }
        if (Engine.phase == 50) {
            return;
        }
        // Keys: 5 and 7 steer (quartered during a slide, swapped by effect 5), 3 spends nudges as
        // a boost, 1 jumps and 6 picks or uses the held item; only the first held key in this
        // order acts.
        if (Engine.keys[5] > 0) {
            steer = -steerRate;
            if (slideDir != 0) {
                steer >>= 2;
            }
            // reversed steering effect
            if ((itemType & 0x40) == 0x40 && (itemType & 0x3f) == 5) {
                steer = steerRate;
            }
        } else if (Engine.keys[7] > 0) {
            steer = steerRate;
            if (slideDir != 0) {
                steer >>= 2;
            }
            if ((itemType & 0x40) == 0x40 && (itemType & 0x3f) == 5) {
                steer = -steerRate;
            }
        } else if (Engine.keys[3] > 0 && (Engine.gameMode != 7 || Engine.subMode != 2)) {
            if (Engine.gameMode != 6 && Engine.player.nudgeCount > 0) {
                // Spending nudges gives itemType 94 and a 30 percent bonus for the item timer, and
                // starts the 1600 flame.
                itemTimer = (byte) (50 * Math.min(Engine.player.nudgeCount, 10) / 10);
                itemType = 94;
                speedBonus = 30;
                nudgeCount = 0;
                nitroTimer = 1600;
                Engine.repaint = true;
                try {
                    if (!Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(2)) {
                        Util.stopSound();
                        Util.playSound(2);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (Engine.keys[1] > 0) {
            // Same launch rule as a ramp in checkTrackEvents.
            if (airTime == 0) {
                if (speed < 227555) {
                    jumpVelocity = 767 * speed / 227555 << 12;
                } else {
                    jumpVelocity = 767 << 12;
                }
                airTime = 1;
            }
        } else if (Engine.keys[6] > 0 && (effectTimer > 0 && effectState == 1 || effectState == 2)) {
            // The first press ends the pick early and holds the item; a second press uses it.
            if (effectState == 1) {
                effectTimer = 0;
                effectState = 2;
                if (effectType == 6) {
                    effectType += Engine.itemBonus;
                }
            } else if (effectState == 2) {
                useItem(segment, lanePos, airTime);
                effectState = -1;
                pendingEffect = 1;
                effectTimer = 0;
            }
        }
        // Without key 9, gear returns to 1 once slideTimer is over; pressing key 9 drops to gear 0
        // once, with sound 3 and flashTimer.
        if (Engine.keys[9] <= 0 && (Engine.gameMode != 7 || Engine.subMode != 2)) {
            if (slideTimer <= 0) {
                gear = 1;
                try {
                    if (speed == 0 && !Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(-1)) {
                        Util.stopSound();
                        Util.playSound(-1);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (gear != 0) {
            if (gear > 1) {
                slideTimer = 0;
            }
            gear = 0;
            try {
                if (!Util.isPlaying(5 + Engine.soundBase) && !Util.isPlaying(3)) {
                    Util.stopSound();
                    Util.playSound(3);
                }
            } catch (Exception ignored) {
            }
            Engine.flashTimer = 6000;
        }
        // When slideTimer runs out during this frame, gear returns to 1.
        if (slideTimer > 0 && (slideTimer -= delta) <= 0) {
            gear = 1;
            Engine.flashTimer = 6000;
        }
        // Airborne cars keep their speed; gearLevel 0 means no drive; otherwise the current gear's
        // speed.
        if (!grounded) {
            targetSpeed = speed;
        } else if (gearLevel == 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = gearSpeeds[gear];
        }
        // Past a lane bound on the ground, the target is fixed at 136533 when partly past and
        // 56888 when fully past, and 7 points are lost each frame.
        if (sideBlock != 0 && gear != 0 && grounded) {
            if (sideBlock == 1) {
                targetSpeed = 136533;
            } else {
                targetSpeed = 56888;
            }
            Engine.points -= 7;
        }
        moveCar(delta, steer, grounded);
        if (prevLap != lap) {
            Engine.dirtyMask |= 8;
        }
        boolean onGround = airTime == 0;
        // Gear 0 without a slide shows straight; a slide shows ±2 in its direction, except ±1 on
        // its first and last frames.
        if (gear == 0 && slideDir == 0) {
            turnState = 0;
        } else if (slideDir != 0) {
            if (slideDir == 1) {
                if (!slideStarting && !outOfControl) {
                    turnState = -2;
                } else {
                    turnState = -1;
                }
            } else if (!slideStarting && !outOfControl) {
                turnState = 2;
            } else {
                turnState = 1;
            }
            if (slideStarting) {
                slideStarting = false;
            }
            if (outOfControl) {
                clearSlide();
            }
        } else {
            // Thresholds in 1/1024 of steerRate with hysteresis: steerRate 1024 gives slight 200,
            // hard 500, slightHold 50 and hardHold 100. Slide 300 leans to 1; a later 80 keeps 1
            // because it is still above 50; 40 lets the lean fall back one step; 500 or more tries
            // a slide.
            int slight = steerRate * 200 >> 10;
            int hard = steerRate * 500 >> 10;
            int slightHold = steerRate * 50 >> 10;
            int hardHold = steerRate * 100 >> 10;
            if (slide > -hard && (slide > -hardHold || prevTurnState != -2)) {
                if (slide < hard && (slide < hardHold || prevTurnState != 2)) {
                    if (slide > -slight && (slide > -slightHold || prevTurnState != -1)) {
                        if (slide < slight && (slide < slightHold || prevTurnState != 1)) {
                            if (turnState > 0) {
                                turnState--;
                            } else if (turnState < 0) {
                                turnState++;
                            }
                        } else {
                            turnState = 1;
                        }
                    } else {
                        turnState = -1;
                    }
                } else {
                    tryStartSlide(2);
                }
            } else {
                tryStartSlide(1);
            }
        }
        // Impact is maxAirHeight / 300 in 4096ths, capped at 4096: a peak of 150 gives 2048, a
        // tone of 1600 lasting 3.
        if (landed) {
            int impact;
            if ((impact = (maxAirHeight << 12) / 300) > 4096) {
                impact = 4096;
            }
            Engine.playTone(800 + (impact * 1600 >> 12), impact * 6 >> 12);
        }
        // speed << 1 >> 12 counts steps of 2048; the mask bit is set when speed before and after
        // the grip or drag change fall in different steps.
        if (speed << 1 >> 12 != speed - speedDelta << 1 >> 12) {
            Engine.dirtyMask |= 0x10000;
        }
        // Reaching the road edge plus margin clamps lanePos; during a slide it also ends the slide
        // and adds the elapsed milliseconds to slideTime.
        if (lanePos >= Engine.roadHalfWidth + Engine.roadMargin) {
            lanePos = Engine.roadHalfWidth + Engine.roadMargin;
            if (slideDir != 0) {
                outOfControl = true;
                Engine.slideTime = (int) (Engine.slideTime + (System.currentTimeMillis() - Engine.lastMillis));
            }
        } else if (lanePos <= -(Engine.roadHalfWidth + Engine.roadMargin)) {
            lanePos = -(Engine.roadHalfWidth + Engine.roadMargin);
            if (slideDir != 0) {
                outOfControl = true;
                Engine.slideTime = (int) (Engine.slideTime + (System.currentTimeMillis() - Engine.lastMillis));
            }
        }
        // gearLevel climbs while speed passes the current threshold and falls while speed is under
        // the previous one, never stepping down below 1.
        while (gearLevel < gearThresholds.length - 1 && speed > gearThresholds[gearLevel]) {
            gearLevel++;
        }
        while (gearLevel > 1 && speed < gearThresholds[gearLevel - 1]) {
            gearLevel--;
        }
        // On the ground, entering a ±2 lean resets stateTimer and leaving one sets penaltyState to
        // -1; leaving the ground also sets it to -1. stateTimer only runs while penaltyState is 0
        // or more.
        if (onGround) {
            if (prevTurnState != turnState || landed) {
                if (Math.abs(turnState) == 2) {
                    stateTimer = 0;
                } else if (Math.abs(prevTurnState) == 2) {
                    penaltyState = -1;
                }
            }
        } else if (penaltyState >= 0) {
            penaltyState = -1;
        }
        if (penaltyState >= 0) {
            stateTimer += delta;
        }
        if (slideDir != 0 && Engine.gameMode == 2) {
            Engine.counters[19] = Engine.now() - Engine.slideStart;
        }
        if (timerActive) {
            Engine.counters[2] = Engine.now();
        }
        // During a slide progress grows by progressLimit * throttle / 10000: limit 1000 and
        // throttle 50 add 5, capped at the limit.
        if (slideDir != 0 && (Engine.progress += Math.abs(
                Engine.progressLimit * (Engine.throttle << 12) / 10000 >> 12)) > Engine.progressLimit) {
            Engine.progress = Engine.progressLimit;
        }
        // Speed is capped at gearSpeeds[1] before bonuses, so a 30 percent bonus ends each frame
        // at up to 1.3 times it: 200000 becomes 260000.
        if (speed > gearSpeeds[1]) {
            speed = gearSpeeds[1];
        }
        if (speedBonus > 0) {
            speed += speed * speedBonus / 100;
        }
        if (Engine.rival != null && Engine.rival.speedBonus < 0) {
            speed += speed * Engine.rival.speedBonus / 100;
        }
        // In mode 7, sub mode 2, forward speed is shifted down by a growing combo: 4 bits on the
        // first frame, 9 on the next; bonusPoints is given once.
        if (Engine.gameMode == 7 && Engine.subMode == 2) {
            if (speed > 0) {
                if (!Engine.bonusGiven) {
                    Engine.bonusPoints += 10000;
                    Engine.bonusGiven = true;
                }
                Engine.combo += 4;
                speed >>= Engine.combo++;
            } else {
                Engine.bonusGiven = true;
            }
        }
        // A stunned car loses an eighth of its speed each frame.
        if (stunTimer > 0) {
            speed -= speed >> 3;
        }
    }

    /**
     * Shared by every car; 0 means no drive in updatePhysics.
     */
    static int gearLevel;
    private static int resetCountdown;
    private static int resetElapsed;
    static int penaltyState;
    private static int stateTimer;

    /**
     * While resetCountdown is 0 or more, the first call that leaves resetElapsed above 0 calls
     * resetTimer, which sets the countdown to -1 and stops further checks.
     */
    static void addTimer(int delta) {
        if (resetCountdown >= 0 && (resetElapsed += delta) > 0) {
            resetTimer();
        }
    }

    static void resetTimer() {
        resetCountdown = -1;
        resetElapsed = 0;
    }

    /**
     * Adds amount to the offset and normalises it into 0..1023, carrying into segment and lap both
     * ways. Example with 10 segments: segment 9, offset 900 and amount 300 give offset 176,
     * segment 0 and one more lap. Kind 0 adds the curve and slope of each segment it leaves
     * forward to Engine's running totals.
     */
    private void advanceSegments(int amount) {
        segmentOffset += amount;
        while (segmentOffset >= 1024) {
            if (kind == 0) {
                Engine.curveTotal += Engine.segmentCurve[segment];
                Engine.slopeTotal += Engine.segmentSlope[segment];
            }
            segmentOffset -= 1024;
            segment++;
            if (segment == Engine.segmentCount) {
                lap++;
                segment = 0;
                Engine.repaint = true;
            }
        }
        while (segmentOffset < 0) {
            segmentOffset += 1024;
            segment--;
            if (segment < 0) {
                segment = Engine.segmentCount - 1;
                lap--;
            }
        }
    }

    /**
     * One integration step. Saves the previous position for the sweep checks, then, unless
     * stunned, moves speed toward targetSpeed and slide toward steer, applies curve pull, moves
     * sideways and forward, runs the jump arc and recomputes sideBlock. Only grounded true gets
     * curve pull and the slide lock; update and the finish coast pass false.
     */
    private void moveCar(int delta, int steer, boolean grounded) {
        prevLanePos = lanePos;
        prevSegmentOffset = segmentOffset;
        prevSegment = segment;
        prevLap = lap;
        if (!stunned) {
            int slideMinSpeed = 102400;
            // No target means coasting on drag; the minimum slide speed rises by half, to 153600.
            if (targetSpeed == 0) {
                speedDelta = -(drag * delta >> 12);
                if (slideDir != 0) {
                    speedDelta >>= 2;
                }
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
                slideMinSpeed += slideMinSpeed >> 1;
            } else {
                speedDelta = speed;
                // Closes a share of the gap, delta * grip >> 12 clamped to 0..4096: grip 512 and
                // delta 1024 give 128, so speed 0 heading for 102400 gains 3200, plus the constant
                // 2000 * delta >> 12 = 500.
                speed += Math.min(Math.max(delta * grip >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += delta * 2000 >> 12;
            }
            // Falling under the minimum slide speed ends a slide.
            if (slideDir != 0 && speed < slideMinSpeed) {
                outOfControl = true;
                Engine.slideTime = (int) (Engine.slideTime + (System.currentTimeMillis() - Engine.lastMillis));
            }
            // A stopped car loses lean and slide; the player also drops curveDrift.
            if (speed == 0) {
                turnState = 0;
                slide = 0;
                if (kind == 0) {
                    curveDrift = 0;
                }
            } else {
                if (slideDir != 0) {
                    int previous;
                    if ((previous = segment - 1) < 0) {
                        previous += Engine.segmentCount;
                    }
                    int curve = Engine.segmentCurve[segment];
                    int previousCurve = Engine.segmentCurve[previous];
                    // the slide ends on a straight or when the curve changes direction
                    if (curve == 0 || ((curve ^ previousCurve) & 0x80000000) != 0) {
                        outOfControl = true;
                        Engine.slideTime = (int) (Engine.slideTime + (System.currentTimeMillis() - Engine.lastMillis));
                    }
                }
                // Without steering, slide decays toward 0 by delta * steerRate / stats[1] and
                // stops at 0 instead of overshooting; with steering it moves by delta * (steer -
                // slide) / stats[0], at least one unit, doubled in the air and then halved.
                if (steer == 0) {
                    int decay;
                    if (Math.abs(decay = delta * steerRate / stats[1]) >= Math.abs(slide)) {
                        slide = 0;
                    } else if (slide < 0) {
                        slide += decay;
                    } else if (slide > 0) {
                        slide -= decay;
                    }
                } else {
                    int change = delta * (steer - slide) / stats[0];
                    if (slide != steer && change == 0) {
                        change = steer >= 0 ? 1 : -1;
                    }
                    if (airTime != 0) {
                        change <<= 1;
                    }
                    slide += change >> 1;
                }
            }
        }
        boolean followCurve = true;
        // A slide against the curve's direction skips curve pull for this move.
        if (slideDir == 1 && Engine.segmentCurve[segment] > 0 || slideDir == 2 && Engine.segmentCurve[segment] < 0) {
            followCurve = false;
        }
        if (grounded && followCurve) {
            // During a slide, slide is locked at full steerRate in slideDir's direction, scaled by
            // delta / stats[0].
            if (slideDir != 0 && !outOfControl) {
                slide = slideDir == 1 ? -steerRate : steerRate;
                slide = slide * delta / stats[0];
            }
            // Drift is (speed / 91022 * 1100 >> 12) times curve * 4096 / 91, shifted right 12; it
            // is quartered while not steering and kept in curveDrift for collisions.
            int curve = (Engine.segmentCurve[segment] << 12) / 91;
            int pull = (speed << 12) / 91022 * 1100 >> 12;
            int drift = pull * curve >> 12;
            if (steer == 0) {
                lanePos += drift * delta >> 12 >> 2;
            } else {
                lanePos += drift * delta >> 12;
            }
            curveDrift = drift;
        }
        // Half the slide counts while airborne.
        if (airTime == 0) {
            lanePos += slide * delta >> 12;
        } else {
            lanePos += (slide >> 1) * delta >> 12;
        }
        // The forward advance in track units: speed * delta / 4096 / 40.
        // At speed 102400 and delta 4096 it is 2560, two and a half segments.
        forwardStep = (speed * delta >> 12) / 40;
        // Read before advancing so a drop between the old and new segment can be measured.
        int previousSlope = Engine.segmentSlope[segment];
        advanceSegments(forwardStep);
        groundSlope = Engine.segmentSlope[segment];
        landed = false;
        // A grounded car whose slope drops by more than 22 from the old segment to the new one is
        // launched, with vertical speed from the old slope and its forward step.
        if (airTime == 0) {
            // leaving a crest launches the car
            if (previousSlope - groundSlope > 22) {
                jumpVelocity = Util.sine(512 - previousSlope) * forwardStep / delta;
                airTime = (jumpVelocity >> 12) * delta >> 12;
                airTime -= Util.sine(512 - groundSlope) * segmentOffset >> 12;
                maxAirHeight = airTime;
                Engine.counters[12] += 100;
            }
        } else {
            // Airborne: rise by vertical speed, sink by the new segment's slope over the forward
            // step, track the peak, and lose delta * 2200 of vertical speed to gravity.
            airTime += (jumpVelocity >> 12) * delta >> 12;
            airTime -= Util.sine(512 - groundSlope) * forwardStep >> 12;
            if (airTime > maxAirHeight) {
                maxAirHeight = airTime;
            }
            jumpVelocity -= delta * 2200;
            // On touchdown, a fall faster than -4915200 (1200 shifted left 12) on flat ground
            // bounces back at a third of the speed; otherwise the car settles at 0.
            if (airTime <= 0) {
                landed = true;
                if (jumpVelocity < -4915200 && groundSlope == 0) {
                    jumpVelocity = -(jumpVelocity / 3);
                    airTime = 1;
                } else {
                    jumpVelocity = 0;
                    airTime = 0;
                }
            }
        }
        // sideBlock is 1 when the car is partly past a lane bound and 2 when it is fully past. The
        // right-hand check runs last and overrides the left-hand one. crossedSide keeps the
        // last side that was crossed and is not cleared here.
        sideBlock = 0;
        int halfWidth = stats[4] >> 1;
        int leftBound = laneLeftBound();
        if (lanePos - halfWidth < leftBound) {
            crossedSide = 1;
            if (lanePos + halfWidth < leftBound) {
                sideBlock = 2;
            } else {
                sideBlock = 1;
            }
        }
        int rightBound = laneRightBound();
        if (lanePos + halfWidth > rightBound) {
            crossedSide = 2;
            if (lanePos - halfWidth > rightBound) {
                sideBlock = 2;
                return;
            }
            sideBlock = 1;
        }
    }

    /**
     * effectTimer counts ticks of the current item stage; effectState is 0 at first, 1 while
     * counting to a pick, 2 while holding, -1 once spent; effectType is the pick from
     * randomBetween(0, 7), with Engine.itemBonus added to 6.
     */
    byte effectTimer = 0;
    byte effectState = 0;
    byte effectType = 0;
    /**
     * Counts up to 9 per tick; below 9 render draws the growing ring, and useItem sets it back to
     * 9.
     */
    byte cooldown = 9;
    byte pendingEffect = 0;
    /**
     * Bit 0x40 marks an effect whose low six bits pick it (5 reverses steering, 8 and 32 and above
     * block stun effects); itemTimer counts ticks until itemType and speedBonus clear.
     */
    byte itemType = 0;
    byte itemTimer = 0;
    /**
     * Percent added to this car's speed each frame; a negative value on one car also lowers the
     * other's speed or target.
     */
    byte speedBonus = 0;
    static Sprite playerSprite = null;
    /**
     * Last sideways curve pull of a grounded move, shared by all cars; handleCollision and
     * applyPenalty add it to the player's slide.
     */
    private static int curveDrift;
    /**
     * Time gear is held at 0 after a stun effect on the player.
     */
    static int slideTimer;

    /**
     * Only kind 1, or kind 3 while stunTimer is 0 or less, loses slots; column 0 never goes below
     * 0.
     */
    private void reduceLaneSlots(int amount) {
        if (kind == 1 || kind == 3 && stunTimer <= 0) {
            laneTable[trackIndex][0] -= amount;
            if (laneTable[trackIndex][0] < 0) {
                laneTable[trackIndex][0] = 0;
            }
        }
    }

    /**
     * Refills column 0 from column 1.
     */
    private void resetLaneSlots() {
        laneTable[trackIndex][0] = laneTable[trackIndex][1];
    }

    /**
     * Places the car at lap, segment and offset plus advance, normalised, makes the previous
     * position equal to it, and clears motion, stun and lean; gear 1 takes targetSpeed from
     * gearSpeeds[1]. trackIndex becomes -1, or 2 for kind 0, whose shake is also reset.
     */
    final void reset(int lap, int segment, int segmentOffset, int advance) {
        lanePos = 0;
        prevLanePos = lanePos;
        this.lap = lap;
        this.segment = segment;
        this.segmentOffset = segmentOffset;
        advanceSegments(advance);
        prevLap = this.lap;
        prevSegmentOffset = this.segmentOffset;
        prevSegment = this.segment;
        airTime = 0;
        jumpVelocity = 0;
        groundSlope = 0;
        speed = 0;
        speedDelta = 0;
        forwardStep = 0;
        gear = 1;
        targetSpeed = gearSpeeds[gear];
        stunned = false;
        stunTimer = 0;
        slide = 0;
        turnState = 0;
        prevTurnState = turnState;
        trackIndex = -1;
        if (kind == 0) {
            cameraOffset = 0;
            randomTimer = 1200;
            trackIndex = 2;
        }
        sideBlock = 0;
    }

    /**
     * In modes 0, 3, 5 and 8, puts Engine.rival 4608 (four and a half segments) ahead of the
     * player on the last laneTable row, centred, stopped and active, with full slots; other modes
     * leave it as it is.
     */
    static void updateRacerState() {
        Car rival = Engine.rival;
        int mode = Engine.gameMode;
        if (mode != 1 && mode != 2) {
            if (mode == 0 || mode == 3 || mode == 5 || mode == 8) {
                rival.reset(Engine.player.lap, Engine.player.segment, Engine.player.segmentOffset, 4608);
                rival.trackIndex = Engine.trackEntries - 1;
                rival.dirty = true;
                rival.lanePos = 0;
                rival.speed = 0;
                rival.resetLaneSlots();
            }
        }
    }

    /**
     * laneTable rows: column 0 slots left, column 1 full slots, column 2 the place render shows.
     * laneX and laneBlocked are scratch arrays for changeLane.
     */
    static int[][] laneTable;
    private static int[] laneX = new int[4];
    private static boolean[] laneBlocked = new boolean[4];
    private static int laneCount;
    private static int carLane;
    private static int playerLane;

    /**
     * Moves this car to the neighbouring laneTable row, the previous one when back and the next
     * otherwise, unless that leaves 0..trackEntries-1. The car is re-placed from the player's
     * previous position, 9216 ahead when going back and 1000 behind otherwise, takes the player's
     * speed, refills its slots and picks a lane.
     */
    private void changeLane(boolean back) {
        if (Engine.gameMode == 0 || Engine.gameMode == 3 || Engine.gameMode == 5 || Engine.gameMode == 8) {
            int target;
            if ((target = trackIndex + (back ? -1 : 1)) < 0 || target >= Engine.trackEntries) {
                return;
            }
            int previous = trackIndex;
            reset(Engine.player.prevLap, Engine.player.prevSegment, Engine.player.prevSegmentOffset, back ? 9216 : -1000);
            // The new row's place is one less or one more than the old row's.
            laneTable[target][2] = laneTable[previous][2] + (back ? -1 : 1);
            trackIndex = target;
            laneCount = Engine.laneTotal;
            // Lane centres start at laneStartX, laneWidth apart.
            laneX[0] = Engine.laneStartX;
            for (int lane = 1; lane < laneCount; lane++) {
                laneX[lane] = laneX[lane - 1] + Engine.laneWidth;
            }
            carLane = findLaneIndex(carLane);
            playerLane = Engine.player.findLaneIndex(playerLane);
            for (int lane = 0; lane < laneCount; lane++) {
                laneBlocked[lane] = false;
            }
            // Bits 2-3 of segmentLanes close lanes from the left, bits 4-5 from the right.
            int closedLeft = Engine.segmentLanes[segment] >> 2 & 3;
            for (int lane = 0; lane < closedLeft; lane++) {
                laneBlocked[lane] = true;
            }
            int closedRight = Engine.segmentLanes[segment] >> 4 & 3;
            for (int lane = Engine.laneTotal - 1; lane >= Engine.laneTotal - closedRight; lane--) {
                laneBlocked[lane] = true;
            }
            // Each later lane is farther from 0 than the one already chosen, so the first open
            // lane wins. Example: four lanes with one closed on the left pick lane 1; all closed
            // give lanePos 0.
            int chosen = -1;
            for (int lane = 0; lane < laneCount; lane++) {
                if (!laneBlocked[lane]) {
                    if (chosen == -1) {
                        chosen = lane;
                    } else {
                        int distance = Math.abs(0 - lane);
                        int bestDistance = Math.abs(0 - chosen);
                        if (distance < bestDistance) {
                            chosen = lane;
                        } else if (distance == bestDistance) {
                            chosen = lane;
                        }
                    }
                }
            }
            lanePos = chosen < 0 ? 0 : laneX[chosen];
            dirty = true;
            speed = Engine.player.speed;
            resetLaneSlots();
        }
    }

    /**
     * Returns the first lane whose width fully contains the car's width, else fallback.
     */
    private int findLaneIndex(int fallback) {
        int left = lanePos - stats[4] / 2;
        int right = lanePos + stats[4] / 2;
        for (int lane = 0; lane < laneCount; lane++) {
            int laneLeft = laneX[lane] - Engine.laneWidth / 2;
            int laneRight = laneX[lane] + Engine.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return lane;
            }
        }
        return fallback;
    }

    /**
     * Road edge moved in by laneWidth per closed lane: half width 600, lane width 300 and one
     * closed lane give -300; laneRightBound mirrors this with bits 4-5.
     */
    private int laneLeftBound() {
        int closed = Engine.segmentLanes[segment] >> 2 & 3;
        return -Engine.roadHalfWidth + closed * Engine.laneWidth;
    }

    private int laneRightBound() {
        int closed = Engine.segmentLanes[segment] >> 4 & 3;
        return Engine.roadHalfWidth - closed * Engine.laneWidth;
    }

    /**
     * Runs once per frame for each driven car. cooldown rises to 9; a counting pick ends holding a
     * random effectType, and non-player kinds set effectTimer 1 so the held item is used on the
     * next tick; otherwise itemTimer counts down and then clears the effect and bonus. Non-player
     * kinds leave the stun and jump to targetSpeed once stunTimer is 0 or less.
     */
    private void tickEffects() {
        if (cooldown < 9) {
            cooldown++;
        }
        if (effectTimer > 0 && effectState != -1) {
            effectTimer--;
            if (effectTimer <= 0 && effectState == 1) {
                effectTimer = 0;
                if (kind != 0) {
                    effectTimer = 1;
                }
                effectState = 2;
                effectType = (byte) Util.randomBetween(0, 7);
                if (effectType == 6) {
                    effectType += Engine.itemBonus;
                }
            } else if (effectTimer <= 0 && effectState == 2) {
                if (kind != 0) {
                    useItem(segment, lanePos, airTime);
                }
                effectTimer = 0;
                effectState = -1;
                pendingEffect = 1;
            }
        } else if (itemTimer > 0 && itemType > 0) {
            itemTimer--;
            if (itemTimer <= 0) {
                itemType = 0;
                itemTimer = 0;
                speedBonus = 0;
            }
        }
        if (kind != 0 && stunTimer <= 0) {
            stunned = false;
            speed = targetSpeed;
        }
    }

    /**
     * Spends the held item. cooldown 9 and itemTimer 50 are set first; kind 1 then stops for types
     * above 3 or when its row is after playerPlace. Types 0 and 1 pack startSegment, startLane and
     * height into a free effectSlots entry.
     */
    private void useItem(int startSegment, int startLane, int height) {
        cooldown = 9;
        itemTimer = 50;
        if (kind == 1 && (effectType > 3 || trackIndex > Engine.playerPlace)) {
            return;
        }
        int effect = -1;
        if (kind != 1) {
            try {
                if (!Util.isPlaying(5 + Engine.soundBase)) {
                    Util.stopSound();
                    if (effectType == 4) {
                        Util.playSound(2);
                    } else if (effectType == 2) {
                        Util.playSound(12);
                    } else if (effectType == 5) {
                        Util.playSound(11);
                    } else {
                        Util.playSound(10);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Types 0 and 1 pack a slot; 2 gives itemType 72 (low bits 8); 3 gives the other car
        // itemType 69 (low bits 5) for 50 ticks unless it is protected, and this car 64; 4 a 20
        // percent boost; 5 takes over the other car's negative bonus; 6 to 9 give effects 32 to 35
        // with a 30 percent bonus.
        switch (effectType) {
            case 0:
            case 1: {
                int sprite = 4;
                switch (effectType) {
                    case 0:
                        sprite = 4;
                        break;
                    case 1:
                        sprite = 7;
                        height = 0;
                        break;
                    default:
                        break;
                }
                for (int slot = 0; slot < Engine.effectSlots.length; slot++) {
                    if (Engine.effectSlots[slot][0] == -1) {
                        // packed: segment, segments ahead of the player, sprite / lane, height
                        Engine.effectSlots[slot][0] = startSegment & 0xfff
                                | (Math.max(startSegment - Engine.player.segment, 0) & 0xf) << 12
                                | (sprite & 0xffff) << 16;
                        Engine.effectSlots[slot][1] = startLane & 0xffff | (height & 0xffff) << 16;
                        Car target = kind == 1 ? Engine.player : Engine.rival;
                        // The slot stays unflagged when the target is 20 or more segments ahead,
                        // or, for kinds other than 1, when the rival is not active; otherwise a
                        // kind-1 launch frees field 0 and sets 0x20000000 on field 1, and any
                        // other sets 0x40000000.
                        if (kind != 1 && !target.dirty || (target.segment - segment + Engine.segmentCount) % Engine.segmentCount >= 20) {
                            break;
                        }
                        if (kind == 1) {
                            Engine.effectSlots[slot][0] = -1;
                            Engine.effectSlots[slot][1] |= 0x20000000;
                            break;
                        }
                        Engine.effectSlots[slot][1] |= 0x40000000;
                        break;
                    }
                }
                break;
            }
            case 2:
                itemType = 72;
                break;
            case 3:
                if (kind == 1 && (Engine.player.itemType <= 0 || (Engine.player.itemType & 0x40) != 0x40
                        || (Engine.player.itemType & 0x3f) != 8 && (Engine.player.itemType & 0x3f) != 31 && (Engine.player.itemType & 0x3f) < 32)
                        || kind == 0 && (Engine.rival.itemType <= 0 || (Engine.rival.itemType & 0x40) != 0x40 || (Engine.rival.itemType & 0x3f) != 8)) {
                    Car target = kind == 1 ? Engine.player : Engine.rival;
                    target.itemType = 69;
                    target.itemTimer = 50;
                    itemType = 64;
                }
                break;
            case 4:
                itemType = 94;
                speedBonus = 20;
                if (kind == 0) {
                    nitroTimer = 1600;
                }
                break;
            case 5: {
                itemType = 95;
                Car target = kind == 1 ? Engine.player : Engine.rival;
                if (target.speedBonus < 0) {
                    speedBonus = target.speedBonus;
                    target.speedBonus = 0;
                }
                break;
            }
            case 6:
                effect = 32;
                break;
            case 7:
                effect = 33;
                break;
            case 8:
                effect = 34;
                break;
            case 9:
                effect = 35;
                break;
            default:
                break;
        }
        if (effect != -1) {
            itemType = (byte) (effect & 0x3f | 0x40);
            speedBonus = 30;
        }
    }

    final void release() {
        gearSpeeds = null;
        stats = null;
    }

    /**
     * Counts stun down by delta; on expiry the car moves again and non-player kinds straighten.
     */
    final void tickStun(int delta) {
        if (stunTimer > 0) {
            stunTimer -= delta;
            if (stunTimer <= 0) {
                stunned = false;
                if (kind != 0) {
                    turnState = 0;
                }
            }
        }
    }

    /**
     * Positive when this car is ahead of other.
     */
    final int distanceTo(Car other) {
        return trackDistance(lap, segment, segmentOffset, other.lap, other.segment, other.segmentOffset);
    }

    /**
     * Flattens both positions into units with 1024 per segment and subtracts. With 50 segments,
     * lap 2, segment 1, offset 100 against lap 1, segment 49, offset 900 gives (50 - 48) << 10 +
     * 100 - 900 = 1248.
     */
    private static int trackDistance(int lap, int segment, int offset, int otherLap, int otherSegment, int otherOffset) {
        return ((lap - otherLap) * Engine.segmentCount + (segment - otherSegment) << 10) + offset - otherOffset;
    }
}
