/*
 * The player actor turns key codes into movement. canPass, which advance calls each frame, either
 * steers the player when the player is the selected actor or passes the key to handleCommand for
 * the selected actor. handleCommand allows each arrow code only for matching move types, and
 * startMove slides the block to the cell findFreeCell gives. Both paths write new cells into stats
 * at once and set stepsLeft and moving, which advance then uses to move the pixel position.
 */
package MireTec;

import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Actor {

	private GameCanvas canvas;
	boolean selected;
	boolean hasKey;

	int itemCount;

	public PlayerActor(GameState world)
	{
		super( world, 0, 0);
		canvas = world.screen;
	}


	void onPress(int pressX, int pressY) {}

	void onKeyRelease(int key) {
	}



	boolean canAct(int key, int action, boolean release) {
		return true;
	}

	void onRelease() {}

	/**
	 * A null actor returns false. An actor still sliding, or with a move type outside 5 to 11,
	 * ignores the key but still reports true. Key 53 drops the selection and puts the cursor on
	 * the actor's cell.
	 */
	boolean handleCommand(int key, Actor actor) {
		if (actor == null) {
			return false;
		}

		if (actor.stepsLeft > 0) {
			return true;
		}

		int moveType = actor.flags >> 4 & 63;
		if (moveType < 5 || moveType > 11) {
			return true;
		}
		switch (key) {

			case -1:
				if (moveType == 5 || moveType == 11 || moveType == 7) {
					startMove(2, actor);
 				}
				break;
 			case -2:
				if (moveType == 6 || moveType == 11 || moveType == 7) {
										startMove(0, actor);

				}
				break;

			case -3:
					if (moveType == 8 || moveType == 11|| moveType == 10) {
										startMove(3, actor);
				}
				break;
			case -4:
					if (moveType == 9 || moveType == 11 || moveType == 10) {
										startMove(1, actor);
				}
				break;

			case 53:
				if(world.selectedActor != null)
				{
					world.cursorCol = world.selectedActor.stats[0];
					world.cursorRow = world.selectedActor.stats[1];
					world.selectedActor = null;
					world.refreshActors();
				}
				break;
		}
			return true;
	}

	void onDrag(int dragX, int dragY) {
	}

	/**
	 * Always true while sliding. Animations 4 and up are the goal sequences, and they block all
	 * input.
	 */
	boolean canPass(int key, boolean newDir) {
		if (moving) return true;

		if (stats[7] >= 4) return false;
 		if(world.selectedActor != this) {
			handleCommand(key, world.selectedActor);
		}
 		else if (key == 0 && !moving) {
				if(newDir && stats[10] != 0) setMode(stats[9], 0);
		}
		else if(stats[10] != 4) {
					// Arrow codes map to directions: -1 to 2, -2 to 0, -3 to 3, -4 to 1. Codes 51
					// and 53 drop the selection and put the cursor on the player's cell.
					int newD = -1;
				switch (key) {
					case -1:
						newD = 2;
						break;
					case -2:
						newD = 0;
						break;
					case -3:
						newD = 3;
						break;
					case -4:
						newD = 1;
						break;
					case 51:
					case 53:
						world.selectedActor = null;
						world.refreshActors();
						world.cursorCol = stats[0];
						world.cursorRow = stats[1];
						break;
 				}
 				if(newD>=0)
 				{
 					if(stats[9] != newD)
					{
						setMode(newD, 0);
					}

					if (stats[10] != 1) {
						setMode(newD, 1);

						// A null result means the way is free. Otherwise the key is passed to
						// whatever actor findActorAt reports at the player's cell.
						Actor actor = world.tryStep(stats[0], stats[1], stats[9], this);
						if (actor == null
						) { //Need to move
							if (world.solved) world.solved = false;
							int spd = flags >> 10 & 63;
							onTileTouched(stats[0], stats[1]);
							// The slide takes the cell width divided by the speed, plus one step
							// for any remainder. With 24 pixels at speed 5 that is 5 steps: four
							// of 5 pixels, then a last one of 4, as advance applies it.
							stepsLeft = (byte)
									(world.layout[10] / spd);
							if(world.layout[10] % spd != 0) stepsLeft++;
							// The cell changes at once, while advance moves the pixel position
							// toward it over the following frames.
							stats[0] += world.DIRECTIONS[stats[9]][0];
							stats[1] += world.DIRECTIONS[stats[9]][1];
							world.refreshActors();
							moving = true;
						} else {
							handleCommand(key, world.findActorAt(stats[0], stats[1]));
						}
						stats[6] = 1;
						world.redrawFlags |= 1;
					}
 				}
		}
		return true;
	}

	void paint(Graphics graphics) {
		if(frames == null) return;

	}


	/**
	 * Slides the actor to the cell given by findFreeCell. An even direction uses the row distance,
	 * an odd one the column distance. 3 rows of 24 pixels at speed 6 take 12 steps. Fails with zero
	 * distance or less than one step.
	 */
	boolean startMove(int dir, Actor actor) {
		if(actor == null) return false;
		int[ ] cell = new int[2];
		cell[0] =  actor.stats[0];
		cell[1] =  actor.stats[1];
		actor.stats[9] = (byte) dir;
		world.findFreeCell(actor.stats[0], actor.stats[1], dir, cell);

		// pos[3] and pos[4] hold the slide distance in pixels.
		actor.pos[3] = (short)((cell[0]-actor.stats[0]) * world.layout[10]);
		actor.pos[4] = (short)((cell[1]-actor.stats[1]) * world.layout[11]);
		if(actor.pos[3] == 0&&actor.pos[4] == 0)
		{
			return false;
		}
		int speed = actor.flags >> 10 & 63;
		if(dir % 2 == 0)
			actor.stepsLeft = ((byte)Math.abs(actor.pos[4] / speed));
		else
			actor.stepsLeft = ((byte)Math.abs(actor.pos[3] / speed));
		if(actor.stepsLeft == 0) return false;

  				// When the level is solved and the player stands on this block, the player's cell
  				// moves with it.
  				if(world.solved)
				{
					if(world.player.stats[0] == actor.stats[0]
						&& world.player.stats[1] == actor.stats[1]) {
 						world.player.stats[0] = (byte) cell[0];
						world.player.stats[1] = (byte) cell[1];
					}
  				}
		// Layer 1 is cleared at the old cell and set to the move type plus one at the new cell, so
		// a type-7 block writes 8 there.
		world.setLayerValue(actor.stats[0], actor.stats[1], 1, 0);
				actor.stats[0] = (byte) cell[0];
				actor.stats[1] = (byte) cell[1];
		int moveType = actor.flags >> 4 & 63;
		if(world.selectedActor != actor)
		{
			if (!world.solved) {
				world.hoverCol = cell[0];
				world.hoverRow = cell[1];
			}
 		}
    	world.setLayerValue(actor.stats[0], actor.stats[1], 1, moveType+1);
		actor.setMode(actor.stats[9], 1);
		actor.moving = true;
		world.player.moving = true;
		return true;
	}

	/**
	 * A positive speed of 1 makes setTimer store a cooldown of 1 with no random part.
	 */
	void reset() {
		setTimer(1, 0, 0);
	}


}
