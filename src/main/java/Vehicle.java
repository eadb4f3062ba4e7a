public final class Vehicle implements Measurer {

	public final int index;
	public final FixedVector2 position = new FixedVector2();
	public int angle;
	
	public final FixedVector2 lastPosition = new FixedVector2();
	public int targetIndex = -1;
	public int previousIndex = -1;
	public boolean isActive = false;
	public int frameCount = 0;
	public int prevStep = -1;
	public int stepCount = 0;
	public int lastStep = -1;
	public int phase = 0;
	public boolean stopped = false;
	public int energy = 0;
	public int fatigue = 0;
	public int offset = 0;
	public int groupId = -1;
	public transient int cacheN = 0;
	public transient int cacheO = 0;
	public int pulse = 0;
	public final FixedVector2 velocity = new FixedVector2();
	public int drift = 0;
	private int cooldown = 0;
	private boolean forward = true;
	public int power;
	private int gainV, gainW, gainX, gainY, gainZ, gainA;
	private int maxTurn;
	private int thresholdC, thresholdD, thresholdE;
	private int rate = 327680;
	private int rateG = 58982;
	public int maxSpeed = 62259;
	private final FixedVector2 scratch = new FixedVector2();
	private int steerH, steerI, limitJ, limitK, limitL;
	private int mode = 0;
	private int modeTime = 0;
	private int modeParam = 0;
	public int tag = 0;

	// Push-out offsets for each of the 256 directions
	private static final FixedVector2[] dirTable = new FixedVector2[256];
	static {
		for (int i = 0; i < 256; i++)
			dirTable[i] = new FixedVector2(FixedMath.mul(98304, FixedMath.sin(i)), FixedMath.mul(98304, FixedMath.cos(i)));
	}

	public Vehicle(int n) {
		index = n;
		setThresholds(65536, 4);
	}

	public final Vehicle configure(int b, byte[] params) {
		power = b;
		gainV = (params[0] & 0xFF) << 12;
		gainW = (params[1] & 0xFF) << 12;
		gainX = (params[2] & 0xFF) << 12;
		maxTurn = params[3];
		gainY = (params[4] & 0xFF) << 12;
		gainZ = params[5] << 12;
		gainA = (params[6] & 0xFF) << 12;
		return this;
	}

	public final void setThresholds(int d, int e) {
		thresholdC = d;
		thresholdD = e;
		thresholdE = 256 - e;
	}

	public final void update(FixedVector2 target, int range) {
		boolean left = false;
		boolean right = false;
		if (range > thresholdC) {
			scratch.setDifference(target, position);
			scratch.set(scratch.posX, -scratch.posY);
			int relAngle = scratch.angle() - (angle >> 16) - 64 & 0xFF;
			if (relAngle < 128) {
				if (relAngle > thresholdD)
					right = true;
			} else {
				if (relAngle < thresholdE)
					left = true;
			}
		}
		// Not moved since the last step: back off for a while
		if (position.isEqualTo(lastPosition)) {
			cooldown = 8;
			forward = !forward;
		}
		if (cooldown > 0) {
			cooldown--;
			if (forward)
				if (left || right)
					step(false, true, right, left);
				else
					step(false, true, true, false);
			else if (left || right)
				step(false, true, left, right);
			else
				step(false, true, false, true);
		} else
			step(true, false, left, right);
	}

	public final void step(boolean advance, boolean reverse, boolean left, boolean right) {
		if (modeTime > 0) {
			modeTime--;
			if (modeTime == 0) {
				mode = 0;
				modeParam = 0;
				tag = 0;
			}
		}

		limitJ = gainV;
		limitK = gainY;
		limitL = rate;
		steerI = (right ? 1 : 0) - (left ? 1 : 0);

		switch (mode) {
		case 1:
			limitJ = gainV + gainV;
			limitK = 524288;
			break;
		case 3:
			limitL = 33554432;
			if (modeParam != 0)
				steerI = modeParam;
			else if (steerI != 0)
				modeParam = steerI + steerI;
			break;
		case 2:
			advance = false;
			break;
		}

		steerH = (advance ? 1 : 0) - (reverse ? 1 : 0);
		if (steerI == 0 || mode == 1 || stepCount > 1) {
			drift += steerH * limitJ;
			drift = FixedMath.min(FixedMath.max(drift, gainZ), limitK);
		} else if (drift > gainA)
			drift = FixedMath.div(drift, gainW);
		else {
			drift += steerH * gainV;
			drift = FixedMath.min(FixedMath.max(drift, gainZ), gainA);
		}

		velocity.posX += FixedMath.div(FixedMath.mul(FixedMath.cos(angle >> 16), drift) - velocity.posX, limitL);
		velocity.posY += FixedMath.div(FixedMath.mul(FixedMath.sin(angle >> 16), drift) - velocity.posY, limitL);

		if (steerI != 0) {
			if (stepCount > 1)
				angle += steerI * (FixedMath.mul(gainX, drift) >> 1);
			else
				angle += steerI * FixedMath.mul(gainX, drift);
		}

		if (stepCount < 2)
			drift = FixedMath.mul(drift, rateG);
		else
			drift = FixedMath.mul(drift, maxSpeed);

		if (FixedMath.abs(drift) < gainV / 2)
			drift = 0;

		lastPosition.copyFrom(position);
		position.posX += velocity.posX >> 3;
		position.posY += velocity.posY >> 3;
	}

	public final void setMode(int m, int duration, int m2) {
		mode = m;
		modeTime = duration;
		modeParam = 0;
		tag = m2;
	}

	public final void reset(FixedVector2 start, int side, int group, int offset2) {
		setPosition(start);
		this.angle = side;
		this.frameCount = group;
		this.offset = offset2;
		prevStep = -1;
		stepCount = 0;
		lastStep = -1;
		stopped = false;
		energy = 0;
		fatigue = 0;
		groupId = -1;
		cacheN = 0;
		cacheO = 0;
		pulse = 0;
		drift = 0;
		cooldown = 0;
		forward = false;
		mode = 0;
		modeTime = 0;
		modeParam = 0;
		tag = 0;
	}

	public final void setPosition(FixedVector2 start) {
		position.copyFrom(start);
		lastPosition.copyFrom(start);
		lastPosition.translate(1, 1);
		velocity.set(0, 0);
		targetIndex = -1;
		previousIndex = -1;
		phase = 0;
	}

	public final void setRates(int normal, int boosted) {
		rate = normal;
		rateG = boosted;
	}

	public final boolean collide(Vehicle other) {
		scratch.setDifference(position, other.position);
		int dist = FixedMath.distance(0, 0, scratch.posX, scratch.posY);
		if (dist < 98304) {
			if (dist > 0) {
				scratch.scaleInverse(dist);
				int closing = velocity.dot(scratch) - other.velocity.dot(scratch);
				if (closing <= 0) {
					scratch.scale(3 * closing / (maxTurn + other.maxTurn));
					velocity.subtract(scratch.posX * other.maxTurn, scratch.posY * other.maxTurn);
					other.velocity.translate(scratch.posX * maxTurn, scratch.posY * maxTurn);
				}
			}
			scratch.setDifference(position, other.position);
			int bounce = scratch.angle();
			position.setSum(other.position, dirTable[bounce & 0xFF]);
			return true;
		}
		return false;
	}

	public final boolean avoid(FixedVector2 target, int radius) {
		scratch.setDifference(position, target);
		int dist = FixedMath.distance(0, 0, scratch.posX, scratch.posY);
		if (dist < 98304) {
			if (radius > 0) {
				if (dist > 0) {
					scratch.scaleInverse(dist);
					int closing = velocity.dot(scratch);
					if (closing <= 0) {
						scratch.scale(3 * closing / (maxTurn + radius));
						velocity.subtract(scratch.posX * radius, scratch.posY * radius);
					}
				}
				scratch.setDifference(position, target);
				int bounce = scratch.angle();
				position.setSum(target, dirTable[bounce & 0xFF]);
			}
			return true;
		}
		return false;
	}

	public final int measure(Object other) {
		Vehicle v = (Vehicle) other;
		if (v.groupId >= 0) {
			if (groupId >= 0)
				return groupId - v.groupId;
			return 1;
		}
		if (groupId >= 0)
			return -1;
		return v.fatigue - fatigue;
	}
}
