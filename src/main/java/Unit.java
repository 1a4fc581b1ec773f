/*
 * Keeps the roster of units on a 16-pixel grid, with each unit's stats, job, position and up to
 * three item and three perk entries, plus the shared selection, cursor, store and gold state.
 * Static tables drive item lookups (itemTable, itemPrices), base stats per job (statTable), growth
 * per level (growthTable) and the weapon pools of generated units. Units join allUnits through
 * load, spawnUnit or spawnBarrier, and rebuildSlots must then refresh the unitSlots array that
 * findById, findAt and sortByY read. initUnit fills a new unit's hp, names, icon, inventory,
 * sprite and pixel position. Small rate methods combine into hit, damage and experience figures,
 * and getTotalPower folds them into one score used by scoreTile and nextBonus.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Unit {

	/**
	 * Every unit built here gets 0, the only side that findAt, updateTargetFlags and scoreTile
	 * look at; the player cursor unit gets 2.
	 */
	public byte side;
	public static byte selectedId = -1;
	public static byte selectedIndex;
	public static final byte[] statCaps = new byte[] { 30, 30, 30, 30, 30, 30, 60, 10 };
	/**
	 * Forty rows, one per item id 1 through 40 at row id-1; ids from 41 up have no row and are
	 * handled by getSpecialValue and the switches below.
	 */
	public static final byte[][] itemTable = {
			{ 6, 70, 0, 1, 1, 4, 50 }, { 9, 60, 0, 1, 1, 6, 50 },
			{ 12, 80, 0, 1, 1, 4, 30 }, { 7, 90, 20, 1, 1, 3, 24 },
			{ 8, 65, 0, 1, 2, 7, 23 }, { 14, 80, 0, 1, 1, 3, 30 },
			{ 12, 85, 0, 1, 1, 3, 30 }, { 15, 100, 10, 1, 1, 3, 55 },
			{ 10, 75, 0, 1, 1, 5, 40 }, { 8, 85, 0, 1, 1, 7, 60 },
			{ 14, 100, 0, 1, 1, 6, 32 }, { 10, 100, 20, 1, 1, 7, 32 },
			{ 10, 68, 0, 1, 2, 9, 30 }, { 17, 100, 0, 1, 1, 13, 30 },
			{ 12, 80, 0, 1, 1, 8, 50 }, { 9, 60, 0, 1, 1, 9, 88 },
			{ 14, 50, 0, 1, 1, 13, 52 }, { 10, 54, 0, 1, 2, 7, 32 },
			{ 17, 37, 0, 1, 1, 17, 28 }, { 20, 78, 0, 1, 1, 15, 40 },
			{ 14, 70, 0, 1, 1, 11, 50 }, { 6, 70, 0, 2, 2, 5, 40 },
			{ 10, 65, 0, 2, 2, 8, 40 }, { 13, 80, 0, 2, 2, 6, 28 },
			{ 6, 65, 0, 2, 3, 10, 40 }, { 7, 100, 20, 2, 2, 14, 23 },
			{ 16, 80, 0, 2, 3, 10, 30 }, { 10, 70, 0, 2, 2, 8, 40 },
			{ 8, 70, 0, 1, 2, 6, 30 }, { 11, 54, 0, 1, 2, 10, 25 },
			{ 7, 80, 20, 1, 2, 4, 30 }, { 10, 75, 0, 1, 2, 8, 30 },
			{ 6, 84, 0, 2, 3, 5, 30 }, { 7, 70, 0, 2, 3, 16, 14 },
			{ 1, 55, 0, 0, 100, 20, 10 }, { 10, 100, 0, 1, 1, 4, 22 },
			{ 10, 100, 0, 1, 100, 4, 15 }, { 5, 100, 0, 1, 1, 4, 18 },
			{ 6, 100, 0, 1, 1, 4, 4 }, { 6, 100, 0, 1, 1, 4, 15 } };
	/**
	 * Fifty-six entries, so getPrice covers ids 1 through 56, including the ids from 41 that
	 * itemTable lacks.
	 */
	public static final short[] itemPrices = { 1000, 1500, 3000, 3880, 3450, 8000,
			8000, 12000, 7000, 1200, 3200, 4500, 1500, 15000, 6400, 880, 1560,
			2560, 5000, 18000, 4500, 1200, 2000, 2800, 5500, 2300, 9000, 4800,
			2400, 3000, 3500, 4000, 2400, 8000, 8880, 2200, 4500, 10000, 10000,
			10000, 1200, 3000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
			10000, 10000, 10000, 10000, 10000, 10000, 10000 };
	/**
	 * The master roster; unitSlots is only a snapshot of it, so every add or remove here needs
	 * rebuildSlots before lookups see it.
	 */
	public static Vector allUnits = new Vector();
	/**
	 * Null until the first rebuildSlots, and findById and findAt return null while it is. sortByY
	 * reorders it by pixelY, so its order can differ from allUnits.
	 */
	public static Unit[] unitSlots;
	/**
	 * A cursor unit on side 2; setSelected, setPlayerPos and moveSelected move it, and the focus
	 * getters fall back to it when nothing is selected.
	 */
	public static Unit player = new Unit((byte) 2);
	public static Unit focus;
	public static boolean dirty;
	/**
	 * removeEntry re-chooses the weapon of this unit after any item is removed, so it must be set
	 * before items are spent.
	 */
	public static Unit homeUnit;
	public static Unit selected;
	public static Unit reserve;
	/**
	 * Entries are byte[2] {id, uses}, kept in ascending id order with at most 40 entries by
	 * addStoreItem and insertStoreItem.
	 */
	public static Vector storeItems = new Vector();
	public static byte[][] tableCache = null;
	/**
	 * Restored to 3000 by resetAll(true).
	 */
	public static int gold = 3000;
	/**
	 * Ten rows, read through getClassChangeGains with index jobId-3, so they belong to jobs 3
	 * through 12.
	 */
	public static final byte[][] classChangeGains = {
			{ 3, 4, 3, 3, 2, 2, 4, 1 }, { 0, 3, 4, 2, 3, 4, 3, 1 }, { 1, 1, 0, 1, 0, 1, 2, 0 },
			{ 0, 0, 1, 0, 2, 3, 1, 0 }, { 0, 0, 0, 1, 1, 2, 2, 0 }, { 1, 0, 0, 1, 0, 1, 3, 2 },
			{ 2, 4, 3, 4, 2, 2, 4, 1 }, { 0, 3, 3, 3, 3, 4, 4, 1 }, { 2, 3, 3, 4, 3, 2, 4, 1 },
			{ 3, 4, 5, 3, 2, 2, 4, 1 }
	};
	 /**
	  * Percent gained per level, in the same column order as statTable; generateUnit adds
	  * rate*level/100 to the base value, so a rate of 35 at level 6 adds 2.
	  */
	 public static final byte[][] growthTable = {
		     {35, 50, 40, 22, 5,  30, 65, 0},
		    {0,  40, 45, 10, 40, 35, 45, 0},
		    {35, 25, 30, 30, 5,  15, 90, 0},
		    {0,  40, 35, 15, 25, 15, 45, 0},
		    {15, 35, 35, 15, 25, 55, 40, 0},
		    {35, 25, 20, 25, 15, 25, 60, 0},
		    {30, 55, 35, 25, 20, 25, 55, 0},
		    {40, 30, 55, 18, 10, 35, 55, 10},
		 {0,  35, 45, 11, 30, 40, 35, 0},
		};
	
	  /**
	   * One row per job id 0 to 12. changeJob reads the columns as attack, defense, speed,
	   * accuracy, magic, luck, maxHp and moveRange, in that order.
	   */
	  public static final byte[][] statTable = {
	    {6,  7,  9,  5,  0,  4,  25, 5},
	    {0,  4,  7,  2,  6,  7,  20, 4},
	    {5,  7,  7,  5,  2,  2,  25, 4},
	    {11, 13, 13, 7,  2,  6,  29, 6},
	    {0,  7,  12, 4,  11, 13, 23, 5},
	    {7,  5,  3,  7,  0,  2,  28, 4},
	    {0,  7,  6,  4,  8,  8,  20, 4},
	    {5,  6,  10, 5,  4,  3,  22, 4},
	    {8,  4,  5,  5,  0,  6,  22, 6},
	    {12, 8,  5,  16, 0,  2,  33, 5},
	    {0,  11, 11, 6,  14, 12, 23, 5},
	    {8,  10, 16, 8,  7,  4,  26, 5},
	    {14, 9,  8,  10, 2,  8,  28, 7},
	  };
	/**
	 * The id that findById matches. Its range also chooses the name and icon: 19 is used by
	 * spawnBarrier, 74 to 89 by spawnUnit and 101 to 104 by generateUnit.
	 */
	public byte typeId;

	/** Display name. */
	public String displayName;

	public byte faction;
	public String jobName;
	/**
	 * Left at -1 unless updateCategory assigns one for this typeId.
	 */
	public byte category = -1;
	public byte iconIndex;
	public byte[] sprite;
	public byte[] portrait;
	public byte pose;
	/**
	 * At most three byte[2] entries {id, uses}. After equipItem or chooseWeapon, the entry at
	 * index 0 is the equipped weapon.
	 */
	public Vector itemSlots = new Vector();
	/**
	 * At most three byte[2] entries {id, uses}, holding ids 41 and up; they are checked for ids
	 * 54, 55 and 56 by growth and use-count logic.
	 */
	public Vector perks = new Vector();
	/**
	 * Bits are numbered from 1 by hasFlag, setFlag and clearFlag, so which=7 maps to mask 64.
	 */
	public byte flags;
	public byte tier;
	public byte gridX;
	public byte gridY;
	public int pixelX;
	public int pixelY;
	public byte weaponId;
	public byte auxItem;
	public byte auxItem2;
	/**
	 * Weapon class bits from getActionMask; an item is usable when its getBitFor bit is set here.
	 */
	public int actionMask;
	public boolean active = true;
	public byte attack;
	public byte defense;
	public byte speed;
	public byte accuracy;
	public byte magic;
	public byte maxHp;
	public byte moveRange;
	public byte luck;
	public byte hp;
	public byte movesLeft;
	public Unit parent;
	public byte jobId;
	public byte level;
	public byte spare;
	/**
	 * Raised by one per useItemAt call; getExperienceBonus turns each 10 points into one point of
	 * defense and magic rate.
	 */
	public short experience;
	public byte extraDef;
	/**
	 * Attack added on top of the base value; resetTempBonus subtracts it again from attack and
	 * zeroes it.
	 */
	public byte tempAttack;
	public byte counter;
	public byte bonusB;
	public byte bonusC;
	/**
	 * -1 in either coordinate means no pending tile, as set by clearTarget and tested by
	 * hasPendingPos.
	 */
	public static byte pendingX;
	public static byte pendingY;
	public static int baseScore = 1100;
	/**
	 * Overwritten by generateUnit with 1700 plus the total power of the unit it builds.
	 */
	public static int nextBonus = 1700;
	public static boolean locked = false;
	public static int turn = 0;

	public static Unit lastCreated;

	/**
	 * Four weapon pools, one for each generated type 101 to 104 in order; generateUnit picks one
	 * id at random from the matching pool.
	 */
	public static final byte[][] jobWeapons = { { 1, 2, 3, 4, 5, 9, 16, 17, 18, 21 }, { 29, 30, 31, 32, 33 },
			{ 10, 11, 12, 13, 15 }, { 22, 23, 24, 26, 28 } };

	public Unit(byte side) {
		this.side = side;
	}

	/**
	 * Returns the first match in unitSlots, so units added since the last rebuildSlots are not
	 * found. The id is cast to byte just as typeId is stored, so ids above 127 compare in the same
	 * wrapped form.
	 */
	public static final Unit findById(int id) {
		Unit u = null;
		if (unitSlots == null) {
			return null;
		} else {
			int cnt = Unit.unitSlots.length;
			int i = 0;

			while (i < cnt) {
				u = unitSlots[i];
				if (u != null && u.typeId == (byte) id) {
					return u;
				}

				++i;
			}
		}
		return null;
	}

	public final boolean hasFlag(byte which) {
		// which is 1-based: which=1 tests bit 0, and which=7 tests 1<<6 = 64.
		if ((this.flags & 1 << which - 1) != 0) {
			return true;
		}
		return false;
	}

	public final void setFlag(byte which) {
		this.flags |= 1 << which - 1;
	}

	public final void clearFlag(byte which) {
		// The explicit cast is needed because & with an int mask yields an int, while |= in
		// setFlag narrows on its own.
		this.flags = (byte) (this.flags & ~(1 << which - 1));
	}

	/**
	 * Walks allUnits rather than unitSlots, so active side-0 units not yet copied into slots are
	 * still updated; the cursor and inactive units are left alone.
	 */
	public static final void updateTargetFlags(boolean clear) {
		Unit t = null;
		int len = allUnits.size();
		for (int i = 0; i < len; ++i) {
			t = (Unit) allUnits.elementAt(i);
			if (t.side == 0 && t.active) {
				if (clear) {
					t.clearFlag((byte) 7);
				} else {
					t.setFlag((byte) 7);
				}
			}
		}

	}

	/**
	 * Table lookups take item ids from 1; any id of 0 or below reads as 0. itemTable row id-1 holds
	 * power, accuracy, armor, targets, hits, defense bonus and uses, in that column order. Ids
	 * above the table length throw.
	 */
	public static final int getPower(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][0];
		}
	}

	public static final int getAccuracy(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][1];
		}
	}

	public static final int getArmor(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][2];
		}
	}

	public static final int getTargets(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][3];
		}
	}

	public static final int getHits(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][4];
		}
	}

	public static final int getDefenseBonus(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][5];
		}
	}

	public static final int getUses(byte id) {
		// Ids from 41 are routed away before the table lookup because itemTable has only 40 rows.
		if (id >= 41) {
			return getSpecialValue(id, false);
		} else if (id <= 0) {
			return 0;
		} else {
			return itemTable[id - 1][6];
		}
	}

	/**
	 * Ids 41 and 42 give 3 uses, 43 through 53 give 1, and 54, 55, 56 and anything else give 0.
	 */
	private static final int getSpecialValue(byte id, boolean b) {
		switch (id) {
		case 41:
			return 3;
		case 42:
			return 3;
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
			return 1;
		case 51:
		case 52:
		case 53:
			return 1;
		case 54:
		case 55:
		case 56:
			return 0;
		}

		return 0;
	}

	/**
	 * itemPrices is indexed by id-1, the same way as itemTable.
	 */
	public static final int getPrice(byte id) {
		if (id <= 0) {
			return 0;
		} else {
			return itemPrices[id - 1];
		}
	}

	/**
	 * initUnit passes empty weapon and aux ids of 0, which this rejects, so empty equipment leaves
	 * no slot. A new entry starts at full uses from getUses.
	 */
	public final boolean addItem(byte id) {
		if (this.itemSlots.size() >= 3) {
			return false;
		} else if (id == 0) {
			return false;
		} else {
			byte[] u = new byte[2];
			u[0] = id;
			u[1] = (byte) getUses(id);
			this.itemSlots.addElement(u);
			return true;
		}
	}

	/**
	 * The given array itself is stored, so a later change to its use count shows through every
	 * holder of that reference.
	 */
	public final boolean addItemEntry(byte[] item) {
		if (this.itemSlots.size() >= 3) {
			return false;
		} else if (item == null) {
			return false;
		} else {
			this.itemSlots.addElement(item);
			return true;
		}
	}

	/**
	 * Same limits as addItem, but on perks; uses come from getSpecialValue for ids from 41.
	 */
	public final boolean addPerk(byte id) {
		if (this.perks.size() >= 3) {
			return false;
		} else if (id == 0) {
			return false;
		} else {
			byte[] u = new byte[2];
			u[0] = id;
			u[1] = (byte) getUses(id);
			this.perks.addElement(u);
			return true;
		}
	}

	public final boolean addPerkEntry(byte[] perk) {
		if (this.perks.size() >= 3) {
			return false;
		} else if (perk == null) {
			return false;
		} else {
			this.perks.addElement(perk);
			return true;
		}
	}

	public static final boolean equipItem(byte[] item, Unit u) {
		if (item == null) {
			return false;
		} else {
			byte id = item[0];
			// The item's class bit must be in the unit's action mask; on success the entry moves
			// to the front slot, which marks it equipped.
			if (u.hasActionBit(getBitFor(id))) {
				u.weaponId = id;
				updateSprite(u);
				u.itemSlots.removeElement(item);
				u.itemSlots.insertElementAt(item, 0);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Picks the first slot, in list order, whose class bit the action mask allows; with
	 * onlyWeapons, ids 34 and 35 are skipped. For example, with mask 16 and slots {35, 22}: 35 is
	 * skipped, 22 has bit 8, not in the mask, so weaponId becomes 0. The sprite is refreshed on
	 * every path.
	 */
	public static final boolean chooseWeapon(Unit u, boolean onlyWeapons) {
		int i;
		byte[] d;
		byte id;
		if (u.itemSlots.size() <= 0) {
			u.weaponId = 0;
			updateSprite(u);
			return false;
		} else {
			for (i = 0; i < u.itemSlots.size(); ++i) {
				d = (byte[]) u.itemSlots.elementAt(i);
				id = d[0];
				if (!onlyWeapons
						|| !u.isCureItem(id) && !u.isReviveItem(id)) {
					if (u.hasActionBit(getBitFor(id))) {
						u.weaponId = id;
						updateSprite(u);
						// The method returns right after moving the entry, so changing the list
						// during the loop cannot shift the index being read.
						u.itemSlots.removeElement(d);
						u.itemSlots.insertElementAt(d, 0);
						return true;
					}
				}
			}

			u.weaponId = 0;
			updateSprite(u);
			return false;
		}
	}

	/**
	 * Takes a job id despite the parameter name: jobs 0, 2, 3 give 1 (item ids 1-9); 1, 4 give 32
	 * (36-40); 5, 9 give 5 (1-9 and 16-21); 6, 10 give 16 (29-35); 7, 11 give 8 (22-28); 8, 12
	 * give 2 (10-15); any other job gives 0.
	 */
	public static final byte getActionMask(byte id) {
		byte actionMask = 0;
		switch (id) {
		case 0:
		case 3:
			actionMask = 1;
			break;
		case 1:
		case 4:
			actionMask = 32;
			break;
		case 2:
			actionMask = 1;
			break;
		case 5:
		case 9:
			actionMask = 5;
			break;
		case 6:
		case 10:
			actionMask = 16;
			break;
		case 7:
		case 11:
			actionMask = 8;
			break;
		case 8:
		case 12:
			actionMask = 2;
		}

		return actionMask;
	}

	public final boolean hasActionBit(int mask) {
		if ((this.actionMask & mask) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isHealer() {
		// True for weapon ids 9, 15, 21 and 28; calcDamage scales by 13/10 for these.
		if (this.weaponId != 9 && this.weaponId != 15 && this.weaponId != 21
				&& this.weaponId != 28) {
			return false;
		}
		return true;
	}

	public final boolean isRevive() {
		if (this.weaponId == 34) {
			return true;
		}
		return false;
	}

	public final boolean isReviveItem(byte id) {
		if (id == 34) {
			return true;
		}
		return false;
	}

	public final boolean isCureItem(byte id) {
		if (id == 35) {
			return true;
		}
		return false;
	}

	public final boolean isCure() {
		if (this.weaponId == 35) {
			return true;
		}
		return false;
	}

	public static final boolean isEveryThirdTurn() {
		// Reads GameCanvas.turn, not the static turn field of this class.
		if (GameCanvas.turn % 3 == 0) {
			return true;
		}
		return false;
	}

	public final boolean isBow() {
		if (this.weaponId == 7) {
			return true;
		}
		return false;
	}

	public final boolean isHealingItem(byte id) {
		// For these four ids, useItem queues a slide of the item's power instead of returning
		// false.
		return id == 8 || id == 14 || id == 20 || id == 27;
	}

	/**
	 * Job 2 is pending only at level 1. Other jobs need a matching perk from findCrestSlot and
	 * level 7 or more. While locked, the level must be exactly 7.
	 */
	public final boolean hasPendingClassChange(boolean locked) {
		boolean pending;
		// The parameter hides the static locked field, so the caller decides which lock state
		// applies. Example: job 0 at level 9 holding crest 52 is pending when unlocked but not
		// when locked, because the level is not exactly 7.
		switch (this.jobId) {
		case 2:
			if (this.level == 1) {
				pending = true;
			} else {
				pending = false;
			}
			break;
		default:
			if (this.findCrestSlot() == -1) {
				pending = false;
			} else if (this.level < 7) {
				pending = false;
			} else {
				if (locked) {
					if (this.level == 7) {
						pending = true;
					} else {
						pending = false;
					}
				} else {
					pending = true;
				}
				break;
			}
		}

		return pending;
	}

	/**
	 * Returns the index in perks of the first crest that fits the job, as matchesCrest pairs them,
	 * or -1.
	 */
	public final int findCrestSlot() {
		// Jobs 0, 5 and 7 look for 52, jobs 1 and 6 for 53, and job 8 for 51; every other job
		// returns -1 whatever the perks hold.
		for (int i = 0; i < this.perks.size(); ++i) {
			byte[] d = (byte[]) this.perks.elementAt(i);
			byte id = d[0];
			switch (this.jobId) {
			case 0:
			case 5:
			case 7:
				if (id == 52) {
					return i;
				}
				break;
			case 1:
			case 6:
				if (id == 53) {
					return i;
				}
				break;
			case 8:
				if (id == 51) {
					return i;
				}
			default:
				break;
			}
		}

		return -1;
	}

	/**
	 * Checks an id against the same job pairing that findCrestSlot uses, without looking at the
	 * perk list.
	 */
	public final boolean matchesCrest(int crestId) {
		boolean matches = false;
		if (crestId == 52 && (this.jobId == 0 || this.jobId == 5 || this.jobId == 7)) {
			matches = true;
		}

		if (crestId == 53 && (this.jobId == 1 || this.jobId == 6)) {
			matches = true;
		}

		if (crestId == 51 && this.jobId == 8) {
			matches = true;
		}

		return matches;
	}

	public final boolean isAttackItem(byte id) {
		// Below 41, only the four isHealingItem ids count; ids 41 to 53 count; 54 to 56, 57 and
		// anything above 57 do not.
		if (id < 41) {
			if (this.isHealingItem(id)) {
				return true;
			}
			return false;
		} else if (id > 57) {
			return false;
		} else {
			boolean result = false;
			switch (id) {
			case 41:
				result = true;
				break;
			case 42:
				result = true;
				break;
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
				result = true;
				break;
			case 51:
			case 52:
			case 53:
				result = true;
				break;
			case 54:
			case 55:
			case 56:
				result = false;
			}

			return result;
		}
	}

	public final boolean useItem(byte[] item) {
		byte id = item[0];
		// Ids below 41 match no case in the switch below, so a healing item only queues its effect
		// and slide here and then falls through to the use count. Id 8, for example, queues a
		// slide of 15 from itemTable row 7.
		if (id < 41) {
			if (!this.isHealingItem(id)) {
				return false;
			}

			// Use at full hp shows a message and returns before the use count changes, so the item
			// is kept.
			if (this.hp == this.maxHp) {
				GameEvent.addTextCommand(6, TextTable.getText(53), 2, 0, 16777215, -1);
				return false;
			}

			GameEvent.addEffect(11, this.pixelX, this.pixelY + 16, 0);
			GameEvent.addSlideCommand(getPower(id), 1);
		}

		if (id > 57) {
			return false;
		}

		switch (id) {
		case 41:
			if (this.hp == this.maxHp) {
				GameEvent.addTextCommand(6, TextTable.getText(53), 2, 0, 16777215, -1);
				return false;
			}

			GameEvent.addEffect(11, this.pixelX, this.pixelY + 16, 0);
			GameEvent.addSlideCommand(10, 1);
			break;
		case 42:
			if (this.hp == this.maxHp) {
				GameEvent.addTextCommand(6, TextTable.getText(53), 2, 0, 16777215, -1);
				return false;
			}

			GameEvent.addEffect(11, this.pixelX, this.pixelY + 16, 0);
			GameEvent.addSlideCommand(this.maxHp - this.hp, 1);
			break;
		case 43:
			this.attack += 3;
			// Each stat was at most 99 before the boost, so +3 stays within byte range before the
			// clamp to 99.
			this.attack = this.attack >= 99 ? 99 : this.attack;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(265), 2, 0, 16777215, 16776960);
			break;
		case 44:
			this.defense += 3;
			this.defense = this.defense >= 99 ? 99 : this.defense;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(266), 2, 0, 16777215, 16776960);
			break;
		case 45:
			this.speed += 3;
			this.speed = this.speed >= 99 ? 99 : this.speed;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(267), 2, 0, 16777215, 16776960);
			break;
		case 46:
			this.luck += 3;
			this.luck = this.luck >= 99 ? 99 : this.luck;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(268), 2, 0, 16777215, 16776960);
			break;
		case 47:
			this.accuracy += 3;
			this.accuracy = this.accuracy >= 99 ? 99 : this.accuracy;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(269), 2, 0, 16777215, 16776960);
			break;
		case 48:
			this.magic += 3;
			this.magic = this.magic >= 99 ? 99 : this.magic;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(270), 2, 0, 16777215, 16776960);
			break;
		case 49:
			this.maxHp += 5;
			// Only the cap rises; current hp is not raised with it.
			this.maxHp = this.maxHp >= 60 ? 60 : this.maxHp;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(271), 2, 0, 16777215, 16776960);
			break;
		case 50:
			this.moveRange += 2;
			this.moveRange = this.moveRange >= 10 ? 10 : this.moveRange;
			// The new range is also granted at once as moves left this turn.
			this.movesLeft = this.moveRange;
			GameEvent.addTextCommand(6, this.displayName + "\n" + TextTable.getText(272), 2, 0, 16777215, 16776960);
			break;
		case 51:
		case 52:
		case 53:
			// Crest ids advance the job along getNextJobs row[0], keeping current stats.
			this.changeJob(false);
		}

		// Ids 54 to 57 match no case yet still reach this decrement. At 0 the entry is removed
		// through removeEntry, which picks the item or perk list by id.
		--item[1];
		if (item[1] == 0) {
			this.removeEntry(item);
		}

		return true;
	}

	/**
	 * With subclass set, the unit takes the option row[GameCanvas.selectedOption] and its stats are
	 * reset from statTable, with level set to 0. Otherwise it advances to row[0] and keeps its
	 * stats.
	 */
	public final void changeJob(boolean subclass) {
		// getNextJobs returns null for jobs 3, 4 and 9 through 12, so only jobs 0, 1, 2 and 5
		// through 8 may come here. Example: job 2 with subclass and selectedOption 1 becomes job
		// 6, takes statTable[6] (maxHp 20, moveRange 4), receives item 29 and drops to level 0.
		byte[] row = getNextJobs(this.jobId);
		GameEvent.firstActor = this;
		GameEvent.secondActor = this;
		GameEvent.addEffect(11, this.pixelX, this.pixelY + 16, 0);
		if (subclass) {
			this.jobId = row[GameCanvas.selectedOption];
			byte[] g = statTable[this.jobId];
			this.attack = g[0];
			this.defense = g[1];
			this.speed = g[2];
			this.accuracy = g[3];
			this.magic = g[4];
			this.luck = g[5];
			this.maxHp = g[6];
			this.moveRange = g[7];
			this.movesLeft = this.moveRange;
			switch (this.jobId) {
			case 5:
				this.addItem((byte) 16);
				break;
			case 6:
				this.addItem((byte) 29);
				break;
			case 7:
				this.addItem((byte) 22);
				break;
			case 8:
				this.addItem((byte) 10);
			}

			this.level = 0;
			// Stats were replaced outright, so hp is cut back if it now exceeds the new maxHp.
			if (this.hp > this.maxHp) {
				this.hp = this.maxHp;
			}
		} else {
			this.jobId = row[0];
			GameEvent.addTextCommand(6, this.displayName + TextTable.getText(54), 2, 0, 16777215, 16776960);
			GameEvent.addRollCommand(2, this, true);
		}

		// The name, action mask and weapon are recomputed in this order because chooseWeapon
		// checks items against the new mask.
		this.setJobName(this.jobId);
		this.actionMask = getActionMask(this.jobId);
		chooseWeapon(this, false);
	}

	public final void removeEntry(byte[] item) {
		byte id = item[0];
		if (id < 41) {
			this.itemSlots.removeElement(item);
			// The weapon is re-chosen for homeUnit, not for this unit, so homeUnit must be
			// non-null here.
			chooseWeapon(homeUnit, false);
		} else {
			this.perks.removeElement(item);
		}

	}

	public final void useItemAt(int slot) {
		byte[] item = (byte[]) this.itemSlots.elementAt(slot);
		// Every use adds one experience point, whether or not a use is spent.
		this.experience = (short) (this.experience + 1);
		boolean unlimited = false;

		int i;
		for (i = 0; i < this.perks.size(); ++i) {
			byte[] p = (byte[]) this.perks.elementAt(i);
			// Any perk with id 56 stops the item's use count from dropping.
			if (p[0] == 56) {
				unlimited = true;
				break;
			}
		}

		if (!unlimited) {
			--item[1];
		}

		// An emptied item unequips, but its entry stays in itemSlots with 0 uses.
		if (item[1] == 0) {
			this.weaponId = 0;
		}

	}

	public final int getWeaponType() {
		// Id 5 is tested first: its class bit is 1, yet it reports type 7. Class 8 (ids 22-28)
		// gives 1, class 32 (ids 36-40) gives 2, and ids 29 to 35 give 3 to 9; every other weapon
		// gives 0.
		if (this.weaponId == 5) {
			return 7;
		}

		byte bit;
		if ((bit = getBitFor(this.weaponId)) == 8) {
			return 1;
		}

		if (bit == 32) {
			return 2;
		}

		if (bit == 16) {
			switch (this.weaponId) {
			case 29:
				return 3;
			case 30:
				return 4;
			case 31:
				return 5;
			case 32:
				return 6;
			case 33:
				return 7;
			case 34:
				return 8;
			case 35:
				return 9;
			default:
				return 0;
			}
		}

		return 0;
	}

	/**
	 * The index is a job id from 3 up, because classChangeGains row 0 belongs to job 3.
	 */
	public static final byte[] getClassChangeGains(int jobId) {
		// Job 12 reads row 9; any job below 3 indexes below the array and throws.
		return classChangeGains[jobId - 3];
	}

	/**
	 * Jobs 0 and 1 lead to 3 and 4, job 2 to the four options 5 through 8, and jobs 5 to 8 to 9
	 * through 12; any other job yields null.
	 */
	public static final byte[] getNextJobs(int jobId) {
		byte[] buf = null;
		switch (jobId) {
		case 0:
		case 1:
			buf = new byte[1];
			buf[0] = (byte) (jobId + 3);
			break;
		case 2:
			buf = new byte[4];
			buf[0] = (byte) (jobId + 3);
			buf[1] = (byte) (jobId + 4);
			buf[2] = (byte) (jobId + 5);
			buf[3] = (byte) (jobId + 6);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			buf = new byte[1];
			buf[0] = (byte) (jobId + 4);
		}

		return buf;
	}

	/**
	 * Growth per stat, as a percent per level. Types 0, 1, 6, 7 and 8 choose their own row; every
	 * other type uses the row for its job. Perk 54 adds 10 to the first four values and perk 55 to
	 * the next three, in a copy of the row, so growthTable itself stays as it is.
	 */
	public static final byte[] getGrowthRates(Unit u, int type, int jobId) {
		// A type outside the listed ones with a job outside 0 to 12 leaves row null, and
		// row.length then throws. Two 54 perks stack: a base rate of 35 becomes 55. Column 7 is
		// never adjusted.
		byte[] row = null;
		if (type == 0) {
			row = growthTable[0];
		} else if (type == 1) {
			row = growthTable[1];
		} else if (type == 6) {
			row = growthTable[6];
		} else if (type == 7) {
			row = growthTable[7];
		} else if (type == 8) {
			row = growthTable[8];
		} else {
			switch (jobId) {
			case 0:
			case 3:
				row = growthTable[0];
				break;
			case 1:
			case 4:
				row = growthTable[1];
				break;
			case 2:
			case 5:
			case 9:
				row = growthTable[2];
				break;
			case 6:
			case 10:
				row = growthTable[3];
				break;
			case 7:
			case 11:
				row = growthTable[4];
				break;
			case 8:
			case 12:
				row = growthTable[5];
			}
		}

		byte[] copy = new byte[row.length];
		System.arraycopy(row, 0, copy, 0, row.length);
		row = copy;
		for (int i = 0; i < u.perks.size(); ++i) {
			byte[] d = (byte[]) u.perks.elementAt(i);
			byte id = d[0];
			if (id == 54) {
				row[0] = (byte) (row[0] + 10);
				row[1] = (byte) (row[1] + 10);
				row[2] = (byte) (row[2] + 10);
				row[3] = (byte) (row[3] + 10);
			}

			if (id == 55) {
				row[4] = (byte) (row[4] + 10);
				row[5] = (byte) (row[5] + 10);
				row[6] = (byte) (row[6] + 10);
			}
		}

		return row;
	}

	/**
	 * Keeps storeItems in ascending id order and caps it at 40. An equal id is placed before the
	 * existing one.
	 */
	public static final boolean addStoreItem(int id) {
		int len;
		// Example: with ids {3, 8, 8, 12}, adding 8 stops at index 1, the first entry whose id is
		// not less than it, and inserts there; an id above every entry is appended.
		if ((len = storeItems.size()) == 40) {
			return false;
		} else {
			byte[] d = null;
			byte pos = -1;

			for (int i = 0; i < len; ++i) {
				d = (byte[]) storeItems.elementAt(i);
				if (id <= d[0]) {
					pos = (byte) i;
					break;
				}
			}

			byte uses = (byte) getUses((byte) id);
			byte[] entry = new byte[] { (byte) id, uses };
			if (pos != -1) {
				storeItems.insertElementAt(entry, pos);
			} else {
				storeItems.addElement(entry);
			}

			return true;
		}
	}

	/**
	 * Same sorted insert as addStoreItem, but it stores the given entry and returns the index
	 * where it landed, or -1 when rejected.
	 */
	public static final byte insertStoreItem(byte[] entry) {
		if (entry == null) {
			return -1;
		} else {
			int len = storeItems.size();
			if (len == 40) {
				return -1;
			} else {
				byte[] data = null;
				byte id = entry[0];
				// Ids of 0 or below are rejected here, unlike in addStoreItem. With ids {2, 5},
				// inserting 9 appends and returns 2, the old length.
				if (id <= 0) {
					return -1;
				} else {
					byte pos = -1;

					for (int i = 0; i < len; ++i) {
						data = (byte[]) storeItems.elementAt(i);
						if (id <= data[0]) {
							pos = (byte) i;
							break;
						}
					}

					if (pos != -1) {
						storeItems.insertElementAt(entry, pos);
						return pos;
					} else {
						storeItems.addElement(entry);
						return (byte) len;
					}
				}
			}
		}
	}

	/**
	 * Only active side-0 units count, so an inactive unit on the tile does not make it appear
	 * occupied.
	 */
	public static final Unit findAt(int gridX, int gridY) {
		Unit u = null;
		if (unitSlots == null) {
			return null;
		} else {
			int n = Unit.unitSlots.length;
			int i = 0;

			while (i < n) {
				u = unitSlots[i];
				if (u != null && u.gridX == gridX && u.gridY == gridY
						&& u.side == 0 && u.active) {
					return u;
				}

				++i;
			}

			return null;
		}
	}

	/**
	 * Attribute codes: 1 is hp, 8 is 1 when inactive and 0 when active, 13 is gridX and 14 is
	 * gridY. An unknown unit or code gives 999.
	 */
	public static final int getStatOf(int id, int attr) {
		Unit u;
		if ((u = findById(id)) == null) {
			return 999;
		} else {
			switch (attr) {
			case 1:
				return u.hp;
			case 8:
				if (u.active) {
					return 0;
				}
				return 1;
			case 13:
				return u.gridX;
			case 14:
				return u.gridY;
			default:
				return 999;
			}
		}
	}

	public static final void setStatOf(int id, int attr, int value) {
		Unit u;
		if ((u = findById(id)) == null) {
			return;
		} else {
			switch (attr) {
			case 1:
				// Relative change, not clamped to 0 or maxHp; the compound assignment narrows the
				// sum back to byte.
				u.hp += value;
				break;
			case 8:
				if (value == 1) {
					u.active = false;
				} else {
					u.active = true;
				}
				break;
			case 13:
				u.gridX = (byte) value;
				// Pixel coordinates are kept in step with the grid at 16 pixels per tile.
				u.pixelX = u.gridX * 16;
				break;
			case 14:
				u.gridY = (byte) value;
				u.pixelY = u.gridY * 16;
			}

		}
	}

	/**
	 * Moves the cursor onto the unit's tile and centres the view there; a null unit changes
	 * nothing.
	 */
	public static final void setSelected(Unit u) {
		if (u == null) {
			return;
		}

		selected = u;
		player.gridX = selected.gridX;
		player.gridY = selected.gridY;
		player.pixelX = player.gridX * 16;
		player.pixelY = player.gridY * 16;
		GameCanvas.centerView(player.pixelX, player.pixelY);
	}

	public static final void setPlayerPos(int gridX, int gridY) {
		// Clears the selection, so getFocusX and getFocusY follow the cursor afterwards.
		selected = null;
		player.gridX = (byte) gridX;
		player.gridY = (byte) gridY;
		player.pixelX = player.gridX * 16;
		player.pixelY = player.gridY * 16;
		GameCanvas.centerView(player.pixelX, player.pixelY);
	}

	public static final void clearTarget() {
		setPendingPos(-1, -1);
	}

	public static final void setPendingPos(int gridX, int gridY) {
		pendingX = (byte) gridX;
		pendingY = (byte) gridY;
	}

	public static final boolean hasPendingPos() {
		// Either coordinate at -1 means no pending tile.
		if (pendingX != -1 && pendingY != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a tile set by setPendingPos; the unit and the cursor both move there. The re-sort
	 * follows because a changed pixelY breaks unitSlots' order by y.
	 */
	public static final void moveSelected(Unit u) {
		if (u == null) {
			return;
		}

		setGridPos(u, pendingX, pendingY);
		setGridPos(player, pendingX, pendingY);
		selected = u;
		GameCanvas.centerView(player.pixelX, player.pixelY);
		sortByY();
	}

	public static final void setGridPos(Unit u, int gridX, int gridY) {
		u.gridX = (byte) gridX;
		u.gridY = (byte) gridY;
		u.pixelX = u.gridX * 16;
		u.pixelY = u.gridY * 16;
	}

	public static final int getFocusX() {
		if (selected != null) {
			return selected.pixelX;
		} else {
			return player.pixelX;
		}
	}

	public static final int getFocusY() {
		if (selected != null) {
			return selected.pixelY;
		} else {
			return player.pixelY;
		}
	}

	/**
	 * Spawned units use ids 74..89. A dead entry, inactive with hp 0 or below, is dropped from
	 * allUnits so its id can be reused. Returns -1 when all 16 are in use.
	 */
	private static final int findFreeId() {
		// Dropping the dead unit leaves unitSlots stale until spawnUnit's rebuildSlots, which runs
		// once the new unit is added.
		for (int i = 74; i < 90; ++i) {
			Unit u;
			if ((u = findById(i)) == null) {
				return i;
			}

			if (!u.active && u.hp <= 0) {
				allUnits.removeElement(u);
				return i;
			}
		}

		return -1;
	}

	/**
	 * Nothing happens when the template is null, when an active unit already stands on the tile,
	 * or when no id from 74 to 89 is free.
	 */
	public static final void spawnUnit(Unit template, int gridX, int gridY) {
		if (template == null) {
			return;
		}
		else if (findAt(gridX, gridY) != null) {
			return;
		}
		
		int id;
		if ((id = findFreeId()) == -1) {
			return;
		}
		
		// The copy takes stats, equipment and bonuses from the template; hp is filled by initUnit,
		// and flags and counter start at 0. The unit starts inactive until the queued activation
		// event, so findAt does not report it on this tile before then.
		Unit u = new Unit((byte) 0);
		u.typeId = (byte) id;
		u.gridX = (byte) gridX;
		u.gridY = (byte) gridY;
		u.active = false;
		u.faction = template.faction;
		u.jobId = template.jobId;
		u.level = template.level;
		u.tier = template.tier;
		u.attack = template.attack;
		u.speed = template.speed;
		u.accuracy = template.accuracy;
		u.magic = template.magic;
		u.maxHp = template.maxHp;
		u.moveRange = template.moveRange;
		u.luck = template.luck;
		u.flags = 0;
		u.counter = 0;
		u.defense = template.defense;
		u.weaponId = template.weaponId;
		u.auxItem = template.auxItem;
		u.auxItem2 = template.auxItem2;
		u.actionMask = template.actionMask;
		u.tempAttack = template.tempAttack;
		u.bonusB = template.bonusB;
		u.bonusC = template.bonusC;
		u.extraDef = template.extraDef;
		initUnit(u);
		allUnits.addElement(u);
		GameEvent.addActivateEvent(0, 6, u);
		// Without this rebuild, findById and findAt would not see the new unit.
		rebuildSlots();
	}

	public static final void load(DataInputStream bin) throws Exception {

		// The first byte is the count; a negative value reads no records.
		int cnt = bin.readByte();
		Unit u = null;

		// Each record is 29 bytes: fifteen bytes (typeId to auxItem2, with maxHp before luck and
		// moveRange), a four-byte actionMask, flags, a boolean for active, then eight bytes from
		// gridX to bonusC. The read order must match the writer exactly.
		for (int i = 0; i < cnt; ++i) {
			u = new Unit((byte) 0);
			u.typeId = bin.readByte();
			u.faction = bin.readByte();
			u.jobId = bin.readByte();
			u.level = bin.readByte();
			u.tier = bin.readByte();
			u.attack = bin.readByte();
			u.speed = bin.readByte();
			u.accuracy = bin.readByte();
			u.magic = bin.readByte();
			u.maxHp = bin.readByte();
			u.luck = bin.readByte();
			u.moveRange = bin.readByte();
			u.weaponId = bin.readByte();
			u.auxItem = bin.readByte();
			u.auxItem2 = bin.readByte();
			u.actionMask = bin.readInt();
			u.flags = bin.readByte();
			u.active = bin.readBoolean();
			u.gridX = bin.readByte();
			u.gridY = bin.readByte();
			u.counter = bin.readByte();
			u.defense = bin.readByte();
			u.tempAttack = bin.readByte();
			u.extraDef = bin.readByte();
			u.bonusB = bin.readByte();
			u.bonusC = bin.readByte();
			// A unit already in the roster takes only the new position and is revived to full hp
			// and active. Every other field read for it, including active, is discarded.
			Unit existing = findById(u.typeId);
			if (existing == null) {
				initUnit(u);
				allUnits.addElement(u);
			} else {
				existing.gridX = u.gridX;
				existing.gridY = u.gridY;
				updatePixels(existing);
				revive(existing);
			}
		}

		// findById inside the loop sees the slots from before this load, so two records sharing a
		// new typeId both get added.
		rebuildSlots();
	}

	public static final Unit generateUnit(Unit parent) {
		lastCreated = null;
		Unit u = new Unit((byte) 0);
		byte level;
		// Example: a parent at level 0 gives a range of -1 to 2; a negative result clamps to 0.
		if ((level = randomRange(parent.level - 1, parent.level + 2)) <= 0) {
			level = 0;
		}

		u.level = level;
		int job = 0;
		byte weapon = 0;
		byte type;
		// The type sets both the job (base job below level 5, promoted from level 5) and the
		// weapon pool. Type 101 at level 6 gives job 9 and a weapon from jobWeapons[0].
		switch (type = (byte) (100 + GameCanvas.randomRange(1, 4))) {
		case 101:
			job = level < 5 ? 5 : 9;
			weapon = jobWeapons[0][randomRange(0, jobWeapons[0].length - 1)];
			break;
		case 102:
			job = level < 5 ? 6 : 10;
			weapon = jobWeapons[1][randomRange(0, jobWeapons[1].length - 1)];
			break;
		case 103:
			job = level < 5 ? 8 : 12;
			weapon = jobWeapons[2][randomRange(0, jobWeapons[2].length - 1)];
			break;
		case 104:
			job = level < 5 ? 7 : 11;
			weapon = jobWeapons[3][randomRange(0, jobWeapons[3].length - 1)];
			break;
		default:
			break;
		}

		u.typeId = type;
		u.jobId = (byte) job;
		u.weaponId = weapon;
		u.actionMask = getActionMask((byte) job);

		// This runs before initUnit, while perks is still empty, so no perk bonus raises the
		// rates.
		byte[] bonus = getGrowthRates(u, type, job);
		byte[] base = statTable[job];
		int attackRoll = GameCanvas.randomRange(-3, 0);
		int speedRoll = GameCanvas.randomRange(-2, 0);
		int accuracyRoll = GameCanvas.randomRange(-2, 0);
		int magicRoll = GameCanvas.randomRange(-2, 0);
		int luckRoll = GameCanvas.randomRange(-5, 0);
		// Example for type 101, level 6, job 9: growth row 2 and statTable[9] give attack = 12 +
		// 35*6/100 (= 2) + attackRoll, defense = 8 + 1, and maxHp = 33 + 5 = 38.
		u.attack = (byte) (base[0] + bonus[0] * level / 100 + attackRoll);
		u.attack = u.attack < 0 ? 0 : u.attack;
		u.defense = (byte) (base[1] + bonus[1] * level / 100 + 0);
		u.defense = u.defense < 0 ? 0 : u.defense;
		u.speed = (byte) (base[2] + bonus[2] * level / 100 + speedRoll);
		u.speed = u.speed < 0 ? 0 : u.speed;
		u.accuracy = (byte) (base[3] + bonus[3] * level / 100 + accuracyRoll);
		u.accuracy = u.accuracy < 0 ? 0 : u.accuracy;
		u.magic = (byte) (base[4] + bonus[4] * level / 100 + magicRoll);
		u.magic = u.magic < 0 ? 0 : u.magic;
		u.luck = (byte) (base[5] + bonus[5] * level / 100 + luckRoll);
		u.luck = u.luck < 0 ? 0 : u.luck;
		u.maxHp = (byte) (base[6] + bonus[6] * level / 100 + 0);
		u.maxHp = u.maxHp < 0 ? 0 : u.maxHp;
		u.moveRange = (byte) (base[7] + bonus[7] * level / 100);
		u.active = true;
		u.tier = 2;
		// The unit is built and initialised but not added to allUnits.
		initUnit(u);
		nextBonus = 1700 + getTotalPower(u);
		return u;
	}

	public static final byte randomRange(int min, int max) {
		// Results below 1 become 0, so this is also a safe array index for the weapon pools.
		byte val = (byte) GameCanvas.randomRange(min, max);
		if (val <= 0) {
			val = 0;
		}

		return val;
	}

	public static final void spawnBarrier(int gridX, int gridY, byte type) {
		// Only one unit with typeId 19 can exist; a second call does nothing while it is in
		// unitSlots.
		if (findById(19) != null) {
			return;
		}

		Unit u = new Unit((byte) 0);
		u.typeId = 19;
		u.active = false;
		// The given type is stored in tier. The unit starts inactive with maxHp 0, so initUnit
		// leaves hp at 0.
		u.tier = type;
		u.gridX = (byte) gridX;
		u.gridY = (byte) gridY;
		initUnit(u);
		u.displayName = "??";
		allUnits.addElement(u);
		rebuildSlots();
	}

	/**
	 * unitSlots is a copy of allUnits and must be rebuilt after every add or remove.
	 */
	public static final void rebuildSlots() {
		// A fresh copy in allUnits order, so any order from sortByY is lost.
		unitSlots = null;
		unitSlots = new Unit[allUnits.size()];
		allUnits.copyInto(unitSlots);
	}

	public static final void revive(Unit u) {
		u.hp = u.maxHp;
		u.active = true;
		resetTempBonus(u);
	}

	/**
	 * Removes the temporary attack, then refills moves to the full range.
	 */
	public static final void resetTempBonus(Unit u) {
		if (u.tempAttack != 0) {
			u.attack = (byte) (u.attack - u.tempAttack);
			u.tempAttack = 0;
		}

		u.movesLeft = u.moveRange;
	}

	public static final void initUnit(Unit u) {
		// Weapon is added first, so it takes slot 0; auxItem2 comes before auxItem, and ids from
		// 41 go to perks.
		u.hp = u.maxHp;
		u.movesLeft = u.moveRange;
		u.updateName();
		u.setJobName(u.jobId);
		updateCategory(u);
		u.addItem(u.weaponId);
		if (u.auxItem2 >= 41) {
			u.addPerk(u.auxItem2);
		} else {
			u.addItem(u.auxItem2);
		}

		if (u.auxItem >= 41) {
			u.addPerk(u.auxItem);
		} else {
			u.addItem(u.auxItem);
		}

		// A weapon the job cannot use is unequipped, though its entry stays in itemSlots.
		if (!u.hasActionBit(getBitFor(u.weaponId))) {
			u.weaponId = 0;
		}

		updateSprite(u);
		updatePixels(u);
	}

	public final boolean isBoss() {
		if (this.typeId != 110 && this.typeId != 152) {
			// Type ids 90 to 100 and 110 count.
			return this.typeId >= 90 && this.typeId <= 100;
		}
		return true;
	}

	public final void updateName() {
		// The text id depends on the typeId range: typeId 3 reads text 135, and 97 reads 145 + 1 =
		// 146. From 20 to 69, the name also depends on GameCanvas.stage at the time of the call.
		if (this.typeId < 9) {
			this.displayName = TextTable.getText(132 + this.typeId);
		} else if (this.typeId < 20) {
			this.displayName = TextTable.getText(141);
		} else if (this.typeId < 70) {
			if (GameCanvas.stage == 0) {
				this.displayName = TextTable.getText(142);
			} else if (GameCanvas.stage == 7) {
				this.displayName = TextTable.getText(166 + this.weaponId);
			} else {
				this.displayName = TextTable.getText(144);
			}
		} else if (this.typeId < 90) {
			this.displayName = TextTable.getText(144);
		} else if (this.typeId <= 100) {
			this.displayName = TextTable.getText(145 + (this.typeId - 96));
		} else if (this.typeId == 101) {
			this.displayName = TextTable.getText(150);
		} else if (this.typeId == 102) {
			this.displayName = TextTable.getText(151);
		} else if (this.typeId == 103) {
			this.displayName = TextTable.getText(152);
		} else if (this.typeId == 104) {
			this.displayName = TextTable.getText(153);
		} else if (this.typeId < 140) {
			this.displayName = TextTable.getText(143);
		} else if (this.typeId < 160) {
			this.displayName = TextTable.getText(166 + this.weaponId);
		}
	}

	public final void setJobName(int jobId) {
		// Job 0 reads text 154, and job 12 reads text 166.
		this.jobName = TextTable.getText(154 + jobId);
	}

	/**
	 * Every case sets iconIndex, but category is set only for types 0, 19, 97, 98 and 100, so
	 * others keep what they had. Types 101 to 104 get icon 6 or 7 at random.
	 */
	public static final void updateCategory(Unit u) {
		byte icon;
		switch (u.typeId) {
		case 0:
			u.category = 0;
			icon = 0;
			u.iconIndex = icon;
			return;
		case 1:
			icon = 3;
			u.iconIndex = icon;
			return;
		case 2:
			icon = 8;
			u.iconIndex = icon;
			return;
		case 3:
			icon = 1;
			u.iconIndex = icon;
			return;
		case 4:
			icon = 9;
			u.iconIndex = icon;
			return;
		case 5:
			icon = 2;
			u.iconIndex = icon;
			return;
		case 6:
			icon = 10;
			u.iconIndex = icon;
			return;
		case 7:
			icon = 11;
			u.iconIndex = icon;
			return;
		case 8:
			icon = 12;
			u.iconIndex = icon;
			return;
		case 101:
		case 102:
		case 103:
		case 104:
			icon = (byte) GameCanvas.randomRange(6, 7);
			u.iconIndex = icon;
			return;
		case 97:
			u.category = 4;
			icon = 5;
			u.iconIndex = icon;
			return;
		case 98:
			u.category = 3;
			icon = 5;
			u.iconIndex = icon;
			return;
		case 100:
			u.category = 5;
			icon = 4;
			u.iconIndex = icon;
			return;
		default:
			if (u.typeId < 20) {
				icon = 1;
				if (u.typeId == 19) { // barrier
					u.category = 1;
				}
			} else if (u.typeId < 50) {
				icon = 7;
			} else if (u.typeId < 70) {
				icon = 6;
			} else if (u.typeId < 80) {
				icon = 7;
			} else if (u.typeId < 90) {
				icon = 6;
			} else {
				icon = 7;
			}

			u.iconIndex = icon;
		}
	}

	/** Weapon class bit of an item id, matched against the action mask. */
	public static final byte getBitFor(byte id) {
		// Ranges: 1-9 give 1, 10-15 give 2, 16-21 give 4, 22-28 give 8, 29-35 give 16, 36-40 give
		// 32, 41-56 give 64, and anything else gives -1.
		if (id <= 0) {
			return -1;
		} else if (id <= 9) {
			return 1;
		} else if (id <= 15) {
			return 2;
		} else if (id <= 21) {
			return 4;
		} else if (id <= 28) {
			return 8;
		} else if (id <= 35) {
			return 16;
		} else if (id <= 40) {
			return 32;
		} else {
			return (byte) (id <= 56 ? 64 : -1);
		}
	}

	public static final void updateSprite(Unit u) {
		byte type = getBitFor(u.weaponId);
		// The mask comes from the job, not from the stored actionMask. Only class bits 1, 2 and 4
		// get a sprite; tier 2 picks the alternate one.
		if ((getActionMask(u.jobId) & type) == 0) {
			u.sprite = null;
			return;
		}

		switch (type) {
		case 1:
			if (u.tier == 2) {
				u.sprite = GameCanvas.weaponSprites[3];
			} else {
				u.sprite = GameCanvas.weaponSprites[2];
			}
			
			if (u.jobId == 8 || u.jobId == 12) {
				u.portrait = GameCanvas.portraits[1];
				break;
			}
			
			u.portrait = GameCanvas.portraits[0];
			break;
		case 2:
			if (u.tier == 2) {
				u.sprite = GameCanvas.weaponSprites[5];
			} else {
				u.sprite = GameCanvas.weaponSprites[4];
			}
			
			// For bits 2 and 4, the portrait is left as it was unless the job matches.
			if (u.jobId == 8 || u.jobId == 12) {
				u.portrait = GameCanvas.portraits[2];
			}
			break;
		case 4:
			if (u.tier == 2) {
				u.sprite = GameCanvas.weaponSprites[1];
			} else {
				u.sprite = GameCanvas.weaponSprites[0];
			}
			
			if (u.jobId == 5 || u.jobId == 9) {
				u.portrait = GameCanvas.portraits[3];
			}
			break;
		default:
			u.sprite = null;
		}

	}

	public static final int getTypeIndex(Unit u) {
		// Type 100 gives 6 whatever its job. Jobs are paired base with promoted, like 5 with 9,
		// and any other job gives -1.
		if (u.typeId == 100) {
			return 6;
		} else {
			switch (u.jobId) {
			case 0:
			case 2:
			case 3:
				return 0;
			case 1:
			case 4:
				return 1;
			case 5:
			case 9:
				return 2;
			case 6:
			case 10:
				return 3;
			case 7:
			case 11:
				return 4;
			case 8:
			case 12:
				return 5;
			default:
				return -1;
			}
		}
	}

	public static final void updatePixels(Unit u) {
		u.pixelX = u.gridX * 16;
		u.pixelY = u.gridY * 16;
	}

	/**
	 * Example: attack 12 with item 3 (power 12) gives 24, or 48 when doubled.
	 */
	public static final int getAttackPower(Unit u, boolean showDouble) {
		if (u.weaponId == 0) {
			return 0;
		} else {
			int power = u.attack + getPower(u.weaponId);
			if (showDouble) {
				power *= 2;
			}

			return power;
		}
	}

	public static final int getDefensePower(Unit u, boolean showDouble) {
		if (u.weaponId == 0) {
			return 0;
		} else if (getBitFor(u.weaponId) == 32) {
			int power = u.magic + 10;
			if (showDouble) {
				power *= 2;
			}

			return power;
		} else {
			int power = u.magic + getPower(u.weaponId) + getZeroBonus();
			if (showDouble) {
				power *= 2;
			}

			return power;
		}
	}

	public static final int getOutgoingDamage(Unit u, boolean showDouble) {
		int damage;
		// Both calls pass false, so showDouble does not change the result.
		switch (u.getWeaponType()) {
		case 0:
		case 1:
			damage = getAttackPower(u, false);
			break;
		case 2:
			damage = getDefensePower(u, false);
			break;
		default:
			damage = getDefensePower(u, false);
		}

		return damage;
	}

	public static final int getHitRate(Unit u) {
		// Item 19 adds 10. getDamageDealt subtracts this value of the defender.
		return u.accuracy + getWallBonus(u);
	}

	public static final int getEvadeRate(Unit u) {
		return (u.magic >> 1) + getZeroBonus();
	}

	public static final int getDefenseRate(Unit u) {
		// Example: defense 5, item 4 (armor 20) and experience 30 give 5 + 20 + 3 = 28. A rate of
		// exactly 100 stays 100, any higher rate becomes 99, and tier 2 units with 10 or less drop
		// to 0.
		int rate = u.defense + getArmor(u.weaponId) + getExperienceBonus(u)
				+ getZeroBonus();
		if (rate > 100) {
			rate = 99;
		}

		if (u.tier == 2 && rate <= 10) {
			rate = 0;
		}

		return rate;
	}

	public static final int getMagicRate(Unit u) {
		// Example: defense 8 and item 1 (accuracy 70) give 24 + 70 = 94, capped at 200.
		int rate = u.defense * 3 + getAccuracy(u.weaponId)
				+ getExperienceBonus(u) + getZeroBonus();
		if (rate > 200) {
			rate = 200;
		}

		return rate;
	}

	public static final int getSpeedValue(Unit u) {
		// Subtracts itemTable column 5 of the weapon: speed 9 with item 1 gives 5.
		return u.speed - getDefenseBonus(u.weaponId);
	}

	public static final int getDodgeRate(Unit u) {
		// Terrain comes from the unit's current tile, and the result is kept between 0 and 200.
		int rate = getSpeedValue(u) * 2 + u.luck
				+ GameCanvas.terrainBonus(GameCanvas.tileAt(u.gridX, u.gridY));
		if (rate > 200) {
			rate = 200;
		}

		if (rate <= 0) {
			rate = 0;
		}

		return rate;
	}

	public static final boolean canAttackTwice(Unit att, Unit def) {
		if (att == null) {
			return false;
		} else if (def == null) {
			return false;
		} else {
			// Example: speed values 10 and 5 differ by exactly 5, which is enough.
			return getSpeedValue(att) - getSpeedValue(def) >= 5;
		}
	}

	public static final int getHitChance(Unit att, Unit def) {
		if (att == null) {
			return -1;
		} else if (def == null) {
			return -1;
		} else {
			// Example: magic rate 94 against dodge 40 gives 54, kept between 0 and 100.
			int chance = getMagicRate(att) - getDodgeRate(def);
			if (chance >= 100) {
				chance = 100;
			}

			if (chance <= 0) {
				chance = 0;
			}

			return chance;
		}
	}

	public static final int getDamageDealt(Unit att, Unit def, boolean showDouble) {
		if (att == null) {
			return -1;
		} else if (def == null) {
			return -1;
		} else {
			// At least 1, even for a unit with no weapon, whose attack power is 0.
			int damage = getAttackPower(att, showDouble) - getHitRate(def);
			if (damage <= 0) {
				damage = 1;
			}

			return damage;
		}
	}

	public static final int getCounterDamage(Unit att, Unit def,
			boolean showDouble) {
		if (att == null) {
			return -1;
		} else if (def == null) {
			return -1;
		} else {
			// Not below 0, and a defender of type 100 always takes 0.
			int damage = getDefensePower(att, showDouble) - getEvadeRate(def);
			if (damage <= 0) {
				damage = 0;
			}

			if (def.typeId == 100) {
				damage = 0;
			}

			return damage;
		}
	}

	/**
	 * Negative means damage to def, positive the amount for ids 36 to 40 (magic + 10). Types 100
	 * and 98 cap the loss at 10 and 20: -25 against type 98 becomes -20.
	 */
	public static final int getRetaliation(Unit att, Unit def,
			boolean showDouble) {
		if (att == null) {
			return -1;
		} else if (def == null) {
			return -1;
		} else {
			int weaponType = att.getWeaponType();
			int result = 0;
			switch (weaponType) {
			case 0:
			case 1:
				result = -getDamageDealt(att, def, showDouble);
				break;
			case 2:
				result = att.magic + 10;
				if (showDouble) {
					result *= 2;
				}
				break;
			default:
				result = -getCounterDamage(att, def, showDouble);
			}

			if (def.typeId == 100 && result < -10) {
				result = -10;
			}

			if (def.typeId == 98 && result < -20) {
				result = -20;
			}

			return result;
		}
	}

	public static final int getExperiencePercent(Unit attacker, Unit def, boolean isEnemyTurn) {
		// Jobs 1 and 4 return before the bow check, so they always get exactly 15.
		if (attacker.jobId == 1 || attacker.jobId == 4) {
			return 15;
		}

		int percent;
		if (!isEnemyTurn) {
			// Indexed by level+1, so level 0 gets 15 and level 19 gets 0; any level past that
			// falls to the default of 1.
			switch (attacker.level + 1) {
			case 1:
				percent = 15;
				break;
			case 2:
				percent = 13;
				break;
			case 3:
				percent = 11;
				break;
			case 4:
				percent = 10;
				break;
			case 5:
				percent = 8;
				break;
			case 6:
				percent = 8;
				break;
			case 7:
				percent = 7;
				break;
			case 8:
				percent = 7;
				break;
			case 9:
				percent = 6;
				break;
			case 10:
				percent = 5;
				break;
			case 11:
				percent = 4;
				break;
			case 12:
				percent = 3;
				break;
			case 13:
				percent = 1;
				break;
			case 14:
				percent = 1;
				break;
			case 15:
				percent = 1;
				break;
			case 16:
				percent = 1;
				break;
			case 17:
				percent = 0;
				break;
			case 18:
				percent = 0;
				break;
			case 19:
				percent = 0;
				break;
			case 20:
				percent = 0;
				break;
			default:
				percent = 1;
			}
		} else if (def.isBoss()) {
			// Example: boss level 8 against attacker level 4 gives 50 + 20 = 70; the result is
			// kept between 30 and 100.
			percent = Math.max(50 + 5 * 
			(def.level - attacker.level), 30);
			if (percent > 100) {
				percent = 100;
			}
		} else {
			int diff = def.level - attacker.level;
			if (diff >= 0) {
				percent = Math.max(30 + 5 * (def.level - attacker.level), 10);
			} else {
				// A lower-level target loses 10 per level: level 3 against 6 gives 0, raised to
				// 10.
				percent = Math.max(30 + 10 * (def.level - attacker.level), 10);
			}

			if (percent > 100) {
				percent = 100;
			}
		}

		// Weapon 7 doubles the result after the cap, so this can reach 200.
		if (attacker.isBow()) {
			percent *= 2;
		}

		return percent;
	}

	public static final int getZeroBonus() {
		return 0;
	}

	public static final int getExperienceBonus(Unit u) {
		// Example: 57 experience gives 5, capped at 99.
		int bonus = u.experience / 10;
		if (bonus >= 99) {
			bonus = 99;
		}

		return bonus;
	}

	public static final int getWallBonus(Unit u) {
		int bonus = 0;
		if (u.weaponId == 19) {
			bonus = 10;
		}

		return bonus;
	}

	/**
	 * In-place heapsort of unitSlots by ascending pixelY; allUnits is untouched. Equal y values
	 * may change order. rebuildSlots must have run first, since this assumes a non-null array
	 * without null entries.
	 */
	public static final void sortByY() {
		int len = unitSlots.length;

		for (int i = len / 2 - 1; i >= 0; --i) {
			siftDown(i, len - 1);
		}

		for (int i = len - 1; i > 0; --i) {
			Unit temp = unitSlots[0];
			unitSlots[0] = unitSlots[i];
			unitSlots[i] = temp;
			siftDown(0, i - 1);
		}

	}

	/**
	 * len is the last index to include, not a count. The heap keeps the largest pixelY at the root
	 * so that sortByY can swap it to the end.
	 */
	public static final void siftDown(int start, int len) {
		int sub = start;
		Unit temp = unitSlots[start];

		for (int i = 2 * sub + 1; i <= len; i = 2 * i + 1) {
			if (i < len && unitSlots[i].pixelY < unitSlots[i + 1].pixelY) {
				++i;
			}

			if (temp.pixelY >= unitSlots[i].pixelY) {
				break;
			}

			unitSlots[sub] = unitSlots[i];
			sub = i;
		}

		unitSlots[sub] = temp;
	}

	/**
	 * The table is built anew on each call. isPlayer always takes row 0; otherwise jobs 0 to 9
	 * pick a row, and any other job returns null. Each returned entry is a fresh {id, uses} array.
	 */
	public static final Vector getAllowedActions(byte jobId, boolean isPlayer) {
		byte[][] allowedActions = {
				{8, 14, 20, 27, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53},
				{41, 1, 10, 16, 22},
				{41, 1, 2, 10, 13, 16, 17, 22, 23, 29, 36},
				{41, 42, 1, 2, 3, 10, 11, 13, 16, 17, 18, 22, 23, 24, 29, 30, 36},
				{41, 42, 1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24, 26, 29, 30, 31, 32, 36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 36, 37} 
		};
		byte[] rows = null;
		if (isPlayer) {
			rows = allowedActions[0];
		} else {
			switch (jobId) {
			case 0:
				rows = allowedActions[1];
				break;
			case 1:
				rows = allowedActions[2];
				break;
			case 2:
				rows = allowedActions[3];
				break;
			case 3:
				rows = allowedActions[4];
				break;
			case 4:
			case 5:
				rows = allowedActions[5];
				break;
			case 6:
			case 7:
				rows = allowedActions[6];
				break;
			case 8:
			case 9:
				rows = allowedActions[7];
			}
		}

		if (rows == null) {
			return null;
		} else {
			Vector entries = new Vector(rows.length);
			byte[] entry = null;

			for (int i = 0; i < rows.length; ++i) {
				entry = new byte[2];
				entry[0] = rows[i];
				entry[1] = (byte) getUses(rows[i]);
				entries.addElement(entry);
			}

			return entries;
		}
	}

	public static final void resetAll(boolean full) {
		// Only a full reset clears the roster, the store and gold; the four references are cleared
		// either way.
		if (full) {
			allUnits.removeAllElements();
			unitSlots = null;
			storeItems.removeAllElements();
			gold = 3000;
		}

		focus = null;
		homeUnit = null;
		selected = null;
		reserve = null;
		System.gc();
	}

	public static final int scoreTile(Unit actor, int x, int y) {
		if (actor == null) {
			return 0;
		} else {
			int total = 0;
			Unit u = null;
			int dist = 0;
			int len = allUnits.size();

			for (int i = 0; i < len; ++i) {
				u = (Unit) allUnits.elementAt(i);
				if (u.side == 0 && u.active) {
					// Manhattan distance; only active side-0 units within 5 tiles count. Example:
					// a friendly unit of power 100 at distance 2 adds 96, and a hostile one of
					// power 80 at distance 3 subtracts 74.
					dist = Math.abs(u.gridX - x) + Math.abs(u.gridY - y);
					if (dist <= 5) {
						int power = getTotalPower(u);
						if (GameCanvas.isFriendly(actor, u)) {
							total += power - dist * 2;
						} else {
							total += -power + dist * 2;
						}
					}
				}
			}

			// Tiles of type 6 and 7 add a fixed 15 and 25.
			if (GameCanvas.tileAt(x, y) == 6) {
				total += 15;
			}

			if (GameCanvas.tileAt(x, y) == 7) {
				total += 25;
			}

			return total;
		}
	}

	public static final int getTotalPower(Unit u) {
		int hp = u.maxHp;
		int damage = calcDamage(u);
		int physical = calcPhysicalPower(u);
		int magical = calcMagicPower(u);
		// maxHp and moveRange add directly to the three derived parts.
		return hp + damage + physical + magical + u.moveRange;
	}

	private static final int calcDamage(Unit u) {
		int dmg = getOutgoingDamage(u, false);
		byte wt = (byte) u.getWeaponType();
		// Weapon type 2 (ids 36-40) contributes no damage score.
		if (wt == 2) {
			return 0;
		} else {
			// Example: damage 20 with magic rate 94 gives 60*97/100 = 58. A speed value of 5 makes
			// 58*105/100 = 60, and a defense rate of 28 then gives 60*128/100 = 76.
			dmg = dmg * 3 * (50 + getMagicRate(u) / 2) / 100;
			dmg = dmg * (100 + getSpeedValue(u)) / 100;
			if (wt >= 3 && wt <= 9) {
				dmg = dmg * 12 / 10;
			}

			if (u.isHealingItem(u.weaponId)) {
				dmg = dmg * 15 / 10;
			}

			if (u.isHealer()) {
				dmg = dmg * 13 / 10;
			}

			dmg = dmg * (100 + getDefenseRate(u)) / 100;
			return dmg;
		}
	}

	private static final int calcPhysicalPower(Unit u) {
		// Example: hit rate 16 gives 48; dodge 40 scales it to 48*120/100 = 57, and speed value 5
		// to 59.
		int power = getHitRate(u) * 3;
		power = power * (100 + getDodgeRate(u) / 2) / 100;
		power = power * (100 + getSpeedValue(u)) / 100;
		return power;
	}

	private static final int calcMagicPower(Unit u) {
		// Same scaling as calcPhysicalPower, but starting from the evade rate, which is half of
		// magic.
		int power = getEvadeRate(u) * 3;
		power = power * (100 + getDodgeRate(u) / 2) / 100;
		power = power * (100 + getSpeedValue(u)) / 100;
		return power;
	}

}
