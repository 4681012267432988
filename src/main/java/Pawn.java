/*
 * One actor of a stage, spawned by GameScreen from a script entry in scriptData. Its type indexes
 * the tables of pack record 4: typeBanks gives its part bank, typeLayers its draw layer and
 * typeRoles its role bits (1 item, 2 bonus, 4 hazard, 8 checkpoint, 16 player, 32 exit). Only the
 * player moves; the others wait to be touched. Positions are map pixels in 8.8 fixed point.
 */
import javax.microedition.lcdui.Graphics;

public final class Pawn {
	static int maxHealth;
	/**
	 * Items picked up in the current stage; the HUD counter and the results read it.
	 */
	static int collected;
	static boolean showLives;
	/**
	 * Scratch boxes [left, top, right, bottom] in pixels: scriptBox for an entry's box, motionBox
	 * for the focus pawn's body.
	 */
	static short[] scriptBox = new short[4];
	static short[] motionBox = new short[4];
	private static short[] touchBox = new short[4];
	/**
	 * How far findCollisions moves a box out of solid tiles, in 8.8 fixed point.
	 */
	static int pushX;
	static int pushY;

	int handle;
	int scriptIndex;
	int type;
	/**
	 * 33 while the player is dying.
	 */
	int action;
	int health;
	/**
	 * The low byte is byte 1 of the entry: 4 always live, 8 shown.
	 */
	int flags;
	int drawLayer;
	int posX;
	int posY;
	short[] fields = new short[16];
	private boolean global;
	private int width;
	private int height;
	private boolean facingLeft;
	private boolean inAir;
	/**
	 * Index into curveA while in the air, and the sideways speed of a side jump in pixels.
	 */
	private int airTick;
	private int jumpX;
	/**
	 * Ticks left unharmed after a hit, or until a dying player loses the life.
	 */
	private int timer;

	/**
	 * Called by startLevel: three hearts and three lives, the lives refilled only once none are
	 * left.
	 */
	static final void resetLevel() {
		maxHealth = 3;
		GameScreen.maxLives = 3;
		if (GameScreen.lives <= 0) {
			GameScreen.lives = 3;
		}
		showLives = true;
	}

	/**
	 * Value of the collision layer at a tile: 10 is solid, and so is everything outside the map.
	 */
	static final int tileAt(int tx, int ty) {
		if (tx < 0 || ty < 0 || tx >= GameScreen.layerWidths[2] || ty >= GameScreen.layerHeights[2]) {
			return 10;
		}
		return GameScreen.layerTiles[2][ty * GameScreen.layerWidths[2] + tx];
	}

	/**
	 * Sets pushX and pushY to move box out of the solid tiles it overlaps: for each tile the least
	 * overlap among the sides that open onto a free tile, and per axis the largest of those. The
	 * right and bottom edges are exclusive here. Of the arguments only the box is used.
	 */
	static final void findCollisions(Object unused, short[] box, boolean tiles) {
		pushX = 0;
		pushY = 0;
		for (int ty = box[1] >> 3; ty <= (box[3] - 1) >> 3; ty++) {
			for (int tx = box[0] >> 3; tx <= (box[2] - 1) >> 3; tx++) {
				if (tileAt(tx, ty) != 10) {
					continue;
				}
				int[] push = { -(box[2] - (tx << 3)), (tx + 1 << 3) - box[0], -(box[3] - (ty << 3)),
						(ty + 1 << 3) - box[1] };
				boolean[] open = { tileAt(tx - 1, ty) != 10, tileAt(tx + 1, ty) != 10,
						tileAt(tx, ty - 1) != 10, tileAt(tx, ty + 1) != 10 };
				int best = -1;
				for (int side = 0; side < 4; side++) {
					if (open[side] && (best < 0 || Math.abs(push[side]) < Math.abs(push[best]))) {
						best = side;
					}
				}
				if (best < 0) {
					continue;
				}
				if (best < 2) {
					if (Math.abs(push[best]) > Math.abs(pushX >> 8)) {
						pushX = push[best] << 8;
					}
				} else if (Math.abs(push[best]) > Math.abs(pushY >> 8)) {
					pushY = push[best] << 8;
				}
			}
		}
	}

	/**
	 * Applies the role of every shown pawn, from entry `from` on, whose cells meet mask and whose
	 * body box overlaps box.
	 */
	static final void resolveCollision(short[] box, long mask, int from) {
		for (int idx = from; idx < GameScreen.entryCount; idx++) {
			int slot = GameScreen.pawnSlots[idx];
			if (slot < 0 || (GameScreen.pawnMasks[idx] & mask) == 0) {
				continue;
			}
			Pawn pawn = GameScreen.pawns[slot];
			if (pawn != GameScreen.focusPawn && pawn.hasFlags(8)
					&& GameScreen.rectsOverlap(box, pawn.getBox(1, touchBox))) {
				GameScreen.focusPawn.touch(pawn);
			}
		}
	}

	/**
	 * Takes the script entry: its type, flags and draw layer, and its box's top-left as the
	 * position. An entry that is not shown (flag 8) gets no pawn.
	 */
	final boolean spawn(int handle, int scriptID, boolean global) {
		int offset = GameScreen.scriptOffsets[scriptID];
		if ((GameScreen.scriptData[offset + 1] & 8) == 0) {
			return false;
		}
		this.handle = handle;
		this.global = global;
		scriptIndex = scriptID;
		type = GameScreen.scriptData[offset];
		flags = GameScreen.scriptData[offset + 1] & 255;
		drawLayer = GameScreen.typeLayers[type];
		GameScreen.readPawnBox(scriptID, scriptBox);
		posX = scriptBox[0] << 8;
		posY = scriptBox[1] << 8;
		width = scriptBox[2] - scriptBox[0];
		height = scriptBox[3] - scriptBox[1];
		health = maxHealth;
		action = 0;
		timer = 0;
		inAir = false;
		jumpX = 0;
		facingLeft = false;
		return true;
	}

	/**
	 * Refuses for a global pawn, which stays for the whole stage.
	 */
	final boolean release() {
		if (global) {
			return false;
		}
		handle = -1;
		return true;
	}

	/**
	 * The player puts the camera on itself, so startLevel's snap shows it at once.
	 */
	final void activate() {
		if ((GameScreen.typeRoles[type] & 16) != 0) {
			follow();
		}
	}

	private void follow() {
		getBox(1, motionBox);
		GameScreen.setTarget((motionBox[0] + motionBox[2]) >> 1, (motionBox[1] + motionBox[3]) >> 1);
	}

	/**
	 * Writes the flags back into the entry, so a pawn hidden while it lived stays hidden.
	 */
	final void deactivate() {
		setField((short) 16385, flags);
	}

	/**
	 * Moves the player by the keys and the jump curve, and counts down the unharmed and dying
	 * ticks. Other pawns stand still.
	 */
	final void update() {
		if ((GameScreen.typeRoles[type] & 16) == 0) {
			return;
		}
		if (timer > 0) {
			timer--;
		}
		if (action == 33) {
			if (timer == 0) {
				GameScreen.lives--;
				GameScreen.setState(GameScreen.lives > 0 ? 12 : 24);
			}
			return;
		}
		if (GameScreen.isHeld(16)) {
			posX -= 512;
			facingLeft = true;
		} else if (GameScreen.isHeld(64)) {
			posX += 512;
			facingLeft = false;
		}
		getBox(1, motionBox);
		boolean standing = false;
		for (int tx = motionBox[0] >> 3; tx <= (motionBox[2] - 1) >> 3; tx++) {
			standing |= tileAt(tx, motionBox[3] >> 3) == 10;
		}
		if (inAir && standing && airTick > 16) {
			// Falling flush onto a floor lands as a push up does.
			inAir = false;
			jumpX = 0;
			posY &= ~255;
		}
		if (!inAir && standing) {
			if (GameScreen.isHeld(4 | 16384 | 2 | 8)) {
				inAir = true;
				airTick = 0;
				jumpX = GameScreen.isHeld(2) ? -2 : GameScreen.isHeld(8) ? 2 : 0;
				if (jumpX != 0) {
					facingLeft = jumpX < 0;
				}
			}
		} else if (!inAir) {
			inAir = true;
			airTick = 16;
		}
		if (inAir) {
			posX += jumpX << 8;
			posY += GameScreen.curveA[airTick];
			if (airTick < 32) {
				airTick++;
			}
		}
		follow();
	}

	/**
	 * For the focus pawn: pushes it out of walls and floors and touches what it meets. A push
	 * down ends the rise and a push up lands.
	 */
	final void lateUpdate() {
		if (this != GameScreen.focusPawn || action == 33) {
			return;
		}
		GameScreen.syncPawnMotion(0);
		if (pushY > 0 && airTick < 16) {
			airTick = 16;
		} else if (pushY < 0) {
			inAir = false;
			jumpX = 0;
		}
	}

	/**
	 * What the player does to a pawn it touches, by that pawn's role bits.
	 */
	private void touch(Pawn other) {
		int role = GameScreen.typeRoles[other.type];
		if ((role & 1) != 0) {
			collected++;
			other.clearFlags(8);
			GameScreen.shakeTimer = 1;
			GameScreen.playSound(1);
		} else if ((role & 2) != 0) {
			GameScreen.bonus++;
			other.clearFlags(8);
			GameScreen.playSound(1);
		} else if ((role & 4) != 0) {
			if (timer > 0) {
				return;
			}
			health--;
			GameScreen.shakeTimer = 1;
			GameScreen.playSound(3);
			timer = 10;
			if (health <= 0) {
				action = 33;
				GameScreen.playSound(5);
			}
		} else if ((role & 8) != 0) {
			other.clearFlags(8);
			System.arraycopy(GameScreen.scriptData, GameScreen.scriptOffsets[other.scriptIndex] + 8,
					GameScreen.scriptData, GameScreen.scriptOffsets[scriptIndex] + 8, 4);
			GameScreen.saveCheckpoint();
			GameScreen.playSound(4);
		} else if ((role & 32) != 0) {
			GameScreen.roundWon = true;
			GameScreen.playSound(0);
		}
	}

	/**
	 * Part 0 of the type's part bank over the body box, relative to the view, mirrored when
	 * facing left.
	 */
	final void draw(Graphics graphics) {
		getBox(1, touchBox);
		GameScreen.drawPart(0, touchBox[0] - GameScreen.scrollX + (facingLeft ? width : 0),
				touchBox[1] - GameScreen.scrollY, facingLeft, GameScreen.typeBanks[type]);
	}

	final void clearFlags(int mask) {
		flags &= ~mask;
	}

	final void setField(short field, int value) {
		GameScreen.writePawnField(scriptIndex, field, value);
	}

	/**
	 * True when any of the bits in mask is set.
	 */
	final boolean hasFlags(int mask) {
		return (flags & mask) != 0;
	}

	/**
	 * The body box in pixels at the current position, as large as the entry's box.
	 */
	final short[] getBox(int kind, short[] out) {
		out[0] = (short) (posX >> 8);
		out[1] = (short) (posY >> 8);
		out[2] = (short) (out[0] + width);
		out[3] = (short) (out[1] + height);
		return out;
	}

	final long getCollisionMask() {
		return GameScreen.tileMask(getBox(1, touchBox));
	}
}
