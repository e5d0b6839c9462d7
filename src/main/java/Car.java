/*
 * Simulates and draws the race cars, all taken from a fixed pool of 20 built once in the static
 * block. Each car is set up by loadModel (a car drawn with a directional model) or setRenderer (a
 * car drawn with a depth-scaled sprite), then setDriver and reset, then update once per frame.
 * update runs the AI or the input-driven physics step, and both move the car through segment,
 * segmentFraction and lateralPos and share updateSlipstream and the pit-stop state machine in
 * updatePitStop. update then turns the position into trackPosition and racePosition, which the
 * drawing methods and the other cars read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Both kinds of car live here. Cars with controlMode 0 run updateAi; cars with controlMode 1
 * run updatePhysics.
 */
final class Car {

    /**
     * segment wraps to 0 at RaceView.segmentCount while totalSegments keeps counting, so
     * trackPosition is a position within the lap and racePosition keeps growing across laps.
     */
    int segment, totalSegments, trackPosition;
    /**
     * segmentFraction is the distance into the current segment, 256 per segment; a car moves to
     * the next segment only once it exceeds 256.
     */
    int racePosition, segmentFraction;
    /**
     * reset sets lateralPos to 30 per lane, and the road-slice lookups divide by 30 again; at
     * magnitude 8192 the car is off the road and slowed, and the pit lane lies near 7680.
     */
    int lateralPos;
    /**
     * heading and targetAngle work at 16 times the scale of baseAngle (0..4095 for a 256-step
     * circle); trackAngle is the heading relative to the current segment's angle.
     */
    int heading, targetAngle, trackAngle;
    /**
     * steerInput and swerve stay within -500..500; swerve picks the steering sprite in drawCar.
     */
    int steerInput, swerve, speed, baseAngle;
    /**
     * fuel starts full at 1600; gear (0..7) indexes accelTable, and speedRatio is 0..256 through
     * the current gear's speed band.
     */
    int fuel, gear, speedRatio, lapsDone;
    int lapTime, bestLapTime;
    /**
     * pitState is 0 when racing, 1 while heading for the pits, 2 while refuelling and 3 while
     * pulling out; stateTimer counts down within states 2 and 3.
     */
    int pitState, stateTimer;
    boolean pittedThisLap, outOfFuel, firstLap;
    boolean gameActive;
    int slipstreamTimer, steerOffset;
    /**
     * finishPlace stays -1 until the car finishes or runs out of fuel; once set, the position
     * getters report the start line instead of the real position.
     */
    int finishPlace, fuelLimit, startLateral;
    /**
     * speedScale is a fixed-point factor where 256 means the plain top speed; slowUntil is a
     * racePosition up to which the AI holds its speed down after a corner.
     */
    int pitDelay, speedScale, slowUntil;
    int slipstreamLeader, index, controlMode, rank;
    int driverIndex, inputFlags;
    private int maxSpeed, accel, drag, steerRate;
    private int handling, speedCap;
    private short[] accelTable;
    private static ImageFrames[] modelCache = new ImageFrames[10];
    private ImageFrames model;
    public ImageFrames renderer;
    protected boolean visible;
    /**
     * Rows give accel, maxSpeed, drag, steerRate and handling, and columns are stat levels 1..5
     * (column 0 is never chosen by valid stats); applyStats reads one row per stat byte.
     */
    private static final short normalStats[][] = {
        {0, 70, 90, 110, 130, 150},
        {0, 2500, 3000, 3000, 3500, 3500},
        {0, 100, 150, 200, 250, 300},
        {0, 280, 340, 400, 460, 500},
        {0, 10, 9, 8, 7, 6}};
    private static final short sportStats[][] = {
        {0, 110, 120, 130, 140, 150},
        {0, 3000, 3250, 3250, 3500, 3500},
        {0, 500, 500, 600, 600, 600},
        {0, 560, 570, 580, 590, 500},
        {0, 7, 7, 7, 7, 7}};
    /**
     * One row per acceleration level (stats[1] - 1), indexed by gear 0..7, so higher gears
     * accelerate less.
     */
    private static final short accelTables[][] = {
        {250, 250, 160, 130, 110, 87, 65, 46},
        {260, 260, 170, 135, 113, 89, 67, 47},
        {270, 270, 180, 140, 115, 91, 68, 48},
        {280, 280, 190, 145, 117, 93, 69, 49},
        {290, 290, 200, 150, 120, 95, 70, 50}};
    /**
     * Gear boundaries in descending speed order; the gear loop at the end of updatePhysics counts
     * how many of them the speed is at or below.
     */
    private static final short speedLimits[] = {3500, 3000, 2500, 2250, 2000, 1500, 1000, 0};
    protected static Car[] cars = new Car[20];

    static {
        for (int j = 0; j < 20; j++) {
            cars[j] = new Car();
            cars[j].index = j;
        }
    }

    private Car() {
    }

    /**
     * Models are cached per carId, so only the first call for an id loads images; every call also
     * makes this the physics-driven car and gives its model to all cars in RaceView.cars.
     */
    final void loadModel(int carId) {
        if (modelCache[carId] != null) {
            model = modelCache[carId];
            return;
        }
        if (RaceView.stage < 2) {
            MainCanvas.loadResource("/car");
            ImageFrames.selectBuffer(3 + carId);
            model = ImageFrames.createFrames(10);
            // Frames come in pairs (the two frames drawCar alternates); pairs at 2 and 4 use the
            // same source rows as 6 and 8 but with the 8192 argument.
            ImageFrames.setFrames(model, 0, 0, 2, 1, 0);
            ImageFrames.setFrames(model, 2, 1, 2, 1, 8192);
            ImageFrames.setFrames(model, 4, 2, 2, 1, 8192);
            ImageFrames.setFrames(model, 6, 1, 2, 1, 0);
            ImageFrames.setFrames(model, 8, 2, 2, 1, 0);
            ImageFrames.clearBuffer();
            MainCanvas.releaseData();
        }
        controlMode = 1;
        for (int m = 0; m < RaceView.cars.length; m++) {
            Car car = RaceView.cars[m];
            car.model = model;
        }
        modelCache[carId] = model;
    }

    final void setRenderer(ImageFrames r) {
        renderer = r;
        controlMode = 0;
    }

    final void setDriver(int driver, boolean sport) {
        driverIndex = driver;
        // Two drivers share their team's stats row, so drivers 4 and 5 both use row 2.
        applyStats(sport ? sportStats : normalStats, RaceView.carStats[driver / 2]);
        // Outside sport mode the top speed is taken from stats[6] instead and jittered; for
        // example a level-3 car starts at 3000, and a roll of +500 gives 3500, which is then
        // capped to 3250.
        if (!sport) {
            maxSpeed = normalStats[1][RaceView.carStats[driver / 2][6]];
            maxSpeed = Math.min(3250, maxSpeed + RaceGame.randomFromSeed(-750, 750));
        }
    }

    private final void applyStats(short tierTable[][], byte stats[]) {
        // stats[1] chooses both the per-gear acceleration table and the flat accel used by the AI.
        accelTable = accelTables[stats[1] - 1];
        accel = tierTable[0][stats[1]];
        maxSpeed = tierTable[1][stats[2]];
        drag = tierTable[2][stats[3]];
        steerRate = tierTable[3][stats[4]];
        handling = tierTable[4][stats[5]];
    }

    final int getTrackPosition() {
        // A finished car still holding fuel reports segment 6 at fraction 0, which is (6 * 256 +
        // 0) * 2000 = 3072000; a car stopped by running dry keeps its real position.
        if (finishPlace >= 0 && !outOfFuel) {
            return 3072000;
        }
        return trackPosition;
    }

    final int getSegment() {
        if (finishPlace >= 0 && !outOfFuel) {
            return 6;
        }
        return segment;
    }

    final int getSegmentFraction() {
        if (finishPlace >= 0 && !outOfFuel) {
            return 0;
        }
        return segmentFraction;
    }

    final void reset(int trackPos, int lane) {
        // trackPos is in 1/256 segment units, so 1300 gives segment 5 and fraction 20.
        segment = trackPos / 256;
        segmentFraction = trackPos % 256;
        totalSegments = segment;
        lateralPos = 30 * lane;
        baseAngle = RaceView.segmentAngle(segment);
        heading = baseAngle << 4;
        targetAngle = baseAngle;
        speed = 0;
        trackAngle = 0;
        steerInput = 0;
        swerve = 0;
        firstLap = true;
        startLateral = lateralPos;
        lapsDone = 0;
        fuel = 1600;
        fuelLimit = 800;
        gear = 0;
        speedRatio = 0;
        lapTime = 0;
        bestLapTime = 0;
        finishPlace = -1;
        pittedThisLap = false;
        pitState = 0;
        slipstreamTimer = 0;
        slowUntil = 0;
        speedScale = 256;
        outOfFuel = false;
    }

    /**
     * Never carries into the previous segment; the fraction simply stops at 0.
     */
    private final void decrementFraction(int amount) {
        segmentFraction -= amount;
        if (segmentFraction < 0) {
            segmentFraction = 0;
        }
    }

    private final boolean updateSlipstream(int dt) {
        // A new slipstream hit is only looked for when none is running, outside the intro and
        // while not pitting.
        if (slipstreamTimer == 0 && !RaceView.introMode && pitState == 0) {
            // Scans the cars at indices below rank, from rank - 1 down to 0; slipstreamLeader ends
            // up as the last car examined, whether or not it matched.
            for (int j = rank; j-- > 0;) {
                Car other = RaceView.cars[j];
                slipstreamLeader = other.index;
                if (other.slipstreamTimer <= 0 && other.pitState == 0) {
                    // The subtraction binds before the shift, so the lateral gap is measured in
                    // 256-unit steps and must be under 5 of them.
                    boolean nearLat = Math.abs(lateralPos - other.lateralPos >> 8) < 5;
                    boolean ahead = other.racePosition > racePosition && other.racePosition - racePosition >> 8 < 333;
                    if (nearLat && ahead) {
                        int rnd = RaceGame.randomBelow(40);
                        // A car at its top speed gets 100 plus 0..39 units of slipstream time; a
                        // slower car gets less.
                        slipstreamTimer = 30 + speed * 70 / maxSpeed + rnd;
                        int dist = other.segment - segment;
                        // The car is moved onto the other car's spot, totalSegments is shifted by
                        // the same segment gap, and then it is set back 51 fraction units with its
                        // speed cut to three fifths.
                        segment = other.segment;
                        segmentFraction = other.segmentFraction;
                        totalSegments += dist;
                        decrementFraction(51);
                        speed *= 3;
                        speed /= 5;
                        break;
                    }
                }
            }
        }
        if (slipstreamTimer > 0) {
            // While the timer runs, the leader gains dt / 32 speed and is held at no less than
            // 1500, and this car slides back dt / 30 fraction units per update.
            cars[slipstreamLeader].speed = Math.max(cars[slipstreamLeader].speed + dt / 32, 1500);
            decrementFraction(dt / 30);
            slipstreamTimer -= dt;
            steerOffset = MainCanvas.frameToggle ? -2 : 2;
            return true;
        }
        // A negative timer is reset to 0 so that the next update can search again.
        if (slipstreamTimer < 0) {
            slipstreamTimer = 0;
        }
        return false;
    }

    /**
     * Moves lateralPos toward lpos by at most rate * 8 and returns the signed step, or 0 inside
     * the eps tolerance; for example, 704 short of the target with rate 50 gives a step of 400.
     */
    private final int steerToward(int lpos, int eps, int rate) {
        int delta = lpos - lateralPos;
        if (Math.abs(delta) <= eps) {
            return 0;
        }
        int sign = RaceGame.signum(delta);
        rate = Math.min(rate << 3, delta * sign) * sign;
        lateralPos += rate;
        return rate;
    }

    final void update(int dt) {
        if (controlMode == 0) {
            updateAi(dt);
        } else {
            updatePhysics(dt);
        }
        // For example, segment 3 at fraction 128 gives (768 + 128) * 2000 = 1792000.
        trackPosition = ((segment << 8) + segmentFraction) * 2000;
        racePosition = ((totalSegments << 8) + segmentFraction) * 2000;
    }

    final void updateAi(int dt) {
        // During the countdown the AI car does nothing at all, not even lap timing.
        if (RaceView.startCountdown > 0) {
            return;
        }
        lapTime += dt;
        // updatePitStop returns -1 when not pitting; for the AI these flags are stored but not
        // read by updateAi.
        inputFlags = updatePitStop(dt);
        int playerPos = RaceView.playerCar.racePosition;
        int diff = playerPos - racePosition;
        // Scale the top speed by the distance to the player car
        if (diff > 3072000) {
            speedScale = 435;
        } else if (diff < -1536000) {
            speedScale = 128;
        } else if (speedScale == 128 && diff > -512000) {
            speedScale = 256;
        } else if (speedScale == 435 && diff < 512000) {
            speedScale = 256;
        }
        speedCap = maxSpeed * speedScale >> 8;
        int accelStep = dt * accel >> 9;
        speed = Math.min(speed + accelStep, speedCap);
        boolean slip = updateSlipstream(dt);
        // During a slipstream hit the car burns no fuel, does not steer and does not advance; fuel
        // drops by 1 per update whatever dt is.
        if (!slip && speed != 0) {
            fuel -= 1;
            if (fuel < 0) {
                fuel = 0;
            }
            if (pitState == 1) {
                steerToward(8704, 0, dt);
            } else if (pitState == 0) {
                // When racing, the car drifts back to its starting line, tolerating a gap of 1920.
                steerToward(startLateral, 1920, dt);
                if (slowUntil == 0) {
                    // Entering a turning segment arms a slowdown lasting three segments (1536000),
                    // during which speed falls by dt per update and is set to no less than 1500.
                    if (RaceView.turnDirection(segment) != 0) {
                        slowUntil = racePosition + 1536000;
                    }
                } else if (racePosition < slowUntil) {
                    speed = Math.max(speed - dt, 1500);
                } else {
                    slowUntil = 0;
                }
            }
            if (Math.abs(lateralPos) >= 8192 && speed > 1500) {
                speed = Math.max(speed - dt, 1500);
            }
            // In states 2 and 3 the AI car stands still.
            if (pitState < 2) {
                segmentFraction += speed / 75;
            }
            if (segmentFraction > 256) {
                segmentFraction -= 256;
                segment++;
                totalSegments++;
                if (segment == RaceView.segmentCount) {
                    segment = 0;
                }
                // Laps are counted on reaching segment 6; the first arrival only clears firstLap.
                if (segment == 6) {
                    if (!firstLap) {
                        lapsDone++;
                        pittedThisLap = false;
                        if (lapsDone == 1) {
                            // The lap-one fuel use plus a sixteenth becomes the pit threshold; for
                            // example, 400 used gives 425.
                            fuelLimit = (1600 - fuel) * 17 >> 4;
                        }
                        lapTime -= RaceGame.randomBelow(50);
                        if (bestLapTime > lapTime || bestLapTime == 0) {
                            bestLapTime = lapTime;
                        }
                        lapTime = 0;
                        // In gameMode 2 a car never finishes; otherwise it takes the next
                        // finishing place and stops updating this frame.
                        if (lapsDone == RaceView.lapCount && RaceView.gameMode != 2) {
                            finishPlace = RaceView.rankBase++;
                            return;
                        }
                    } else {
                        firstLap = false;
                    }
                }
            }
        }
    }

    final void updatePhysics(int dt) {
        if (RaceView.startCountdown > 0) {
            inputFlags = 0;
        } else {
            // Pit flags replace the input flags only while a pit stop is running and only when not
            // negative.
            if (pitState != 0) {
                int pitFlags = updatePitStop(dt);
                if (pitFlags >= 0) {
                    inputFlags = pitFlags;
                }
            }
        }
        steerOffset = 0;
        if (RaceView.startCountdown == 0) {
            lapTime += dt;
        }
        boolean steering = true;
        // Bits 1 and 2 turn targetAngle opposite ways at steerRate and only count as steering
        // while moving; with neither set, swerve relaxes toward 0 and the target snaps back to the
        // heading.
        if ((inputFlags & 1) != 0) {
            steerInput = Math.max(-500, steerInput - dt);
            if (speed > 0) {
                swerve = Math.max(-500, swerve - dt);
                targetAngle -= dt * steerRate >> 8;
                if (targetAngle < 0) {
                    targetAngle += 4096;
                }
                steering = false;
            }
        } else if ((inputFlags & 2) != 0) {
            steerInput = Math.min(500, steerInput + dt);
            if (speed > 0) {
                swerve = Math.min(500, swerve + dt);
                targetAngle += dt * steerRate >> 8;
                if (targetAngle >= 4096) {
                    targetAngle -= 4096;
                }
                steering = false;
            }
        } else {
            int min = Math.min(dt, Math.abs(swerve));
            swerve += swerve < 0 ? min : -min;
            targetAngle = heading;
        }
        if (pitState != 0) {
            steering = true;
        }
        int angleErr;
        // The target may not stray more than 40 steps from the segment angle; the side of the
        // clamp follows angleErr's sign, and the & 0xff wraps it around the circle.
        if (Math.abs(angleErr = RaceGame.angleDelta(targetAngle >> 4, baseAngle)) > 40) {
            int half = angleErr / 2;
            targetAngle += half;
            if (angleErr > 0) {
                targetAngle = (baseAngle - 40 & 0xff) << 4;
            } else {
                targetAngle = (baseAngle + 40 & 0xff) << 4;
            }
        }
        int turnRaw;
        // The heading turns toward the target by 4/3 of the gap, at most 56 per update; a 2-step
        // gap gives 32 * 4 / 3 = 42, and a 6-step gap is capped at 56.
        int turnStep = Math.min(Math.abs(turnRaw = RaceGame.angleDelta(heading >> 4, targetAngle >> 4) << 4) * 4 / 3, 56) * RaceGame.signum(turnRaw);
        heading += turnStep;
        if (heading < 0) {
            heading += 4096;
        } else if (heading >= 4096) {
            heading -= 4096;
        }
        int lateralDelta = 0;
        boolean slip = false;
        boolean collided = false;
        trackAngle = RaceGame.angleDelta(heading >> 4, baseAngle);
        // Bit 8, or no bit 4, slows the car by drag; collided here only feeds the sound call at
        // the end.
        if ((inputFlags & 8) != 0 || (inputFlags & 4) == 0) {
            speed -= dt * drag >> 8;
            if (speed < 0) {
                speed = 0;
            } else {
                collided = true;
            }
        } else if (outOfFuel) {
            speed = Math.max(speed - 2 * dt, 0);
        } else {
            accel = accelTable[gear];
            int accelDelta = dt * accel >> 9;
            // Turning while accelerating halves the gain, or above 2500 takes a third of it away;
            // for example, dt 50 in gear 1 with table value 250 gives 24, so turning at 3000 loses
            // 8.
            if (!steering) {
                if (speed > 2500) {
                    accelDelta = -accelDelta / 3;
                } else {
                    accelDelta /= 2;
                }
            }
            speed = Math.min(speed + accelDelta, maxSpeed);
        }
        if (speed != 0) {
            fuel = Math.max(0, fuel - 1);
            // The first car to run dry gets place carCount - 1, the next carCount - 2, and so on.
            if (fuel == 0 && !outOfFuel && RaceView.gameMode != 2 && finishPlace < 0) {
                outOfFuel = true;
                RaceView.outOfFuelCount++;
                finishPlace = RaceView.carCount - RaceView.outOfFuelCount;
            }
            // Index 64 + a reads the same table a quarter turn on, giving the cosine; the two
            // parts split speed into forward travel and sideways drift.
            int cosA = RaceGame.cosTable[64 + (trackAngle & 0xff)] >> 2;
            int sinA = RaceGame.cosTable[trackAngle & 0xff] >> 2;
            int forward = cosA * speed >> 8;
            int sideways = sinA * speed >> 8;
            lateralDelta = -sideways / 3;
            if (Math.abs(lateralPos + lateralDelta) >= 8192) {
                steerOffset = MainCanvas.frameToggle ? -1 : 1;
                if (speed > 1500) {
                    collided = true;
                    speed = Math.max(speed - 2 * dt, 1500);
                }
            }
            // While moving, the car always advances at least dt / 10, even when it faces sideways.
            int advance = Math.max(forward / 75, dt / 10);
            // Past 8704 the sideways drift is dropped, so the car cannot leave the track further.
            if (Math.abs(lateralPos + lateralDelta) > 8704) {
                lateralDelta = 0;
                if (speed > 1500) {
                    collided = true;
                    speed = Math.max(speed - 2 * dt, 1500);
                }
            }
            segmentFraction += advance;
            lateralPos += lateralDelta;
            if (segmentFraction > 256) {
                segmentFraction -= 256;
                segment++;
                totalSegments++;
                if (segment == RaceView.segmentCount) {
                    segment = 0;
                }
                // Unlike the AI, the physics car takes the new segment's angle so that steering
                // limits follow the road.
                baseAngle = RaceView.segmentAngle(segment);
                if (segment == 6) {
                    if (!firstLap) {
                        lapsDone++;
                        pittedThisLap = false;
                        lapTime -= RaceGame.randomBelow(50);
                        if (bestLapTime > lapTime || bestLapTime == 0) {
                            bestLapTime = lapTime;
                        }
                        lapTime = 0;
                        if (lapsDone == RaceView.lapCount && RaceView.gameMode != 2) {
                            finishPlace = RaceView.rankBase++;
                        }
                    } else {
                        firstLap = false;
                    }
                }
            }
            slip = updateSlipstream(dt);
            if (slip) {
                collided = true;
            }
        }
        int gearIdx = 7;
        int i = 1;
        short limit = 0;
        // For example, speed 2100 is at or below 3000, 2500 and 2250 but not 2000, so the gear is
        // 4 and speedRatio is 100 * 256 / 250 = 102; speed 0 passes every entry and gives gear 0.
        for (; i <= 7;) {
            limit = speedLimits[i];
            if (speed <= limit) {
                --gearIdx;
                ++i;
            } else {
                break;
            }
        }
        if (gearIdx > 0) {
            speedRatio = (speed - limit << 8) / (speedLimits[i - 1] - limit);
        } else {
            speedRatio = 0;
        }
        if (controlMode == 1 && collided) {
            SoundManager.getActiveIndex();
        }
        // The gear is stored last, so the next update's accelTable lookup uses it.
        gear = gearIdx;
    }

    private final void drawCar(Graphics g, int lx, int ty) {
        if (finishPlace >= 0) {
            short[] sp;
            if ((sp = RaceView.findRoadSlice(trackPosition, lateralPos / 30)) == null) {
                return;
            }
            // The sprite frame follows fogLevel, so with 8 frames a fogLevel of 127 gives 128 * 8
            // / 256 = 4.
            int frameIndex = (256 - RaceView.fogLevel - 1) * renderer.getFrameCount() / 256;
            int laneY = RaceView.lanePosition;
            int top = sp[2] + (renderer.getFrameHeight(frameIndex) >> 1);
            renderer.drawFrameBottomCentered(g, frameIndex, laneY, top);
            return;
        }
        boolean sparking = MainCanvas.frameToggle && speed != 0;
        int frameIdx = sparking ? 1 : 0;
        int x = lx + steerOffset;
        // The two outer steering frames are used only once trackAngle reaches 40 in the same
        // direction; otherwise the inner frames are shown.
        int steerClamp = RaceGame.clamp(swerve / 250, -2, 2);
        if (steerClamp == -2 && trackAngle > -40) {
            steerClamp = -1;
        } else if (steerClamp == 2 && trackAngle < 40) {
            steerClamp = 1;
        }
        if (RaceView.showEffects) {
            RaceView.refSprite.drawFrameBottomCentered(g, frameIdx, x, ty + RaceView.refSprite.getFrameHeight(frameIdx) * 4 / 5);
        }
        if (steerClamp == 0) {
            model.drawFrameBottomCentered(g, frameIdx, x, ty);
        } else if (steerClamp < 0) {
            // Maps steerClamp -1 and -2 to frame pairs 2 and 4, and +1 and +2 to pairs 6 and 8,
            // with frameIdx picking the frame within each pair.
            model.drawFrameBottomCentered(g, 2 + steerClamp * -2 + frameIdx - 2, x, ty);
        } else {
            model.drawFrameBottomCentered(g, 6 + steerClamp * 2 + frameIdx - 2, x, ty);
        }
        if (speed != 0 && RaceView.showEffects) {
            // Two effect sprites are drawn at random points between one and 1.25 half-widths out
            // on each side, jittered up to 2 pixels vertically.
            int halfW = model.getFrameWidth(0) / 2;
            int sparkOffset = 5 * halfW / 4;
            RaceView.effectSprites.drawFrameCentered(g, frameIdx,
                    x + RaceGame.randomFromSeed(-sparkOffset, -halfW),
                    ty + RaceGame.randomFromSeed(-2, 2));
            RaceView.effectSprites.drawFrameCentered(g, frameIdx,
                    x + RaceGame.randomFromSeed(halfW, sparkOffset),
                    ty + RaceGame.randomFromSeed(-2, 2));
        }
    }

    final void drawCamera(Graphics g) {
        // The camera eases a third of the way toward its target on each call; for example,
        // lateralPos 8192 gives a target of 68266 in split screen or 51200 otherwise.
        int lateral = lateralPos * 500 / 60;
        int camTarget = RaceView.splitScreen ? lateral : lateral * 3 / 4;
        RaceView.horizonOffset += (camTarget - RaceView.horizonOffset) / 3;
        // In split screen only the camera is moved and nothing is drawn.
        if (RaceView.splitScreen) {
            return;
        }
        int screenX = RaceView.projectScreenX(lateral - RaceView.horizonOffset, 51200);
        drawCar(g, screenX, 195);
    }

    final boolean isOnScreen() {
        short[] sp;
        if ((sp = RaceView.findRoadSlice(trackPosition, lateralPos / 30)) == null) {
            return false;
        }
        int frameWidth = renderer.getFrameWidth(0);
        int frameHeight = renderer.getFrameHeight(0);
        int left = RaceView.lanePosition - (frameWidth >> 1);
        int top = sp[2] - (frameHeight >> 1);
        // The sprite counts as visible if its box overlaps the 176 by 208 area; the horizontal
        // position is RaceView.lanePosition, as in paint.
        if (top >= 208 || left + frameWidth <= 0 || left >= 176) {
            return false;
        }
        return true;
    }

    final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        short[] sp;
        if ((sp = RaceView.findRoadSlice(trackPosition, lateralPos / 30)) == null) {
            return;
        }
        int frameIndex = (256 - RaceView.fogLevel - 1) * renderer.getFrameCount() / 256;
        int laneY = RaceView.lanePosition;
        int top = sp[2] + (renderer.getFrameHeight(frameIndex) >> 1);
        // A car ahead of the player is drawn one frame further on, if the sprite has that frame.
        if (racePosition > RaceView.playerCar.racePosition && frameIndex + 1 < renderer.getFrameCount()) {
            frameIndex++;
        }
        // A shadow is drawn only for the first 8 frames.
        boolean atMaxClose = RaceView.showEffects && frameIndex < 8;
        if (atMaxClose) {
            RaceView.refSprite.drawFrameBottomCentered(g,
                    1 + frameIndex, laneY,
                    top + RaceView.refSprite.getFrameHeight(frameIndex) * 4 / 5);
        }
        renderer.drawFrameBottomCentered(g, frameIndex, laneY, top);
    }

    // Pit stop sequence: drive to the side, refuel, then pull back out
    private final int updatePitStop(int dt) {
        // Only AI cars that are short of fuel, between 13 and 3 segments before the lap's end, not
        // on the last lap and not yet pitted this lap arm a delay of 1000 to 3047.
        int pendingFlags = 0;
        if (segment >= RaceView.segmentCount - 13 && segment <= RaceView.segmentCount - 3
                && finishPlace < 0 && pitState == 0 && !pittedThisLap
                && controlMode == 0 && fuel < fuelLimit
                && lapsDone < RaceView.lapCount - 1 && pitDelay == 0) {
            pitDelay = 1000 + (RaceGame.nextRandom() & 2047);
        }
        if (pitDelay > 0) {
            pitDelay -= dt;
            if (pitDelay <= 0) {
                pitState = 1;
                pitDelay = 0;
            }
        }
        // -1 tells updatePhysics to keep its own input flags.
        if (pitState == 0) {
            return -1;
        }
        switch (pitState) {
            case 1:
                // An AI car drives with flags 6 until it reaches 7680; any other car goes straight
                // into the stop.
                if (lateralPos < 7680 && controlMode == 0) {
                    pendingFlags = 6;
                } else {
                    lateralPos = 7680;
                    pittedThisLap = true;
                    pitState = 2;
                    // The refuel time scales with handling, for example 7 * 1000 = 7000.
                    stateTimer = handling * 1000;
                    speed = 0;
                    heading = baseAngle << 4;
                    targetAngle = baseAngle;
                    lateralPos = 6144;
                    steerInput = 0;
                    swerve = 0;
                    if (controlMode == 1) {
                        RaceView.horizonOffset = 64000;
                        RaceView.setSplitScreen(true);
                    }
                }
                break;
            case 2:
                stateTimer -= dt;
                fuel += 16;
                // The stop ends when the tank is full or the timer runs out; a non-AI car can
                // leave early with bit 16 once at least a quarter of the time is gone.
                if (fuel >= 1600
                        || (stateTimer < handling * 750
                        && controlMode != 0 && (inputFlags & 16) != 0)
                        || stateTimer < 0) {
                    stateTimer = 0;
                    pitState = 3;
                    stateTimer = 1250;
                    if (controlMode == 1) {
                        RaceView.refreshSplitLayout();
                    }
                }
                break;
            case 3:
                stateTimer -= dt;
                // For 1250 time units the car drives out with flags 5 before racing resumes.
                pendingFlags = 5;
                if (stateTimer < 0) {
                    pitState = 0;
                }
                break;
        }
        return pendingFlags;
    }
}
