/*
 * Follows a vehicle along a route: onCarUpdate stores each accepted GPS fix and wakes the run
 * loop, which matches the fix to the nearest route segment, works out distance and time to the
 * next maneuver, and writes the outcome into the shared RaceState. startStage, stop, resume and
 * abort are called from other threads and hand work to run through fixPending, changedRoute and
 * nextRoute under this object's lock; whenever both locks are held, this object's lock is taken
 * before the RaceState lock. Each pass calls locateOnRoute and checkDeviation, optionally steer,
 * and then either publishState or, after repeated misses, an off-track reroute request through
 * abort. Matching escalates from a search capped at 500 forward of the last match to an uncapped
 * search from the stage's starting position as misses accumulate.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class RaceDriver implements Runnable {
   /**
    * Consecutive fixes that did not match within the deviation threshold; reset on a good match or
    * a route change, and checkDeviation picks the next phase from it.
    */
   private int attempts = 0;
   /**
    * Search mode for the next locateOnRoute: 0 and 2 try a capped search first, 1 and 3 go
    * straight to an uncapped one.
    */
   private int phase;
   private final RaceState state;
   private final GpsReceiver receiver;
   private final Notifier notifier;
   private final Settings settings;
   private PathCursor steerCursor;
   private int targetY;
   private int targetX;
   private short targetHeading;
   /**
    * Set by onCarUpdate and cleared by run when it takes the fix; the worker sleeps until this is
    * set and nextRoute is non-null.
    */
   private boolean fixPending = false;
   /**
    * Latest fix in radians, written by onCarUpdate under this object's lock; run copies it into
    * the last* fields so one pass works on one consistent fix.
    */
   private float latitude;
   private float longitude;
   private boolean simulated;
   private int fixSpeed = 0;
   private short fixCourse;
   /**
    * Set by startStage and cleared by run once trip is switched to nextRoute; while set, run drops
    * its results and abort does nothing.
    */
   private boolean changedRoute = false;
   private Route nextRoute;
   private Route trip;
   /**
    * Snapshot taken by run under the lock; the matching code reads only these, so onCarUpdate can
    * overwrite latitude and longitude meanwhile.
    */
   private float lastLatitude;
   private float lastLongitude;
   private boolean lastSimulated;
   private short lastCourse;
   /**
    * True while run is blocked in wait; onCarUpdate counts a miss only for fixes that arrive while
    * the worker is still busy.
    */
   private boolean waiting = false;
   /**
    * Taken from the trip when the route changes and not moved anywhere in this class, so every
    * uncapped search restarts from it.
    */
   private Position endPos;
   /**
    * Start of the best-matching segment; findClosestPoint moves it, and capped searches, steer and
    * computeProgress start from it.
    */
   private Position startPos;
   /**
    * Length left on the best segment past the fix's projection, and the fix's distance from that
    * segment, both in layer pixel units, set by findClosestPoint.
    */
   private int remainingOnSegment;
   private int offRouteDistance;
   private Position prevPoint;
   private Position auxCursor;
   /**
    * Outputs of the most recent distanceToSegment call, read by findClosestPoint straight after
    * it.
    */
   private int remainder;
   private int segmentLength;
   /**
    * Next special or marked point ahead of the fix, with the distance and time to it, as computed
    * by computeProgress.
    */
   private TileInfo nextManeuver;
   private int distanceToNext;
   private int timeToNext;
   private PathCursor cursor;
   /**
    * Whether any zone of the trip covers the current position, recomputed by checkZones on every
    * matched fix.
    */
   private boolean expressZone;
   private boolean regularZone;

   public RaceDriver(RaceState state, GpsReceiver receiver, Notifier notifier, Settings settings) {
      this.state = state;
      this.receiver = receiver;
      this.notifier = notifier;
      this.settings = settings;
      synchronized (this) {
      }
   }

   /**
    * Seeds the shared state from the route's second segment and hands the route to run through
    * changedRoute and nextRoute; run switches trip at its next fix.
    */
   public final synchronized void startStage(Route route) {
      TileInfo firstSeg = route.getSecondSegment();
      synchronized (this.state) {
         this.state.moving = false;
         this.state.missCount = 0;
         this.state.currentRoute = route;
         this.state.roadName = firstSeg.prev.label;
         this.state.setCurrentHop(firstSeg);
         this.state.distanceRemaining = firstSeg.length;
         TileInfo nextSeg = firstSeg.next;
         this.state.setNextHop(nextSeg);
         this.state.routeLength = route.getDistance();
         this.state.routeTime = route.getDuration();
         // A route without an end name starts a fresh trip, so every running total and the start
         // time are reset; otherwise the distance already covered, held in pendingBonus, is folded
         // into accumulated.
         if (!route.hasEndName()) {
            this.state.averageSpeed = 0.0F;
            this.state.bestSpeed = 0;
            this.state.accumulated = 0;
            this.state.totalDistance = 0;
            this.state.totalTime = 0;
            this.state.startTime = System.currentTimeMillis();
            this.state.pendingBonus = 0;
            this.state.peakDistance = 0;
         } else {
            this.state.accumulated += this.state.pendingBonus;
            this.state.pendingBonus = 0;
         }

         this.state.totalDistance = this.state.accumulated + route.getDistance();
         // Elapsed whole seconds since startTime plus the route's duration: 90 s into the trip
         // with a 600 s route gives 690.
         this.state.totalTime = (int)(System.currentTimeMillis() - this.state.startTime) / 1000 + route.getDuration();

         // If the speed cannot be read, roadSpeed keeps its previous value.
         try {
            this.state.roadSpeed = route.newPosition().getSpeed();
         } catch (IOException e) {
         }

         this.state.status = 1;
         ++this.state.revision;
         ++this.state.version;
      }

      this.changedRoute = true;
      this.nextRoute = route;
      // A fix that arrived before the route change is discarded, so run waits for a fresh fix to
      // match against the new route.
      this.fixPending = false;
   }

   public final void onCarUpdate() {
      synchronized (this) {
         // Fixes with a dilution above 32767 are ignored entirely; nothing is stored and the
         // worker is not woken.
         if (this.receiver.dilution <= 32767) {
            this.latitude = (float)UnitFormatter.binaryAngleToRadians(this.receiver.encodedLat);
            this.longitude = (float)UnitFormatter.binaryAngleToRadians(this.receiver.encodedLon);
            this.simulated = this.receiver.isCpActive();
            this.fixSpeed = this.receiver.speed;
            this.fixCourse = this.receiver.course;
            synchronized (this.state) {
               // While stopped, the fix is stored but fixPending stays clear, so run is not woken.
               if (this.state.status == 4) {
                  return;
               }

               // missCount grows for each fix that arrives while the worker is still processing an
               // earlier one.
               if (!this.waiting) {
                  ++this.state.missCount;
               }

               this.fixPending = true;
               this.notify();
            }
         }

      }
   }

   /**
    * An interrupt while waiting, or an IOException while creating the trip's positions, ends the
    * loop and so the worker.
    */
   public final void run() {
      boolean routeChanged = false;
      boolean retry = false;

      try {
         while(true) {
            if (!retry) {
               synchronized (this) {
                  // The loop also absorbs wakeups that bring no usable fix; a route and a fix are
                  // both needed before matching starts.
                  while(this.nextRoute == null || !this.fixPending) {
                     this.waiting = true;
                     this.wait();
                     this.waiting = false;
                  }

                  this.lastLatitude = this.latitude;
                  this.lastLongitude = this.longitude;
                  this.lastSimulated = this.simulated;
                  this.lastCourse = this.fixCourse;
                  this.fixPending = false;
                  // The swap happens under this lock, so startStage cannot change nextRoute
                  // halfway through it.
                  if (this.changedRoute) {
                     this.trip = this.nextRoute;
                     this.state.status = 2;
                     this.changedRoute = false;
                     routeChanged = true;
                  }
               }
            } else {
               retry = false;
            }

            // Each position and cursor is recreated from the new trip and an uncapped search is
            // forced, since older positions point into the previous route.
            if (routeChanged) {
               this.phase = 3;
               this.attempts = 0;
               this.endPos = this.trip.newPosition();
               this.startPos = this.trip.newPosition();
               this.steerCursor = this.trip.newCursor();
               this.prevPoint = this.trip.newPosition();
               this.auxCursor = this.trip.newPosition();
               this.cursor = this.trip.newCursor();
               routeChanged = false;
            }

            boolean located;
            try {
               located = this.locateOnRoute();
            } catch (IOException e) {
               // A route record that cannot be read drops this fix; the driver waits for the next
               // fix or route.
               continue;
            }
            boolean deviated = this.checkDeviation(located);
            // Steering targets are computed only for vehicle index 0, and only when the fix was
            // matched.
            if (this.settings.vehicleIndex == 0 && located) {
               this.steer();
               this.receiver.setRangeInfo(this.targetX, this.targetY, this.targetHeading);
            }

            // When simulated in phase 2, the same fix is reprocessed with a full search instead of
            // waiting for a new fix, up to 10 consecutive attempts.
            if (this.lastSimulated && this.phase == 2 && this.attempts < 10) {
               this.phase = 3;
               retry = true;
            } else {
               synchronized (this) {
                  synchronized (this.state) {
                     // Results are dropped if a new route arrived during matching or the stage was
                     // stopped, since they belong to an old trip or a halted stage.
                     if (!this.changedRoute && this.state.status != 4) {
                        if (deviated) {
                           // version moves only on the transition into the deviated state;
                           // revision moves on every deviated fix.
                           if (!this.state.moving) {
                              ++this.state.version;
                           }

                           this.state.moving = true;
                           this.state.status = 3;
                           ++this.state.revision;
                           this.notifier.refresh();
                           if (this.settings.allowAutoRoute) {
                              // This compares against the literal by reference, so it only matches
                              // routes whose reroute reason is that same interned string. On an off-track
                              // route, a new one is requested only if the driver is more than 30
                              // from its start.
                              if (this.trip.startName != "off_track") {
                                 this.abort("off_track");
                              } else {
                                 Bounds start = this.trip.start;
                                 int distance = (int)UnitFormatter.approxDistanceDegrees(UnitFormatter.radiansToBinaryAngle(this.longitude), UnitFormatter.radiansToBinaryAngle(this.latitude), start.getLongitude(), start.getLatitude());
                                 if (distance > 30) {
                                    this.abort("off_track");
                                 }
                              }
                           }
                        } else {
                           this.publishState();
                           this.notifier.refresh();
                           // The stage stops automatically when not simulated, within 10 of a
                           // segment of kind 27.
                           if (!this.lastSimulated && this.nextManeuver.kind == 27 && this.distanceToNext < 10) {
                              this.stop();
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (InterruptedException e) {
      } catch (IOException e) {
      }

   }

   /**
    * Returns false only when an uncapped search compares no segment (-2); any other outcome
    * refreshes progress and zone flags.
    */
   private boolean locateOnRoute() throws IOException {
      int result = 0;
      switch(this.phase) {
      case 0:
      case 2:
         result = this.findClosestPoint(500);
         if (result >= 0) {
            break;
         }
         // fall through to a full search
      case 1:
      case 3:
         // The uncapped search restarts from endPos, scanning the route from its starting position
         // without a distance limit.
         this.startPos.copyFrom(this.endPos);
         result = this.findClosestPoint(Integer.MAX_VALUE);
         if (result == -2) {
            return false;
         }
      }

      this.computeProgress();
      this.checkZones();
      // For special maneuvers the reported distance is cut by 100, floored at 0: 250 becomes 150
      // and 70 becomes 0. This happens after checkZones, so zone bounds see the uncut value.
      if (this.nextManeuver.isSpecialKind()) {
         this.distanceToNext -= 100;
         if (this.distanceToNext < 0) {
            this.distanceToNext = 0;
         }
      }

      return true;
   }

   /**
    * Finds the point on the current segment nearest the fix, in screen coordinates, plus the
    * segment heading in whole degrees, for setRangeInfo.
    */
   private void steer() {
      this.steerCursor.copyFrom(this.startPos);

      try {
         // An unreadable next point is ignored and the cursor is used as it stands.
         this.steerCursor.advance(false);
      } catch (IOException e) {
      }

      double headingDegrees = this.steerCursor.heading * 180.0 / Math.PI;
      int heading = (int)headingDegrees;
      // Gap between segment heading and travel course, folded into 0..180: heading 350 and course
      // 10 give 340, folded to 20.
      int delta = Math.abs(heading - this.lastCourse);
      if (delta > 180) {
         delta = 360 - delta;
      }

      // Being under 10 from the route while aligned within 20 degrees sets isRecalculating;
      // nothing in this class clears it.
      if (this.offRouteDistance < 10 && delta < 20) {
         synchronized (this.state) {
            this.state.isRecalculating = true;
         }
      }

      MiniMapLayer layer = this.steerCursor.header;
      short ax;
      short ay;
      // When the next point lies in another layer, the segment start is that layer's widthTiles
      // and heightTiles instead of startPos's offsets, as in findClosestPoint.
      if (layer != this.startPos.header) {
         ax = layer.widthTiles;
         ay = layer.heightTiles;
      } else {
         ax = this.startPos.dx;
         ay = this.startPos.dy;
      }

      short px = (short)layer.toPixelX(this.lastLongitude);
      short py = (short)layer.toPixelY(this.lastLatitude);
      this.targetHeading = (short)((int)(this.steerCursor.heading * 180.0 / Math.PI));
      this.computeTarget(ax, ay, this.steerCursor.dx, this.steerCursor.dy, px, py, layer);
   }

   // Projects point p onto segment a-b and stores the clamped result in screen coordinates.
   private void computeTarget(short ax, short ay, short bx, short by, short px, short py, MiniMapLayer layer) {
      int dx = bx - ax;
      int dy = by - ay;
      int ex = px - ax;
      int ey = py - ay;
      int segLenSq = dx * dx + dy * dy;
      int segLen = (int)Math.sqrt(segLenSq);
      int tNum = dx * ex + dy * ey;
      int outX;
      int outY;
      // A negative dot product means the fix lies behind a, so the target is clamped to a; at or
      // above segLenSq it lies at or past b and is clamped to b, as is every fix on a segment
      // whose a equals b (segLenSq 0).
      if (tNum < 0) {
         outX = ax;
         outY = ay;
      } else if (tNum >= segLenSq) {
         outX = bx;
         outY = by;
      } else {
         // Integer projection in two steps: tFinal is the distance along a-b, then scaled back by
         // segLen. For a=(0,0), b=(10,0), p=(4,3): tNum=40, segLen=10, tFinal=4, so the output is
         // (4,0). A segment with a equal to b never reaches this branch.
         int tFinal = tNum / segLen;
         outX = ax + (bx - ax) * tFinal / segLen;
         outY = ay + (by - ay) * tFinal / segLen;
      }

      // The clamped point is still in layer coordinates; the layer turns it into the screen
      // coordinates stored for steering.
      this.targetX = layer.toScreenX(outX);
      this.targetY = layer.toScreenY(outY);
   }

   /**
    * The on-route threshold is 60, plus 30 times the knotsToMps result when the matched segment is
    * on route: a result of 10 gives 360.
    */
   private boolean checkDeviation(boolean located) {
      int threshold = 60;
      if (located && this.startPos.isOnRoute()) {
         threshold += UnitFormatter.knotsToMps(this.fixSpeed) * 30;
      }

      if (located && this.offRouteDistance <= threshold) {
         this.attempts = 0;
         this.phase = 0;
         return false;
      } else {
         ++this.attempts;
         if (this.attempts > 6) {
            this.phase = 3;
            return true;
         } else if (this.attempts > 2) {
            this.phase = 3;
            return false;
         } else {
            this.phase = 2;
            return false;
         }
      }
   }

   // Walks the route from startPos and remembers the segment closest to the last fix.
   private int findClosestPoint(int maxDistance) throws IOException {
      // Returns -1 when startPos has no next point, -2 when no segment was compared, otherwise the
      // best distance. startPos and the distances change only when a segment strictly beats the
      // best so far, so ties keep the earlier segment.
      this.prevPoint.copyFrom(this.startPos);
      this.auxCursor.copyFrom(this.startPos);
      this.auxCursor.advance(false);
      MiniMapLayer layer = this.auxCursor.header;
      if (!this.auxCursor.hasNext()) {
         return -1;
      } else {
         int bestDist = Integer.MAX_VALUE;
         int tmpX = layer.toPixelX(this.lastLongitude);
         int tmpY = layer.toPixelY(this.lastLatitude);
         short pxX = 0;
         short pxY = 0;
         int iterations = 0;
         boolean recalcPixel;
         // Pixel values are cast to short, so a fix 16000 or more away on either axis is not used
         // in this layer; recalcPixel makes the loop try earlier layers instead.
         if (Math.abs(tmpX) < 16000 && Math.abs(tmpY) < 16000) {
            pxX = (short)tmpX;
            pxY = (short)tmpY;
            recalcPixel = false;
         } else {
            recalcPixel = true;
         }

         boolean continueLoop = true;

         while(continueLoop) {
            if (!recalcPixel) {
               short ax;
               short ay;
               // A segment whose start lies in another layer begins at that layer's widthTiles and
               // heightTiles.
               if (layer != this.prevPoint.header) {
                  ax = layer.widthTiles;
                  ay = layer.heightTiles;
               } else {
                  ax = this.prevPoint.dx;
                  ay = this.prevPoint.dy;
               }

               int dist = this.distanceToSegment(ax, ay, this.auxCursor.dx, this.auxCursor.dy, pxX, pxY);
               if (dist < bestDist) {
                  bestDist = dist;
                  this.startPos.copyFrom(this.prevPoint);
                  this.remainingOnSegment = this.remainder;
                  this.offRouteDistance = dist;
               }

               // The first segment is always checked in full. After that, each segment's length
               // (segmentLength) is subtracted from the remaining budget, so maxDistance caps how
               // far along the route the search reaches.
               if (iterations++ != 0) {
                  // With maxDistance 500 and segments of 200, the second and third segments leave
                  // 300 and 100, and the fourth leaves -100 and ends the search, so four segments
                  // are compared.
                  maxDistance -= this.segmentLength;
                  if (maxDistance <= 0) {
                     continueLoop = false;
                     continue;
                  }
               }

               this.prevPoint.copyFrom(this.auxCursor);
               this.auxCursor.advance(false);
               if (!this.auxCursor.hasNext()) {
                  continueLoop = false;
                  continue;
               }

               // Crossing into a new layer needs the fix projected again into that layer's
               // coordinates.
               if (layer != this.auxCursor.header) {
                  layer = this.auxCursor.header;
                  int newPx = layer.toPixelX(this.lastLongitude);
                  int newPy = layer.toPixelY(this.lastLatitude);
                  if (Math.abs(newPx) < 16000 && Math.abs(newPy) < 16000) {
                     pxX = (short)newPx;
                     pxY = (short)newPy;
                  } else {
                     recalcPixel = true;
                  }
               }
            } else {
               // Walks back through prevNode layers until one holds the fix within range, then
               // applies render and renderBack to the cursors for it; running out of layers ends
               // the search.
               layer = layer.prevNode;
               if (layer == null) {
                  continueLoop = false;
                  continue;
               }

               int altX = layer.toPixelX(this.lastLongitude);
               int altY = layer.toPixelY(this.lastLatitude);
               if (Math.abs(altX) < 16000 && Math.abs(altY) < 16000) {
                  pxX = (short)altX;
                  pxY = (short)altY;
                  layer.render(this.auxCursor);
                  layer.renderBack(this.prevPoint);
                  recalcPixel = false;
               }
            }
         }

         if (bestDist == Integer.MAX_VALUE) {
            return -2;
         } else {
            return this.offRouteDistance;
         }
      }
   }

   // Returns the distance of p from segment a-b; also stores the segment length and the remaining length past the projection.
   private int distanceToSegment(short ax, short ay, short bx, short by, short px, short py) {
      int abx = bx - ax;
      int aby = by - ay;
      int apx = px - ax;
      int apy = py - ay;
      // For a zero-length segment, both the length and the remainder are reset to 0 so that the
      // caller's budget and remainingOnSegment stay consistent.
      if (abx == 0 && aby == 0) {
         int distPoint = (int)Math.sqrt(apx * apx + apy * apy);
         this.remainder = 0;
         this.segmentLength = 0;
         return distPoint;
      } else {
         int abSq = abx * abx + aby * aby;
         this.segmentLength = (int)Math.sqrt(abSq);
         int t = abx * apx + aby * apy;
         // Before a: the distance is to a and the whole segment still lies ahead.
         if (t < 0) {
            int distStart = (int)Math.sqrt(apx * apx + apy * apy);
            this.remainder = this.segmentLength;
            return distStart;
         } else if (t > abSq) {
            int distEnd = px - bx;
            int distEndY = py - by;
            int finalDist = (int)Math.sqrt(distEnd * distEnd + distEndY * distEndY);
            this.remainder = 0;
            return finalDist;
         } else {
            // Between the ends, the distance is the cross product over the length and the
            // remainder is the length minus the projection. For a=(0,0), b=(10,0), p=(4,3): cross
            // 30, distance 3, t 40, remainder 10-4=6.
            int cross = abx * apy - aby * apx;
            if (cross < 0) {
               cross = -cross;
            }

            int dist = cross / this.segmentLength;
            this.remainder = this.segmentLength - t / this.segmentLength;
            if (this.remainder < 0) {
               this.remainder = 0;
            }

            return dist;
         }
      }
   }

   /**
    * Starts from the part of the current segment still ahead and walks forward with cursor, which
    * begins at that segment's end, until a special or marked point.
    */
   private void computeProgress() throws IOException {
      this.cursor.copyFrom(this.startPos);
      this.cursor.advance(false);
      int totalDistance = this.remainingOnSegment;
      // When the travel heading differs from the segment direction by more than 80 degrees, the
      // driver is assumed to be going the wrong way and progress to the next point is reported as
      // zero. A lastCourse of -1 skips this check.
      if (this.startPos.isOnRoute() && this.cursor.stepMeters > 5 && this.lastCourse != -1) {
         double angleDiff = AngleMath.angularDistance(this.cursor.heading, Math.toRadians(this.lastCourse));
         if (angleDiff > Math.toRadians(80.0)) {
            this.nextManeuver = this.startPos.tile;
            this.distanceToNext = 0;
            this.timeToNext = 0;
            return;
         }

         // distanceToSegment reports the whole segment length as remainder when the fix lies
         // before its start; an equal value here adds the distance from the route to the total.
         if (this.remainingOnSegment == this.cursor.stepMeters) {
            totalDistance += this.offRouteDistance;
         }
      }

      // Time is kept at ten times its stored value until the division by 10: 100 at speed 36 gives
      // 100, stored as 10.
      int totalTime = totalDistance * 36 / this.startPos.getSpeed();
      if (this.cursor.isSpecial()) {
         this.nextManeuver = this.cursor.tile;
         this.distanceToNext = totalDistance;
         this.timeToNext = totalTime / 10;
      } else {
         // Each step's time uses the speed of the point it starts from, read before advancing.
         int pointSpeed = this.cursor.getSpeed();
         this.cursor.advance(true);

         while(!this.cursor.isMarked()) {
            totalDistance += this.cursor.stepMeters;
            totalTime += this.cursor.stepMeters * 36 / pointSpeed;
            if (this.cursor.isSpecial()) {
               break;
            }

            pointSpeed = this.cursor.getSpeed();
            this.cursor.advance(true);
            if (!this.cursor.hasNext()) {
               break;
            }
         }

         // The marked point's metresToEnd and secondsToEnd, less the following tile's distance and
         // time, plus what was walked, give the figures up to that tile.
         if (this.cursor.isMarked()) {
            int metresToEnd = this.cursor.metresToEnd;
            int secondsToEnd = this.cursor.secondsToEnd;
            this.cursor.advanceFully();
            this.nextManeuver = this.cursor.tile;
            this.distanceToNext = metresToEnd - this.nextManeuver.distance + totalDistance;
            this.timeToNext = secondsToEnd - this.nextManeuver.time + totalTime / 10;
         } else if (this.cursor.isSpecial()) {
            this.nextManeuver = this.cursor.tile;
            this.distanceToNext = totalDistance;
            this.timeToNext = totalTime / 10;
         }

      }
   }

   private void checkZones() {
      this.expressZone = false;
      this.regularZone = false;
      Vector zones = this.trip.zones;
      int group = this.nextManeuver.groupId;

      // Offsets compare against distanceToNext, which shrinks toward the maneuver: a zone from (3,
      // 500) to (3, 100) covers group 3 at 300 but not at 600 or 50.
      for(int i = 0; i < zones.size(); ++i) {
         RouteEntry zone = (RouteEntry)zones.elementAt(i);
         // A gate applies when the current group and offset lie between its (firstManeuver,
         // firstDistance) and (lastManeuver, lastDistance) bounds.
         if (zone.firstManeuver <= group && (zone.firstManeuver != group || zone.firstDistance >= this.distanceToNext) && zone.lastManeuver >= group && (zone.lastManeuver != group || zone.lastDistance <= this.distanceToNext)) {
            if (zone.express) {
               this.expressZone = true;
            }

            if (zone.regular) {
               this.regularZone = true;
            }
         }
      }

   }

   private void publishState() {
      // Writes only while the state still shows this trip and the stage is not stopped. revision
      // moves with distance and time updates, version with changes of hop, road name or zones.
      synchronized (this.state) {
         if (this.state.currentRoute == this.trip && this.state.status != 4) {
            this.state.status = 3;
            // Distance fields are refreshed when the remaining distance changed, or on every pass
            // while moving is still set after a deviation.
            if (this.state.distanceRemaining != this.distanceToNext || this.state.moving) {
               this.state.distanceRemaining = this.distanceToNext;
               if (this.nextManeuver == null) {
                  this.nextManeuver = this.cursor.tile;
               }

               this.state.routeLength = this.nextManeuver.distance + this.distanceToNext;
               this.state.routeTime = this.nextManeuver.time + this.timeToNext;
               this.state.speed = this.fixSpeed;
               // pendingBonus is the part of the trip's distance already behind; startStage adds
               // it to accumulated when the next route has an end name.
               this.state.pendingBonus = this.trip.getDistance() - this.state.routeLength;
               int elapsedSeconds = (int)(System.currentTimeMillis() - this.state.startTime) / 1000;
               float speed = (float)this.state.getDistance() / (float)elapsedSeconds;
               // After 30 seconds the average is distance over elapsed seconds; within the first
               // 30 seconds only peakDistance is recorded, when that rate beats bestSpeed.
               if (elapsedSeconds > 30 && this.state.getDistance() >= 0) {
                  this.state.averageSpeed = speed;
               } else if (elapsedSeconds <= 30 && speed > (float)this.state.bestSpeed) {
                  this.state.peakDistance = this.state.getDistance();
               }

               this.state.roadSpeed = this.startPos.getSpeed();
               ++this.state.revision;
            }

            // Road names are compared by reference, so only a different object triggers an update.
            if (this.state.currentHop != this.nextManeuver || this.state.roadName != this.startPos.name || this.state.regularZone != this.regularZone || this.state.expressZone != this.expressZone) {
               this.state.roadName = this.startPos.name;
               this.state.setCurrentHop(this.nextManeuver);
               this.state.setNextHop(this.nextManeuver.next);
               this.state.regularZone = this.regularZone;
               this.state.expressZone = this.expressZone;
               ++this.state.version;
            }

         }
      }
   }

   /**
    * Does nothing if the stage never started (status 0). Clearing changedRoute drops a route from
    * startStage that run has not yet taken; resume restarts it.
    */
   public final synchronized void stop() {
      synchronized (this.state) {
         if (this.state.status == 0) {
            return;
         }

         this.state.status = 4;
      }

      this.fixPending = false;
      this.changedRoute = false;
   }

   public final synchronized void resume() {
      synchronized (this.state) {
         // moving is cleared even when the stage was not stopped.
         this.state.moving = false;
         if (this.state.status != 4) {
            return;
         }

         this.state.status = 3;
      }

      // A route installed but dropped by stop is started again, which also waits for a fresh fix.
      if (this.trip != this.nextRoute) {
         this.startStage(this.nextRoute);
      }

   }

   /**
    * Asks for a new route with the reason "user_request".
    */
   public final void route() {
      this.abort("user_request");
   }

   public final void abort(String reason) {
      // stopRequested is set before any check, so it holds even when no request is sent.
      this.notifier.stopRequested = true;
      synchronized (this) {
         // Nothing is sent while a route change is still pending or before run has taken any trip.
         if (this.changedRoute) {
            return;
         }

         if (this.trip == null) {
            return;
         }

         String title = this.settings.platform.getString((short)147);
         // Uses the latest fix from onCarUpdate rather than run's snapshot, converted back to
         // binary angles, as the start of the new route.
         StoredRecord record = new StoredRecord(title, title, UnitFormatter.radiansToBinaryAngle(this.latitude), UnitFormatter.radiansToBinaryAngle(this.longitude), this.fixCourse);
         this.settings.setFromPoint(record);
         this.settings.stepCounter = 0;
         Route request = this.settings.buildRouteState();
         if (request != null) {
            // The request carries the reason and the current trip's name; run compares a trip's
            // startName with "off_track" when deciding whether to reroute again.
            request.setNames(reason, this.trip.name);
            this.settings.messageQueue.enqueue(new RequestTask(12, request, 50, null));
         }
      }
   }
}
