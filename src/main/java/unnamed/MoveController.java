package unnamed;

/**
 * Controls a unit's visuals during movement animations.
 */
public final class MoveController implements TimelineListener {
	// Sound effect names, paths and queues, built but not kept:
	static {
		String[] effectNames = new String[]{"ba_shoot", "ba_hit", "ba_explosion"};
		String[] effectPaths = new String[]{"/sound/mech/zero/ba_shoot.wav",
				"/sound/mech/zero/ba_hit.wav", "/sound/mech/zero/ba_explosion.wav"};
		byte[] effectQueues = new byte[]{2, 2, 2};
	}

	// Mech front-back movement variables:
	private PositionedItem sprite;
	private int speedStep;
	private int targetPos;
	private int currentPos;
	private boolean moving;

	// Animation control variables:
	private AnimatedNode animator;
	private SceneLayers output;
	private int position;
	private int endPosition;
	private int stepRate;
	private int remaining;
	private boolean active;

	public MoveController(PositionedItem sprite, AnimatedNode animator, SceneLayers output, SoundFactory reader, ResourceSource source) {
		this.sprite = sprite;
		this.animator = animator;
		this.output = output;
		this.sprite.visible = false;
		new KeyedList();
	}

	/** Finds out if incoming event can be processed. */
	public final boolean acceptsTag(int type) {
		// Tag 11 is accepted but has no case, so it does nothing.
		if (type != 8 && type != 9 && type != 10 && type != 11) {
			return false;
		}
		return true;
	}

	/** Processes an event. */
	public final int handleEvent(StreamRecord evt) {
		int distance;
		switch (evt.getTag()) {
			case 8: {
				Vec3Record vec = (Vec3Record)evt;
				// The negation writes into the record itself, so a record handled again while
				// active flips back.
				if (active) {
					vec.x = -vec.x;
					vec.y = -vec.y;
				}
				output.setScroll(vec.x);
				position = vec.x;
				endPosition = vec.y;
				remaining = vec.z;
				// A zero duration leaves stepRate from the previous record.
				if (remaining != 0) {
					stepRate = GameUtil.divideFixed(endPosition - position, remaining);
				}
				break;
			}

			case 9: {
				IntTriple triple = (IntTriple)evt;
				animator.tweenTo(triple.first, triple.second, triple.third);
				setVisible(animator.isAnimating());
				break;
			}

			case 10: {
				ByteRecord record;
				// The sum is shifted left 16 bits: x + y = 3 gives 196608.
				distance = (sprite.getX() + sprite.getY()) << 16;
				// Even value: slide from -distance to 0. Odd value: slide from 0 to distance.
				if (((record = (ByteRecord)evt).value & 0x01) == 0) {
					targetPos = 0;
					currentPos = -distance;
				} else {
					targetPos = distance;
					currentPos = 0;
				}
				speedStep = distance << 1;
				// Active mirrors the slide, like the frames in tag 8.
				if (active) {
					targetPos = 0 - targetPos;
					speedStep = 0 - speedStep;
					currentPos = 0 - currentPos;
				}
				moving = true;
				break;
			}

		}
		// Always 0, so this listener never adds to the Timeline budget.
		return 0;
	}

	/** Sets default values. */
	public final void reset(boolean active) {
		this.active = active;
		output.clearLayers();
		output.setScroll(0);
		moving = false;
		sprite.reset();
		// Each reset re-adds the sprite to layer 7 and the animator to layer 6.
		output.getLayer((byte)7).addChild(sprite);
		animator.reset();
		animator.setColor(0);
		// Centers horizontally. Width 40 gives -20, and width 41 gives -21 because >> rounds down.
		animator.offsetX = (short)(-animator.getWidth() >> 1);
		output.getLayer((byte)6).addChild(animator);
	}

	/**
	 * Updates model position.
	 * @param speed The number of Z units to advance.
	 */
	public final void advance(int speed) {
		if (moving) {
			sprite.visible = true;
			// Reaching the target clears moving only on the following call, and the sprite stays
			// visible.
			if (currentPos == targetPos) {
				moving = false;
			} else {
				currentPos += GameUtil.multiplyFixed(speedStep, speed);
				// Clamps in either direction so a large step never passes the target.
				if (speedStep > 0) {
					if (currentPos > targetPos) {
						currentPos = targetPos;
					}
				} else if (currentPos < targetPos) {
					currentPos = targetPos;
				}
				sprite.offsetX = (short)(GameUtil.fixedToShort(currentPos) - (sprite.getWidth() >> 1));
			}
		}

		animator.advance(speed);
		setVisible(animator.isAnimating());

		if (remaining != 0) {
			remaining -= speed;
			// The last step snaps to endPosition instead of adding stepRate again.
			if (remaining <= 0) {
				position = endPosition;
				remaining = 0;
			} else {
				position += GameUtil.multiplyFixed(speed, stepRate);
			}
			output.setScroll(position);
		}
	}

	/** Toggles visibility of layers 9 and 10. */
	private void setVisible(boolean visible) {
		Node layer;
		// Missing layers are skipped.
		if ((layer = output.getLayer((byte)9)) != null) {
			layer.enabled = visible;
		}
		if ((layer = output.getLayer((byte)10)) != null) {
			layer.enabled = visible;
		}
	}
}
