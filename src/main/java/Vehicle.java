/**
 * Simulates one racing vehicle in fixed-point. step turns throttle and steering input into speed,
 * heading and velocity. update is a simple driver that steers toward a target and reverses for a
 * while when stuck. collide and avoid push vehicles apart on contact. A timed mode changes
 * acceleration, top speed, inertia or steering inside step. measure orders finished vehicles by
 * place and the rest by progress.
 */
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
	public int lapsDone = 0;
	public boolean stopped = false;
	public int coins = 0;
	public int progress = 0;
	public int offset = 0;
	public int finishPlace = -1;
	public transient int cacheN = 0;
	public transient int cacheO = 0;
	public int pulse = 0;
	public final FixedVector2 velocity = new FixedVector2();
	public int speed = 0;
	private int cooldown = 0;
	private boolean forward = true;
	public int power;
	private int acceleration, cornerBrake, steering, topSpeed, reverseSpeed, cornerSpeed;
	private int weight;
	private int steerRange, rightTolerance, leftTolerance;
	private int inertia = 327680;
	private int friction = 58982;
	public int maxSpeed = 62259;
	private final FixedVector2 scratch = new FixedVector2();
	private int throttle, turn, stepAcceleration, stepTopSpeed, stepInertia;
	private int mode = 0;
	private int modeTime = 0;
	private int modeParam = 0;
	public int tag = 0;

	// Push-out offsets for each of the 256 directions
	private static final FixedVector2[] dirTable = new FixedVector2[256];
	static {
		// Each direction is scaled by 98304, the same value as the contact distance.
		for (int i = 0; i < 256; i++)
			dirTable[i] = new FixedVector2(FixedMath.mul(98304, FixedMath.sin(i)), FixedMath.mul(98304, FixedMath.cos(i)));
	}

	public Vehicle(int n) {
		index = n;
		setThresholds(65536, 4);
	}

	public final Vehicle configure(int b, byte[] params) {
		power = b;
		acceleration = (params[0] & 0xFF) << 12;
		cornerBrake = (params[1] & 0xFF) << 12;
		steering = (params[2] & 0xFF) << 12;
		// Weight and reverseSpeed keep the byte's sign, so reverseSpeed can be negative as the
		// lower speed limit. The other values are unsigned and shifted 12 bits, so 16 becomes
		// 65536.
		weight = params[3];
		topSpeed = (params[4] & 0xFF) << 12;
		reverseSpeed = params[5] << 12;
		cornerSpeed = (params[6] & 0xFF) << 12;
		return this;
	}

	public final void setThresholds(int range, int tolerance) {
		steerRange = range;
		rightTolerance = tolerance;
		leftTolerance = 256 - tolerance;
	}

	public final void update(FixedVector2 target, int range) {
		boolean left = false;
		boolean right = false;
		if (range > steerRange) {
			scratch.setDifference(target, position);
			scratch.set(scratch.posX, -scratch.posY);
			// This is the bearing to the target relative to the heading, in 1/256 turns, with y
			// flipped. Values 1 to 127 steer right and 128 to 255 steer left, except within the
			// tolerance on either side.
			int relAngle = scratch.angle() - (angle >> 16) - 64 & 0xFF;
			if (relAngle < 128) {
				if (relAngle > rightTolerance)
					right = true;
			} else {
				if (relAngle < leftTolerance)
					left = true;
			}
		}
		// Not moved since the last step: back off for a while
		if (position.isEqualTo(lastPosition)) {
			// For 8 steps the vehicle reverses. forward alternates, so successive stalls reverse
			// with opposite steering.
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
		// A modeTime of 0 never counts down, so setMode with duration 0 keeps the mode until it is
		// set again.
		if (modeTime > 0) {
			modeTime--;
			if (modeTime == 0) {
				mode = 0;
				modeParam = 0;
				tag = 0;
			}
		}

		stepAcceleration = acceleration;
		stepTopSpeed = topSpeed;
		stepInertia = inertia;
		turn = (right ? 1 : 0) - (left ? 1 : 0);

		// Mode 1 doubles acceleration and raises the top speed. Mode 3 makes velocity barely
		// follow the heading and locks later turns to twice the first steering input. Mode 2 drops
		// forward throttle.
		switch (mode) {
		case 1:
			stepAcceleration = acceleration + acceleration;
			stepTopSpeed = 524288;
			break;
		case 3:
			stepInertia = 33554432;
			if (modeParam != 0)
				turn = modeParam;
			else if (turn != 0)
				modeParam = turn + turn;
			break;
		case 2:
			advance = false;
			break;
		}

		throttle = (advance ? 1 : 0) - (reverse ? 1 : 0);
		// While turning with stepCount at most 1 outside mode 1, speed above cornerSpeed is
		// divided by cornerBrake; otherwise speed accelerates but is capped at cornerSpeed.
		if (turn == 0 || mode == 1 || stepCount > 1) {
			speed += throttle * stepAcceleration;
			speed = FixedMath.min(FixedMath.max(speed, reverseSpeed), stepTopSpeed);
		} else if (speed > cornerSpeed)
			speed = FixedMath.div(speed, cornerBrake);
		else {
			speed += throttle * acceleration;
			speed = FixedMath.min(FixedMath.max(speed, reverseSpeed), cornerSpeed);
		}

		velocity.posX += FixedMath.div(FixedMath.mul(FixedMath.cos(angle >> 16), speed) - velocity.posX, stepInertia);
		velocity.posY += FixedMath.div(FixedMath.mul(FixedMath.sin(angle >> 16), speed) - velocity.posY, stepInertia);

		if (turn != 0) {
			if (stepCount > 1)
				angle += turn * (FixedMath.mul(steering, speed) >> 1);
			else
				angle += turn * FixedMath.mul(steering, speed);
		}

		if (stepCount < 2)
			speed = FixedMath.mul(speed, friction);
		else
			speed = FixedMath.mul(speed, maxSpeed);

		if (FixedMath.abs(speed) < acceleration / 2)
			speed = 0;

		lastPosition.copyFrom(position);
		// lastPosition is taken first so that update can detect a stall; position then advances by
		// an eighth of velocity.
		position.posX += velocity.posX >> 3;
		position.posY += velocity.posY >> 3;
	}

	public final void setMode(int m, int duration, int m2) {
		mode = m;
		modeTime = duration;
		modeParam = 0;
		tag = m2;
	}

	public final void reset(FixedVector2 start, int angle, int frameCount, int offset) {
		setPosition(start);
		this.angle = angle;
		this.frameCount = frameCount;
		this.offset = offset;
		prevStep = -1;
		stepCount = 0;
		lastStep = -1;
		stopped = false;
		coins = 0;
		progress = 0;
		finishPlace = -1;
		cacheN = 0;
		cacheO = 0;
		pulse = 0;
		speed = 0;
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
		// Offsetting lastPosition keeps the first update from treating the vehicle as stuck.
		lastPosition.translate(1, 1);
		velocity.set(0, 0);
		targetIndex = -1;
		previousIndex = -1;
		lapsDone = 0;
	}

	public final void setRates(int inertia, int friction) {
		this.inertia = inertia;
		this.friction = friction;
	}

	public final boolean collide(Vehicle other) {
		scratch.setDifference(position, other.position);
		int dist = FixedMath.distance(0, 0, scratch.posX, scratch.posY);
		// When the two vehicles are approaching, the impulse along the unit normal is 3 times the
		// closing speed over the weight sum. Each vehicle's velocity changes in proportion to the
		// other's weight.
		if (dist < 98304) {
			if (dist > 0) {
				scratch.scaleInverse(dist);
				int closing = velocity.dot(scratch) - other.velocity.dot(scratch);
				if (closing <= 0) {
					scratch.scale(3 * closing / (weight + other.weight));
					velocity.subtract(scratch.posX * other.weight, scratch.posY * other.weight);
					other.velocity.translate(scratch.posX * weight, scratch.posY * weight);
				}
			}
			scratch.setDifference(position, other.position);
			int bounce = scratch.angle();
			// Even at zero distance, the vehicle is then placed at other.position plus the
			// dirTable entry for the bearing's low byte.
			position.setSum(other.position, dirTable[bounce & 0xFF]);
			return true;
		}
		return false;
	}

	public final boolean avoid(FixedVector2 target, int radius) {
		scratch.setDifference(position, target);
		int dist = FixedMath.distance(0, 0, scratch.posX, scratch.posY);
		if (dist < 98304) {
			// The target acts like a vehicle whose weight is radius; a radius of 0 or less only
			// reports contact.
			if (radius > 0) {
				if (dist > 0) {
					scratch.scaleInverse(dist);
					int closing = velocity.dot(scratch);
					if (closing <= 0) {
						scratch.scale(3 * closing / (weight + radius));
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
		// Finished vehicles sort first, by place, and the rest by descending progress: progress 5
		// against 8 gives 3, which places this vehicle after the other.
		if (v.finishPlace >= 0) {
			if (finishPlace >= 0)
				return finishPlace - v.finishPlace;
			return 1;
		}
		if (finishPlace >= 0)
			return -1;
		return v.progress - progress;
	}
}
