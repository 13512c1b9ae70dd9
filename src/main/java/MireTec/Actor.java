/*
 * Actor holds a grid-bound sprite's cell coordinates, pixel position, animation state and packed
 * flags, and drives it one frame per advance call. advance steps the current animation, reacts
 * when an animation wraps, slides a moving actor by its packed speed in pixels, and then hands the
 * key to canPass. When a slide ends, moveTo or refreshActors deals with the cell reached.
 * chooseFrame picks an animation from which neighbouring cells are empty in all three layers.
 * updateVisibility, draw and collidesWith map positions through the world's camera state, and
 * level-wide state is read and written through the GameState passed to the constructor.
 */
package MireTec;

import javax.microedition.lcdui.Graphics;

public class Actor {
	static final int DIR_FIRST = 0;
	static final int DIR_LAST = 3;
	static final byte STATE_PULLED = 3;
	static final byte STATE_MELT = 5;
	static final byte STATE_FLEE = 4;
	static final byte STATE_IDLE = 0;
	static final byte STATE_PUSHED = 2;
	static final byte STATE_HIDDEN = 6;
	static final byte STATE_MOVE = 1;
	static final int RANGE_FORWARD = 1;
	static final int RANGE_LINE = 2;

	protected boolean visible;

	protected GameState world;   
	boolean moving;
	/**
 * stats[0] current tile x
 * stats[1] current tile y
 * stats[2] start tile x
 * stats[3] start tile y
 * stats[5] cool down
 * stats[6] currentAnimFrame
 * stats[7] currentAnimId
 * stats[8] saved state slot
 * stats[9] facing direction
 * stats[10] actor state 			 
 */
	protected byte[] stats;
	/**
	 * animation frame lists, indexed by animation id
	 */
	protected int[][] frames;
	/**
	 * Packed fields: bits 4 to 9 hold the move type, bits 10 to 15 the speed in pixels per frame,
	 * bits 16 to 23 the half width and bits 24 to 31 the half height used by collidesWith.
	 */
	protected int flags;
	/**
	 * pos[0] pixel x
	 * pos[1] pixel y
	 * pos[3] pixel mv x
	 * pos[4] pixel mv y
	 */
  protected short[] pos;
	/**
	 * Optional second frame list, drawn on the same frame index as the main animation and clamped
	 * to its own length; setMode and init clear it.
	 */
	protected int[] overlay;
	/**
	 * Frames left in the current slide. PlayerActor sets it when a slide begins, and advance
	 * counts it down to end the slide.
	 */
	byte stepsLeft;


	static int[] ANIM_CODES = {
			273678753, 689963808, -1991245422
	};

	static int[] EVENT_CODES = { -1052770300, -787476480 };


	/**
	 * A length of zero or less falls back to 5 position slots and 12 stat slots. Setting stats[7]
	 * to -1 means no animation, so draw skips the actor and isIdle reports true until setMode or
	 * chooseFrame assigns one.
	 */
	public Actor(GameState world, int posLen, int valLen) {
		this.world = world;

		if (posLen <= 0) {
			posLen = 5;
		}
		if (valLen <= 0) {
			valLen = 12;
		}
		pos = new short[posLen];
		stats = new byte[valLen];
		stats[7] = -1;

	}


	private void onHit(int dir) {
	}


	/**
	 * advance calls this with the actor's new cell once its slide ends. Reaching the goal cell
	 * gives the goal actor animation 4 if the player is selected; otherwise the goal gets
	 * animation 3 and the player animation 5. advance reacts to animations 4 and 5 when they wrap.
	 */
	void moveTo(int nextX, int nextY) {

		if (nextX == world.goalCol && nextY == world.goalRow) {
				if (world.player.selected) {
					world.goalActor.stats[7] = 4;
				} else {
					world.goalActor.stats[7] = 3;
					world.player.stats[7] = 5;
				}
		}
		// A pending target cell moves the player there instead, and the return skips the tile
		// effects below. Any column counts, since -1 marks no target.
		if (world.targetCol >= 0) {
			world.player.stats[0] = (byte) world.targetCol;
			world.player.stats[1] = (byte) world.targetRow;
				short[] posT = new short[2];
				world.computeCellPos(world.player.stats[0], world.player.stats[1], posT);
				world.player.pos[0] = posT[0];
				world.player.pos[1] = posT[1];

				// The player is set back one step of this actor's packed speed against its facing,
				// because advance adds one step along that facing right after moveTo returns.
				int speed = flags >> 10 & 63;
				world.player.pos[0] -= world.DIRECTIONS[stats[9]][0] * speed;
				world.player.pos[1] -= world.DIRECTIONS[stats[9]][1] * speed;

			world.centerCamera(world.targetCol, world.targetRow, true, false);

			world.targetCol = -1;
			world.targetRow = -1;
			return;


	}
		// Layer 1 of the cell reached decides the outcome. Values 6 to 12 mark the level solved
		// and store the current cell as the hover cell. Value 14 plays the try-again sound and
		// runs event script 12.
		switch (world.getLayerValue(nextX, nextY, 1)) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				world.solved = true;
				world.hoverCol = stats[0];
				world.hoverRow = stats[1];
				world.refreshActors();

			break;
			case 14: {
				world.playTryAgainSound();
				world.runScript(EVENT_CODES, 12, 1, 1, null, null);
				break;
			}
		}

	}

	/**
	 * Base actors never pass. PlayerActor overrides this to handle input, and advance calls it
	 * after each frame while the state is below 3.
	 */
	boolean canPass(int key, boolean touch) {
			return false;
		}

	/**
	 * A cell whose layer 1 value is 13 or 2 is passed to addFaller. PlayerActor calls this with
	 * its own cell just before stepping off it.
	 */
	void onTileTouched(int posX, int posY) {
		if (world.getLayerValue(posX, posY, 1) == 13 || world.getLayerValue(posX, posY, 1) == 2) {
			world.addFaller(posX, posY);
		}

		world.refreshActors();

	}


	/**
	 * Nothing is drawn while there is no animation. The frame index is clamped, so a frame counter
	 * left over from a longer animation still draws: frame 5 of a 3-frame list draws frame 2.
	 */
	void draw(Graphics graphics, short[ ] clip) {
		if (stats[7] < 0) {
			return;
		}
		int offsetX = pos[0] + world.cameraState[6];
		int offsetY =  pos[1] + world.cameraState[7];
		int frame = stats[6];
		int lastFrame = frames[stats[7]].length - 1;
		if (frame > lastFrame) {
					frame = lastFrame;
				}
 		world.screen.drawTileSprite(graphics, frames[stats[7]], offsetX, offsetY, frame, -1, clip);

	}

	void drawOverlay(Graphics graphics, short[ ] clip) {
		if (overlay != null) {
			world.screen.drawTileSprite(graphics, overlay, pos[0] + world.cameraState[6], pos[1] + world.cameraState[7], Math.min(stats[6], overlay.length - 1), -1, clip);

		}
	}

	/**
	 * Fills vals with the four directions in order of preference. vals[0] is the axis with the
	 * larger cell distance, vals[1] and vals[2] are the perpendicular pair ordered by sign, and
	 * vals[3] is the opposite of vals[0]; a tie goes to the horizontal axis. For example, dx 2 and
	 * dy -1 gives {1, 2, 0, 3}.
	 */
	void computeDirection(byte[ ] vals, int posX, int posY) {

		// The offset from the pixel position is scaled by ten before conversion. The converted
		// cell is then compared with the current cell in stats[0] and stats[1].
		int pixX = (posX - pos[0]) * 10 + pos[0];
		int pixY = (posY - pos[1]) * 10 + pos[1];

		short[ ] pos = world.computeScreenPos(pixX, pixY, null, true);
		int dx = pos[0] - stats[0];
		int dy = pos[1] - stats[1];

		if (Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0) {
				vals[0] = 0;
				vals[3] = 2;
			} else {
				vals[0] = 2;
				vals[3] = 0;
			}

			if (dx > 0) {
				vals[1] = 1;
				vals[2] = 3;
			} else {
				vals[1] = 3;
				vals[2] = 1;
			}
		} else {
			if (dx > 0) {
				vals[0] = 1;
				vals[3] = 3;
			} else {
				vals[0] = 3;
				vals[3] = 1;
			}

			if (dy > 0) {
				vals[1] = 0;
				vals[2] = 2;
			} else {
				vals[1] = 2;
				vals[2] = 0;
			}
		}

	}

	int[] getLastFrame() {
		if (frames == null) {
			return null;
		}

		return frames[frames.length - 1];
	}

	/**
	 * Ordering key. For xy below 2 it is the pixel y. Otherwise it is row times 100 plus 100 minus
	 * column, so column 3 on row 2 gives 297.
	 */
	int getPriority(int xy) {
		return xy < 2 ? pos[1] : stats[1] * 100 + 100 - stats[0];
	}

	/**
	 * Move types 1 to 5 report 1, and every other type, including 0, reports 0.
	 */
	int getMoveType() {
		int moveType = flags >> 4 & 63;
		if (moveType > 0 && moveType < 6) {
			return 1;
		}
		return 0;
	}

	/**
	 * An actor without frames uses half a cell plus 2 on each axis instead of its packed sizes: a
	 * 24-pixel cell gives 14. An animated actor never collides while isIdle(false) is true.
	 */
	boolean collidesWith(short[ ] clip, int offsetX, int offsetY) {
		int halfWidth = flags >> 16 & 255;
		int halfHeight = flags >> 24 & 255;
		if (frames == null) {
			halfWidth = (world.layout[10] >> 1) + 2;
			halfHeight = (world.layout[11] >> 1) + 2;
		} else {
			 if (isIdle(false)) return false;
		}


		short[] pos = world.computeScreenPos(this.pos[0], this.pos[1], null,false);
		int boxX = pos[0] - halfWidth;
		int boxY = pos[1] - halfHeight;
		int boxRight = pos[0] + halfWidth;
		int boxBottom = pos[1] + halfHeight;

		return GameCanvas.intersects(clip, new short[ ] { (short)boxX, (short)boxY, (short)boxRight, (short)boxBottom });
	}

	void onStep(int posY) {	}

	/**
	 * An actor is idle with no animation or in state 5. With freeze set, move types 6 and above
	 * also count as idle.
	 */
	boolean isIdle(boolean freeze) {
		if (stats[7] < 0) {
			return true;
		} else if (stats[10] == 5) {
			return true;
		}
		if (freeze && (flags >> 4 & 63) >= 6)  return true;
		return false;
	}

	/**
	 * Works on pixel offsets with a 12-pixel half cell and a reach of range times 24. Mode 4 needs
	 * a Manhattan distance of at most 24, dy within 24 and dx within reach plus 12. Mode 5 needs a
	 * Manhattan distance within reach plus 12. Modes 1 and 2 depend on the facing: the sideways
	 * offset must be within 12, and the forward offset is bounded by reach plus 12, so range 1
	 * reaches 36 pixels. Any other mode is out of range.
	 */
	boolean isInRange(Actor target, int targetIndex, int range) {

		int dx = target.pos[0] - pos[0];
		int dy = target.pos[1] - pos[1];
		int halfCell = 12;
		int rangeAdjust = range * 24;
		int dir = stats[9];

		switch (targetIndex) {
			case 4: { //Manhattan
				if(Math.abs(dx)+Math.abs(dy) > 2*halfCell) return false;
				if(Math.abs(dx) > rangeAdjust+ halfCell) return false;
				if(Math.abs(dy) > halfCell+ halfCell) return false;
				break;
			}
			case 5: {
				if(Math.abs(dx)+Math.abs(dy) > rangeAdjust+ halfCell) return false;
				break;
			}
			case RANGE_LINE:
			case RANGE_FORWARD: {
				switch (dir) {
					case 0:
						if(dx < -halfCell|| dx > halfCell) return false;
						if(targetIndex==RANGE_LINE)
						{	if(dy < -rangeAdjust- halfCell|| dy > rangeAdjust+ halfCell) return false;
						}
						else if(dy < 0|| dy > rangeAdjust+ halfCell) return false;
						break;
					case 1:
						if (dy < -halfCell || dy > halfCell) return false;
						if(targetIndex==RANGE_LINE)
						{	if(dx > 0|| dx < -rangeAdjust- halfCell) return false;
						}
						else if(dx < 0|| dx > rangeAdjust+ halfCell) return false;
						break;
					case 2:
						if (dx < -halfCell || dx > halfCell) return false;
						if(targetIndex==RANGE_LINE)
						{	if(dy < -rangeAdjust- halfCell|| dy > rangeAdjust+ halfCell) return false;
						}
						else if(dy > 0|| dy < -rangeAdjust- halfCell) return false;
						break;
					case 3:
						if(dy < -halfCell|| dy > halfCell) return false;
						if(targetIndex==RANGE_LINE)
						{	if(dx > 0|| dx < -rangeAdjust- halfCell) return false;
						}
						else if(dx > 0|| dx < -rangeAdjust- halfCell) return false;
						break;
					default:
						break;
				}
				break;
			}
			default:
				return false;
		}

		return true;
	}


	boolean updateVisibility(short[ ] clip) {
		// An actor without frames counts as visible when its cell lies inside the camera's cell
		// window (cameraState[2] to [5]) grown by one. An animated actor counts as visible when
		// its current frame's bounds intersect the clip.
		boolean vis = stats[7] >= 0 || frames == null;
		if (vis) {
			if (frames == null) {
				vis = stats[0] >= world.cameraState[2] - 1 &&
						 stats[0] < world.cameraState[4] + 1 &&
						 stats[1] >= world.cameraState[3] - 1 &&
						 stats[1] < world.cameraState[5] + 1;

			} else {
					short[ ] box = { 0, 0, 0, 0 };

						int offsetX = pos[0] + world.cameraState[6];
						int offsetY = pos[1] + world.cameraState[7];
						int[ ] animation = frames[stats[7]];
						int frame = stats[6];
						if (frame > animation.length - 1) frame = animation.length - 1;
						world.screen.collectBounds(offsetX, offsetY, animation[frame], box, -1);
						vis = GameCanvas.intersects(clip, box);
			}
		}
		// On a change of visibility, an actor whose animation id is above 0 advances one frame,
		// and bit 4 of redrawFlags is raised.
		if (visible != vis) {
			if (stats[7] > 0) {
				if (vis) {
					advance(5, 0);
				} else {
					advance(12, 0);
				}
			}

			world.redrawFlags |= 4;

			visible = vis;
		}
		return vis;
	}

	/**
	 * Starts from the last animation, or from 0 for move type 11. Each on-map neighbour that is
	 * empty in layers 0, 1 and 2 then adjusts the choice: type 5 looks up, 6 down, 8 left and 9
	 * right. Types 7 and 10 pair the two directions on one axis, giving 2 for the first, 3 for the
	 * second alone and 4 for both.
	 */
	void chooseFrame() {
		int moveType = flags >> 4 & 63;
		if (moveType == 0) return;
		int endFrame = frames.length - 1;
		if (moveType == 11) {
			endFrame = 0;
		}
		for (int dir = 0; dir < 4; dir++) {
			byte posX = stats[0];
			byte posY = stats[1];
			switch (dir) {
				case 0:
					posY--;
					break;
				case 1:
					posY++;
					break;
				case 2:
					posX--;
					break;
				case 3:
					posX++;
					break;
			}

			if (posX < 0 || posY < 0 || posY >= world.tileMap.length || posX >= world.tileMap[0].length) {
				continue;
			}
			int tile = world.getLayerValue(posX, posY, 0);
			int tile2 = world.getLayerValue(posX, posY, 1);
			int tile3 = world.getLayerValue(posX, posY, 2);

			if (tile == 0&& tile2 == 0&& tile3 == 0) {
				switch (moveType) {
					case 5:
						if (dir == 0) endFrame = 2;
						break;
					case 6:
						if (dir == 1) endFrame = 2;
						break;
					case 7:
						if(dir == 0) {
							endFrame = 2;
						} else if(dir == 1) {
							endFrame = endFrame == 2 ? 4 : 3;
						}
						break;
					case 8:
						if (dir == 2)
							endFrame = 2;
						break;
					case 9:
						if (dir == 3)
							endFrame = 2;
						break;
					case 10:
						if(dir == 2) {
							endFrame = 2;
						} else if(dir == 3) {
							endFrame = endFrame == 2 ? 4 : 3;
						}
						break;
					case 11:
						// Type 11 builds a bitmask of the empty sides. Empty above and to the
						// right sets bits 0 and 3 to give 9, and the increment below makes it
						// animation 10.
						endFrame |= 1 << dir;
						break;
				}
			}
		}
		//根据当前方向推演应该是什么帧
		if (moveType == 11) {
			endFrame++;
		}
		// The chosen animation applies only to the selected actor, or to an actor sharing the
		// player's cell while the player is selected. Any other actor keeps its last animation
		// only while the choice is also the last one, and otherwise drops to 0.
		if (world.selectedActor == this) {
			stats[7] = (byte)endFrame;
		} else if (world.selectedActor == world.player && stats[0] == world.player.stats[0] && stats[1] == world.player.stats[1]) {
			stats[7] = (byte)endFrame;
		} else if ( stats[7] == frames.length - 1) {
			if (endFrame != frames.length - 1) {
				stats[7] = 0;
			}
		} else {
			stats[7] = 0;
		}
		stats[10] = 0;
	}



	/**
	 * A direction above 3 is replaced by world.nextRandom(4). The animation id is set to the
	 * direction and the frame counter to 0; actors without frames get -1.
	 */
	void setMode(int dir, int state) {

 			if(dir > 3) dir = world.nextRandom(4);
 			stats[9] = (byte) dir;

		stats[10] = (byte) state;
 		overlay = null;
		if (frames == null) {
				stats[7] = -1;

		} else {
				stats[6] = 0;
				stats[7] = (byte) dir;

		}

		}

	/**
	 * Current and start cells are set together, and the pixel position comes from computeCellPos.
	 * Writing stats[11] needs a stats array of at least 12 entries, as the default size gives.
	 */
	void init(int posX, int posY, int[ ][ ] source, int packedFlags, int slot, byte[] stats) {
		this.stats[0] = this.stats[2] = (byte)posX;
		this.stats[1] = this.stats[3] = (byte)posY;

		visible = false;
		overlay = null;
		world.computeCellPos(this.stats[2], this.stats[3], this.pos);
		this.stats[8] = (byte)slot;
		this.stats[7] = -1;

		if (source != null) {
			flags = packedFlags;

			frames = source;
			this.stats[11] = 2;
		}
		this.pos[2] = 0;
	}

	/**
	 * A positive speed becomes the cooldown directly. Otherwise the cooldown is endSpeed, plus
	 * world.nextRandom(5) minus 1 when value is nonzero, plus value when it is 1 or more.
	 */
	void setTimer(int speed, int value, int endSpeed) {
 		stats[5] = (byte) speed;
		if(stats[5] <= 0)
		{
			stats[5]  = (byte) endSpeed;
			if(value != 0)
			stats[5] += world.nextRandom(5)-1;
			if(value >= 1) stats[5] += value;
		}
	}

	boolean advance(int trigger, int key) {
		int moveType = flags >> 4 & 63;
		int frameCount = 0;
		// Without an animation, frameCount stays 0, so the frame counter resets to 0 on every call
		// and the wrap handling below runs.
		if(stats[7] >= 0)
		frameCount = frames[stats[7]].length ;
		if((stats[6]+1) < frameCount)
		{
			stats[6] += 1;
		} else {
			stats[6] = 0;
			// When animation 4 of a move-type-0 actor wraps, the level number goes up. Past level
			// 9 the final message shows and the game returns to the menu; otherwise event script
			// 13 runs.
			if(stats[7] == 4&&moveType==0) {
				world.currentLevel += 1;
				if(world.currentLevel > 9)
				{//final message
					world.screen.showMessage(world.screen.labelTexts[9], (int[])null);
					world.screen.loadAnimation(1, world.screen.backgroundSprites, true);
					world.screen.resetGameState(world);
					world.screen.screenState = world.screen.SCREEN_MENU;
				}
				else world.runScript(EVENT_CODES, 13, 1, 1, null, null);
			}
			if(stats[7] == 5&&moveType==0) {
				world.playMoveSound();
				world.runScript(EVENT_CODES, 13, 1, 1, null, null);
			}
			// For move type 1, animation 3 drops back to 0 when it wraps. Animation 4 also removes
			// the actor from allActors and clears layer 2 at its cell.
			if(stats[7] == 3
			&& moveType==1)
			{
				stats[7] = 0;
			}
			if(stats[7] == 4
			&&moveType==1)
				{
					stats[7] = 0;
				world.allActors.removeElement(this);
				world.setLayerValue(stats[0],stats[1], 2,0);
			}
		}


		switch (stats[10]) {

  				// A moving actor with a nonzero move type (a sliding block) slides one step. On
  				// its last step it ends the movement for itself and the player, stores its cell as
  				// the hover cell, and then rederives its cell from the new pixel position.
  				case 1:
					if(moveType!=0) {
  						if (frames != null) {
  						int spd = flags >> 10 & 63;
 						// stepsLeft drops by one per frame. On the last step, the step size
 						// becomes the cell width modulo speed when the cell width is not a
 						// multiple of speed.
 						if (moving) {
 							stepsLeft --;
							if(stepsLeft == 0)
							{
								moving = false;
								world.player.moving = false;
								setMode(stats[9], 0);

								if(world.layout[10] % spd != 0) spd = world.layout[10] % spd;
 								world.hoverCol = stats[0];
								world.hoverRow = stats[1];
								world.refreshActors();
							}
								pos[0] += world.DIRECTIONS[stats[9]][0] * spd;
								pos[1] += world.DIRECTIONS[stats[9]][1] * spd;
								short[] posT = new short[2];
								world.computeScreenPos(pos[0], pos[1], posT, true);
								stats[0] = (byte)posT[0];
								stats[1] = (byte)posT[1];
								// While the level is solved, the player rides along with a block
								// that is not selected, taking its pixel position and cell.
								if (world.solved && world.selectedActor != this) {
 									world.player.pos[0] = pos[0];
									world.player.pos[1] = pos[1];
									world.player.stats[0] = stats[0];
									world.player.stats[1] = stats[1];
								}
						}
						}
					} else if (!world.solved && frames != null) {
						int speed = flags >> 10 & 63;
						if (moving) {
							stepsLeft --;
							if(stepsLeft == 0)
							{
   								moving = false;
   								setMode(stats[9], 0);

								if(world.layout[10] % speed != 0) speed = world.layout[10] % speed;

								moveTo(stats[0], stats[1]);
							}
 							pos[0] += world.DIRECTIONS[stats[9]][0] * speed;
							pos[1] += world.DIRECTIONS[stats[9]][1] * speed;

						}
					}
  				// The camera follows the selected actor. Otherwise, once the level is solved, it
  				// follows the player.
  				if(world.selectedActor == this)
				{
					world.centerCamera(pos[0], pos[1], false, false);
					break;
				}
				if(world.solved) {
				world.centerCamera(world.player.pos[0],world.player.pos[1], false, false);
				}
				break;
				default:
					break;
		}

		// canPass runs only in states 0 to 2, and advance returns false either way.
		if(stats[10] < 3)
		{
 			if(!canPass(key, true))
			 {
				if (moveType == 0) {
					 return false;
				 }
			 }
		}
		 return false;
	}
}
