package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Loads scenario files and keeps their named objects, entries and offset values.
public class ScenarioLoader{
	private ChainList tiles;
	private GameHost game;
	private SoundFactory resources;
	private ResourceSource pathResolver;
	private KeyedList objects;
	private KeyedList entries;
	private KeyedList extras;

	public ScenarioLoader(GameHost game, SoundFactory resources, ResourceSource pathResolver) {
		this.game = game;
		this.resources = resources;
		this.pathResolver = pathResolver;
		this.tiles = new ChainList();
		this.objects = new KeyedList();
		this.entries = new KeyedList();
		this.extras = new KeyedList();
	}

	// Loads the scenario at path. With mirrored set, the original offsets
	// are stored and each child's x offset is mirrored inside its parent.
	// Nothing is added if any of the loaded names already exists.
	public final void loadScenario(String path, String[] originalNames, String[] editorNames, boolean mirrored) throws IOException{
		SceneLoader sceneLoader = new SceneLoader();
		// The path must contain the separator. Otherwise lastIndexOf gives -1 and substring
		// throws.
		String basePath = path.substring(0, path.lastIndexOf(pathResolver.getSeparator()));

		ChunkReader resourceReader;
		ObjectReader entityFactory;
		if (mirrored) {
			resourceReader = new MirroredResourceReader(game, resources, pathResolver, basePath);
			entityFactory = new MirroredObjectReader();
		} else {
			resourceReader = new ResourceReader(game, resources, pathResolver, basePath);
			entityFactory = new EntityReader();
		}

		InputStream input = pathResolver.open(path, (byte) -1);
		try {
			sceneLoader.load(input, resourceReader, entityFactory);
		} finally {
			input.close();
		}
		if (originalNames != null) {
			sceneLoader.remap(originalNames, editorNames);
		}

		if (mirrored) {
			String[] names1 = sceneLoader.keys();
			// Stores each object's offsetX before the mirroring below changes it.
			for (int j = 0; j != names1.length; j++) {
				ShortValue layoutProps = new ShortValue();
				layoutProps.value = sceneLoader.get(names1[j]).offsetX;
				extras.add(layoutProps, names1[j]);
			}

			// Depth-first walk without recursion; ends holds the node at
			// which each open sibling ring stops.
			ChainList pending = new ChainList();
			ChainList ends = new ChainList();
			int ancestorLeft = 0;
			int ancestorRight = 0;
			Node root;
			// The walk runs only when root has children. The ancestor bounds stay 0 while root's
			// own children are done.
			if ((root = sceneLoader.get("root")).firstChild != null) {
				pending.addLast(root);
				ends.addLast(root.next);
			}
			while (pending.size() != 0) {
				Node current;
				// Reaching the node recorded in ends means that sibling ring is finished, so its
				// marker is dropped.
				if ((current = (Node) pending.removeLast()) == ends.getLast()) {
					ends.removeLast();
					continue;
				}
				pending.addLast(current.next);
				if (current.firstChild != null) {
					Node terminal;
					Node siblingEnd;
					siblingEnd = (terminal = current.firstChild).next;
					pending.addLast(siblingEnd);
					ends.addLast(terminal);
					if (current != root) {
						long box;
						// getBounds packs the left edge in bits 48 to 63 and the right edge in
						// bits 16 to 31, each read unsigned.
						ancestorLeft = (int) ((box = current.getBounds()) >> 48 & 0xFFFF);
						ancestorRight = (int) (box >> 16 & 0xFFFF);
					}
					while (siblingEnd != terminal) {
						long box1;
						int editorLeft = (int) ((box1 = siblingEnd.getBounds()) >> 48 & 0xFFFF);
						// The new offset is -offset + parentRight - childRight + 2 * (parentLeft -
						// childLeft), cut to a short. With offset 10, parent 0..100 and child
						// 20..40, it stays 10.
						siblingEnd.offsetX = (short) (-siblingEnd.offsetX + ancestorRight - (int) (box1 >> 16 & 0xFFFF) + ((ancestorLeft - editorLeft) << 1));
						siblingEnd = siblingEnd.next;
					}
				}
			}
		}

		String[] names = sceneLoader.keys();
		for (int i = 0; i != names.length; i++) {
			// One clashing name skips adding any object. The offsets stored above stay in extras
			// even then.
			if (objects.indexOf(names[i]) != -1) {
				return;
			}
		}
		for (int i = 0; i != names.length; i++) {
			objects.add(sceneLoader.get(names[i]), names[i]);
		}
	}

	// Copies the source's objects and offset values into this loader.
	public final void copyAllFrom(ScenarioLoader source) {
		// Names are gathered in key order before any object is added.
		String[] names = new String[source.objects.size()];
		ListCursor walker = source.objects.keyCursor();
		for (int i = source.objects.size(); i != 0; i--) {
			names[source.objects.size() - i] = (String) walker.value();
			walker.moveNext();
		}
		for (int i = 0; i != names.length; i++) {
			putObject(source.getObject(names[i]), names[i]);
		}
		ListCursor keys = source.extras.keyCursor();
		ListCursor items = source.extras.valueCursor();
		for (int i = source.extras.size(); i != 0; i--) {
			extras.add(items.value(), (String) keys.value());
			keys.moveNext();
			items.moveNext();
		}
	}

	public final void copyEntriesFrom(ScenarioLoader source) {
		ListCursor keys = source.entries.keyCursor();
		ListCursor items = source.entries.valueCursor();
		for (int i = source.entries.size(); i != 0; i--) {
			entries.add(items.value(), (String) keys.value());
			keys.moveNext();
			items.moveNext();
		}
	}

	// Adds an empty entry under the name and returns the list's result.
	public final boolean addEntry(String name) {
		return entries.add(new LayoutGroup(), name);
	}

	public final LayoutGroup getEntry(String name) {
		return (LayoutGroup) entries.get(name);
	}

	public final void setTiles(ChainList tiles) {
		this.tiles = tiles;
	}

	public final ChainList getTiles() {
		return tiles;
	}

	public final void putObject(Node root, String name) {
		objects.add(root, name);
	}

	public final Node getObject(String name) {
		return (Node) objects.get(name);
	}

	final KeyedList getExtras() {
		return extras;
	}

	final void relayoutEntries() {
		// Lays out each entry's members again at the group's current offsets.
		ListCursor cursor = entries.valueCursor();
		for (int i = entries.size(); i != 0; i--) {
			((LayoutGroup) cursor.value()).updateLayout();
			cursor.moveNext();
		}
	}

	private ScenarioLoader() {
	}

	// The pilot's terrain rank plus the active mech's, as 16.16 fixed point.
	public static int getTerrainRank(Unit u, int i) {
		// + binds tighter than <<, so the sum is shifted. Ranks 3 and 2 give 5 << 16.
		return Database.getPilot(u.pilot.speciesId).skillIds[i] + u.forms[u.activeIndex].terrainRanks[i] << 16;
	}

	// Maps a unit's stat to a fixed-point multiplier between 0.4 and 1.1.
	public static int getTerrainFactor(Unit u, int tier) {
		int stat;
		// Stats are whole numbers: 1 or less gives 0.4, up to 3 gives 0.8 and up to 5 gives 0.9.
		// Exactly 6 gives 1.0 and 7 or more gives 1.1.
		if ((stat = getTerrainRank(u, tier)) <= 65536) {
			return 26214;
		} else if (stat <= 196608) {
			return 52428;
		} else if (stat <= 327680) {
			return 58982;
		} else if (stat == 393216) {
			return 65536;
		} else {
			return 72089;
		}
	}

	// Fixed-point chance, clamped to 0..1, that the attacker's weapon hits the target.
	public static int computeHitChance(Unit attacker, int attackerX, int attackerY, Unit target, Weapon weapon, TileMap map, int reaction) {
		// Order matters: attacker bit 4 wins over target bit 8.
		if (attacker.status.side == target.status.side && weapon.kind == 15) {
			return 65536;
		}
		if ((attacker.status.skillFlags & 4) != 0) {
			return 65536;
		}
		if ((target.status.skillFlags & 8) != 0) {
			return 0;
		}
		if ((attacker.status.skillFlags & 2048) != 0 && !attacker.status.moved) {
			return 65536;
		}

		// Without a given cell, measure from the attacker's current one.
		if (attackerX == -1 || attackerY == -1) {
			attackerX = attacker.status.x;
			attackerY = attacker.status.y;
		}
		// Location 0 when movementMode is 0. Otherwise it is 2 if the tile's high nibble is 1,
		// else 1. It uses the attacker's current cell, not the given one.
		int attackerLoc = attacker.status.movementMode == 0 ? 0 : (map.tileAt(attacker.status.x, attacker.status.y) & 240) == 16 ? 2 : 1;
		int targetLoc = target.status.movementMode == 0 ? 0 : (map.tileAt(target.status.x, target.status.y) & 240) == 16 ? 2 : 1;
		Pilot attackerPet = attacker.pilot;
		Pilot targetPet = target.pilot;
		int power = GameUtil.multiplyFixed(9175040 + attackerPet.getHit() / 2, getTerrainFactor(attacker, attackerLoc)) + GameUtil.multiplyFixed(weapon.getHitBonus(), 6553600);
		if ((attacker.status.skillFlags & 2) != 0) {
			power += 1966080;
		}
		int defense = GameUtil.multiplyFixed((targetPet.evade / 2 + (target.getSpeed() << 16)), getTerrainFactor(target, targetLoc));
		if ((target.status.skillFlags & 2) != 0) {
			defense += 1966080;
		}
		// Each tile of distance costs 3 points. Distance 2 adds 9, and beyond 5 it subtracts.
		int position = (5 - target.manhattanDistance(attackerX, attackerY)) * 3 << 16;
		int result = (power - defense) + position - getTerrainRank(target, targetLoc);
		for (int slot = 0; slot != attacker.equipped.length; slot++) {
			if (attacker.equipped[slot] != -1) {
				result += Database.getItem(attacker.equipped[slot]).accuracyBonus << 16;
			}
		}
		// Divides by 100.0, so 50 points become 0.5.
		int clamped = GameUtil.divideFixed(result, 6553600);
		if (reaction == 2) {
			// Reaction 2 (evade) halves the chance before clamping.
			clamped >>= 1;
		}
		if (clamped < 0) {
			clamped = 0;
		} else if (clamped > 65536) {
			clamped = 65536;
		}
		return clamped;
	}

	// Fixed-point critical chance from the pilots' stat difference and the weapon; never negative.
	public static int computeCritChance(Unit attacker, Unit target, Weapon weapon) {
		// A same-side weapon of kind 15 gets no bonus here, though computeHitChance gives it a sure
		// hit.
		if (attacker.status.side == target.status.side && weapon.kind == 15) {
			return 0;
		}
		if ((attacker.status.skillFlags & 2048) != 0 && !attacker.status.moved) {
			return 65536;
		}
		// Each 1000 luck difference adds 1.0, and a flat 0.15 is added.
		int chance = GameUtil.divideFixed((attacker.pilot.getDefense() - target.pilot.getDefense()), 65536000) + weapon.getCritBonus() + GameUtil.divideFixed(983040, 6553600);
		if (chance < 0) {
			return 0;
		}
		return chance;
	}

	// Damage of the attacker's weapon on the target; negative for a weapon of
	// kind 15 used on the same side.
	public static int computeDamage(Unit attacker, int attackerX, int attackerY, Unit target, Weapon weapon, TileMap map, int reaction, boolean critical) {
		Pilot attackerPet = attacker.pilot;
		Pilot targetPet = target.pilot;
		int targetLoc = target.status.movementMode == 0 ? 0 : (map.tileAt(target.status.x, target.status.y) & 240) == 16 ? 2 : 1;
		short level = attackerPet.level;
		int power;
		if (Database.getWeapon(weapon.kind).attackType == 0) {
			power = level + GameUtil.fixedToShort(attackerPet.getMelee());
		} else {
			power = level + GameUtil.fixedToShort(attackerPet.getSpAttack());
		}
		// Whole-number math: power 100 with 80 gives 100 * 80 / 200 = 40.
		int damage = (weapon.totalPower() >> 16) * power / 200;
		int affinity;
		switch (Database.getWeapon(weapon.kind).terrainRanks[targetLoc]) {
		case 0:
			affinity = 26214;
			break;

		case 1:
			affinity = 52428;
			break;

		case 2:
			affinity = 58982;
			break;

		case 3:
			affinity = 65536;
			break;

		case 4:
			affinity = 72089;
			break;

		// A terrain rank outside 0 to 4 makes the affinity 0.
		default:
			affinity = 0;
			break;
		}
		// Affinity is turned into whole tenths here, and the division by 10 below removes that
		// factor.
		damage *= GameUtil.fixedToShort(GameUtil.multiplyFixed(655360, affinity));
		if (critical) {
			// Scaled before the division by 10 to keep precision.
			damage = damage * 5 / 4;
		}
		damage /= 10;
		int guard = GameUtil.fixedToShort(targetPet.getSpDefense()) + targetPet.level;
		int defense;
		if (Database.getWeapon(weapon.kind).effect == 6) {
			defense = 0;
		} else {
			defense = target.getDefense();
			// Bit 33554432 takes precedence over 16777216.
			if ((target.status.conditionFlags & 33554432) != 0) {
				defense -= 400;
			} else if ((target.status.conditionFlags & 16777216) != 0) {
				defense -= 200;
			}
			if (defense < 0) {
				defense = 0;
			}
		}
		// Evaluated left to right in integers: defense * guard / 200, then times the target's
		// factor in tenths, then / 10.
		damage -= defense * guard / 200 * GameUtil.fixedToShort(GameUtil.multiplyFixed(655360, getTerrainFactor(target, targetLoc))) / 10;
		boolean healing = (attacker.status.side == target.status.side && weapon.kind == 15);
		// Healing skips every multiplier and clamp. A negative damage flips to a positive result.
		if (healing) {
			damage = -damage;
		} else {
			// Bit 64 wins over bit 1: times 2.5, not 2.
			if ((attacker.status.skillFlags & 64) != 0) {
				damage = damage * 5 / 2;
			} else if ((attacker.status.skillFlags & 1) != 0) {
				damage <<= 1;
			}
			if ((target.status.skillFlags & 512) != 0) {
				damage >>= 2;
			}
			if (reaction == 1) {
				damage >>= 1;
			}
			if (target.countItemsWithFlag(2) != 0 && Database.getWeapon(weapon.kind).spawnY == 1) {
				damage -= 500;
			}
			// The clamp comes after every reduction, so the 500 cut never goes below 10.
			if (damage > 99999) {
				damage = 99999;
			}
			if (damage < 10) {
				damage = 10;
			}
			// This attacker leaves the target at least 10 HP.
			if ((attacker.status.skillFlags & 1024) != 0 && damage >= target.hp) {
				// A target with 8 HP takes 0.
				int floor = target.hp - 10;
				damage = Math.max(floor, 0);
			}
		}
		return damage;
	}
}
