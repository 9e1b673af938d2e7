package com.wellalin.trafficsensors;

import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.VehicleRec;

import java.util.ArrayList;

/** Start with axle hits (times, hopefully adjusted for speed). Find patterns of hits that fit the vehicles we're looking for.
 * 
 *
 */
public class VehiclePatternFinderAlgorithm extends VehicleDetectorAlgorithm {
	/**
	 * 65 mph expressed in metres per second, the unit setSpeed() expects (65 × 0.44704 = 29.0576).
	 */
	static double SIXTY_FIVE_MPH = 29.0576;
	final AxleHitArray allHits = new AxleHitArray();
	private int detectorID = 0;
	
	/** Look for all vehicles of this pattern */
	private final ArrayList<VehiclePattern> patterns = new ArrayList<VehiclePattern>();
	
	public void addFHWAClass9() {
		addVehiclePattern(new double[][] {
				new double[] { 3.45, 0.45, 0.10 },
				new double[] { 1.14, 0.15, 0.05 },
				new double[] { 7.45, 1.50, 1.00 },
				new double[] { 0.98, 0.10, 0.05 }
		});
	}
	
	/**
	 * Each row is {average, inner tolerance, outer tolerance} in metres for one axle spacing, so N
	 * rows describe an (N+1)-axle vehicle.
	 */
	public void addVehiclePattern(double[][] arr) {
		VehiclePattern result = new VehiclePattern(arr.length);
		for (int spcID=0; spcID<arr.length; spcID++) {
			result.setSpacing(spcID, arr[spcID][0], arr[spcID][1], arr[spcID][2]);
		}
		patterns.add(result);
	}

	/**
	 * Only hits from the detector whose ID equals detectorID (0) are recorded. Matching waits
	 * until close(), so this always returns null.
	 */
	public AxleDetection pushDetection(long time, int detId, int weightSignalPeak) {
		if (detectorID == detId) {
			allHits.hit(time);
		}
		return null;
	}

	public void start() throws Exception {
	}

	/**
	 * All hits get one fixed speed before matching. Patterns run in the order they were added, and
	 * hits claimed by an earlier pattern are skipped by later ones.
	 */
	public void close() {
		allHits.setSpeed(SIXTY_FIVE_MPH);
		
		for (VehiclePattern pattern : patterns) {
			allHits.findPattern(pattern, this);
		}
	}

	public class AxleHitArray {
		/**
		 * Fixed capacity: a hit beyond 10,000,000 throws ArrayIndexOutOfBoundsException. The first
		 * null slot marks the end of the recorded hits.
		 */
		public final AxleHit[] times =  new AxleHit[10000000];
		private int hitID = 0;
		public void hit(long time) {
			times[hitID] = new AxleHit(hitID, time, this);
			hitID++;
		}
		
		/** This sets the speed of all axles. */
		public void setSpeed(double MPerSec) {
			for (int i=0; i<hitID; i++) times[i].speedMPerSec = MPerSec;
		}
		
		/** Get the pattern spacings. Call out each match. */
		public void findPattern(VehiclePattern pattern, VehicleDetectorAlgorithm receiver) {
			// Incremented before use, so the first vehicle gets ID 2. Any positive ID marks its
			// hits as used.
			int vehicleID = 1;
			for (AxleHit ah : times) {
				if (ah==null) return;
				if (ah.used()) continue;
				PatternMatch match =ah.match(pattern); 
				// A match is accepted only if its best combination averages above 0.3. Because its
				// hits become used, they cannot start or join a later match.
				if (match.score > 0.3) {
					vehicleID++;
					match.assignToVehicle(vehicleID);
					receiver.accept(match.toVehicle());
				}
			}
		}
	}
	
	public class AxleHit {
		private final int hitID;
		private final AxleHitArray arr;
		public final long time;
		public double speedMPerSec;
		public int vehicleID;
		
		
		public AxleHit(int hID, long tm, AxleHitArray parent) {
			hitID = hID;
			time = tm;
			arr = parent;
		}
		/** true if associated with a vehicle due to pattern matching */
		public boolean used() {
			return vehicleID > 0;
		}
		public String toString() {
			return hitID + (used() ? " used" : "");
		}
		
		/** Consider this hit the first axle and find the best pattern match among the following hits. */
		public PatternMatch match(VehiclePattern pattern) {
			PatternMatch result = new PatternMatch();
			// Counts this hit plus the unused following hits that lie within the pattern's total
			// maximum length. The scan also stops at 40 candidates or at the end of the data.
			int numAxlesWithinMaxSpace = 1;
			if (arr.times[hitID+numAxlesWithinMaxSpace]==null) return result;
			
			for (double distTo= arr.times[hitID+numAxlesWithinMaxSpace].getDistanceTo(time, speedMPerSec);
					(arr.times[hitID+numAxlesWithinMaxSpace].used() == false) && (distTo <= pattern.getMaxLengthM());
					distTo= arr.times[hitID+numAxlesWithinMaxSpace].getDistanceTo(time, speedMPerSec)) {
				numAxlesWithinMaxSpace++;
				if (numAxlesWithinMaxSpace==40) return result;
				if (arr.times[hitID+numAxlesWithinMaxSpace]==null) return result;
			}
			
			// Fewer candidates than the pattern has axles yields an empty match (score 0, hits
			// null).
			if (numAxlesWithinMaxSpace < pattern.getNumberOfAxles()) return result;
			
			double[] spacingsM = new double[pattern.getNumberOfSpacings()];
			// Picks strictly increasing offsets among the following candidates, one per spacing.
			// Example: 4 spacings and 6 candidates give block maxima 2, 3, 4 and 5.
			ArrayTraversalCounter counter = new ArrayTraversalCounter(pattern.getNumberOfSpacings(), numAxlesWithinMaxSpace-1);
			while (counter.inc()) {
				// build axle array
				AxleHit[] hits = new AxleHit[pattern.getNumberOfAxles()];
				hits[0] = arr.times[hitID];
				for (int a=0; a<spacingsM.length; a++) {
					hits[a+1] = arr.times[hitID+1+counter.getCurrentIndex(a)];
				}
				// calc spaces
				for (int a=0; a<spacingsM.length; a++) {
					// Each spacing is measured at the speed of the axle before it.
					spacingsM[a] = hits[a+1].getDistanceTo(hits[a].time, hits[a].speedMPerSec);
				}
				
				double score = pattern.getScore(spacingsM);
				if (score> 0.0) {
					result.add(score, hits);
				}
			}
			
			return result;
		}
		
		/**
		 * Metres covered between the two times at the given speed: 100 ms at 29.0576 m/s gives
		 * about 2.906 m.
		 */
		private double getDistanceTo(long earlierTime, double speedMPerSec) {
			long msecs = time - earlierTime;
			return speedMPerSec*msecs/1000.;
		}
	}
	
	/** List of axle hit to axle index matches and the overall score.
	 * 
	 *
	 */
	class PatternMatch {
		public double score;
		public AxleHit[] hits;
		/**
		 * Only a strictly higher score replaces the current best, so on a tie the earlier
		 * combination is kept.
		 */
		public void add(double score, AxleHit[] hits) {
			if (score > this.score) {
				this.score = score;
				this.hits = hits;
			}
		}
		
		/** The member hits() are now part of a matched vehicle */
		public void assignToVehicle(int vehicleID) {
			if (hits==null) return;
			for (AxleHit hit : hits) {
				hit.vehicleID = vehicleID;
			}
		}
		
		/** make vehicle object */
		public VehicleRec toVehicle() {
			// Assumes hits is set, which findPattern() guarantees by calling this only after a
			// score above 0.3. The first axle has no spacing.
			VehicleRec result = VehicleRec.createNoTZ(1, hits[0].time);
			// Metres per second × 3.6 gives km/h.
			result.speedKph = hits[0].speedMPerSec * 3.6;
			AxleRec axlerec = result.addAxle();
			for (int a=1; a<hits.length; a++) {
				axlerec = result.addAxle();
				// Every spacing uses the first axle's speed, so it can differ from the spacings
				// scored in match().
				axlerec.aspaceMeters = hits[a].getDistanceTo(hits[a-1].time, hits[0].speedMPerSec);
			}
			return result;
		}
	}
	
	
	/** A way of traversing a multi-dimensional array of indices using single-dimensional calls.
	 * 
	 *  (e.g. spaces for three axles, staggered tires).
	 *  
	 *  (Has a foundation block that sets isComplete=true when all combos are done)
	 *
	 */
	class ArrayTraversalCounter {
		private final FoundationBlock foundation = new FoundationBlock();
		private final Block[] blocks;
		/** A counter that resets to the previous counter at max.
		 * 
		 *
		 */
		class Block {
			final int ID;
			int index;
			final int max;
			Block previous;
			
			private Block(int id, int mx) {
				this.ID = id;
				index = id;
				max = mx;
			}
			
			/**
			 * At its maximum a block advances the one before it and restarts just after that
			 * block's new index, which keeps the indices strictly increasing.
			 */
			public void inc() {
				if (index < max) {
					index++;
				}
				else {
					previous.inc();
					index = previous.index+1;
				}
			}
			
			public String toString() {
				return ID + " max=" + max + ", index=" + index + ";";
			}
		}
		
		class FoundationBlock extends Block {
			public boolean isComplete;

			FoundationBlock() {
				super(-1, 0);
			}

			/** Set isComplete to true */
			public void inc() {
				// Reached only after block 0 has passed its maximum, which means every combination
				// has been produced.
				isComplete = true;
			}
		}
		
		private ArrayTraversalCounter(int numSpaces, int numPossible) {
			this.blocks = new Block[numSpaces];
			for (int i=0; i<blocks.length; i++) {
				// Block i may reach i + (numPossible - numSpaces), so the last block can reach
				// numPossible - 1.
				blocks[i] = new Block(i, i + (numPossible-blocks.length));
				if (i>0) blocks[i].previous= blocks[i-1];
			}
			blocks[0].previous = foundation;
		}
		
		public int getCurrentIndex(int axlID) {
			return blocks[axlID].index;
		}
		
		public boolean inc() {
			if (foundation.isComplete) return false;
			blocks[blocks.length-1].inc();
			return true;
		}
		
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (int i=0; i<blocks.length; i++) {
				if (i>0) result.append("-");
				result.append(blocks[i].index);
			}
			return result.toString();
		}
	}
	
	
	
	
	public class VehiclePattern {
		/** The tolerance for each spacing */
		public final AxleSpaceTolerance[] spacings; 
		private double maxLengthM = 0;
		
		public VehiclePattern(int numSpacings) {
			spacings = new AxleSpaceTolerance[numSpacings];
			
			for (int as=0; as<numSpacings; as++) {
				spacings[as] = new AxleSpaceTolerance(0, 0, 0); // placeholder until setSpacing()
			}
		}
		
		public void setSpacing(int spcID, double averageM, double innerTolerance, double outerTolerance) {
			spacings[spcID] = new AxleSpaceTolerance(averageM, innerTolerance, outerTolerance);
			maxLengthM = 0;
			// Recomputed from every slot. Placeholder spacings add 0. Class 9 totals 4.00 + 1.34 +
			// 9.95 + 1.13 = 16.42 m.
			for (AxleSpaceTolerance as : spacings) maxLengthM += as.outerRight;
		}
		
		
		
		public int getNumberOfAxles() {
			return getNumberOfSpacings()+1;
		}
		
		public int getNumberOfSpacings() {
			return spacings.length;
		}
		
		/** Gets the average score for all spacings. If any spacing is out of tolerance, return zero. */
		public double getScore(double[] spacingsM) {
			double result = 0;
			for (int i=0; i<spacings.length; i++) {
				double axlScore = spacings[i].getScore(spacingsM[i]);
				// A single spacing outside its outer band rejects the whole combination.
				if (axlScore==0) return 0;
				result += axlScore;
			}
			
			return result / spacingsM.length;
		}
		
		public double getMaxLengthM() {
			return maxLengthM;
		}
	}
	
	public class AxleSpaceTolerance {
		public final double innerLeft, innerRight, outerLeft, outerRight;

		/** middle of innerLeft and innerRight */
		public double averageM() {
			return (innerRight-innerLeft)/ 2 + innerLeft;
		}
		
		private AxleSpaceTolerance(double averageM, double innerTolerance, double outerTolerance) {
			innerLeft = averageM - innerTolerance;
			innerRight= averageM + innerTolerance;
			outerLeft = averageM - innerTolerance - outerTolerance;
			outerRight= averageM + innerTolerance + outerTolerance;
		}
		
		/** returns scores between 0 and 1 as measurements vary on the x-axis between min and max
		 * <br>
		 * <br>   ________|0.0 |0.5|1.0|0.5| 0.0|________
		 * <br>         outerLeft      outerRight        
		 * <br>               innerLeft  innerRight    
		 * returns 0.0 for spacing_m between 0 and outerLeft
		 */
		public double getScore(double spacingM) {
			// Class 9 first spacing: the inner band is 3.00–3.90 and the outer band is 2.90–4.00.
			if (spacingM >= innerLeft && spacingM <= innerRight) return 1.0;
			if ((spacingM < outerLeft) || (spacingM > outerRight)) return 0.0;
			if (spacingM < innerLeft) {
				// Rises from 0 at outerLeft to 1 at innerLeft: 2.95 with bounds 2.90 and 3.00
				// scores 0.5.
				return (spacingM-outerLeft) / (innerLeft-outerLeft);
			}
			if (spacingM > innerRight) {
				// Falls from 1 at innerRight to 0 at outerRight.
				return (outerRight-spacingM) / (outerRight-innerRight);
			}
			return 0;
		}
	}
}
