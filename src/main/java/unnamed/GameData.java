/*
 * Holds the campaign state as linked lists of units, pilots and stored weapons, plus money, turn
 * count, stage and an int flag array, and moves it to and from data streams. save and load share
 * one byte layout. Pilots come before units, and each unit's pilot is stored afterwards as an
 * index into the pilot list, so links are rebuilt only after both lists exist. releaseAll walks
 * all three lists to restore units, pilots and weapons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saved game state: units, their pilots, stored weapons, money, total turns and flags.
 */
public final class GameData {
   public ChainList units;
   public ChainList pilots;
   public ChainList storedWeapons;
   /**
    * Sized to the item registry at construction; load replaces it with an array of the stored
    * length, which may differ.
    */
   public int[] flags;
   public int money;
   public int totalTurns;
   /**
    * Starts at 1 and is saved as a single byte.
    */
   public byte stage;

   public GameData() {
      this.units = new ChainList();
      this.pilots = new ChainList();
      this.storedWeapons = new ChainList();
      this.flags = new int[Database.itemRegistry.items.size()];
      this.stage = 1;
   }

   /**
    * Refreshes every unit, resets every pilot and refills every weapon's ammo.
    */
   public final void releaseAll() {
      // Each list is walked from iterator() until the cursor shares the node of endIterator(); on
      // an empty list the body never runs.
      ListCursor current = this.units.iterator();

      for(ListCursor end = this.units.endIterator(); !current.sharesNode(end); current.moveNext()) {
         ((Unit)current.value()).refreshStats();
      }

      current = this.pilots.iterator();

      for(ListCursor end = this.pilots.endIterator(); !current.sharesNode(end); current.moveNext()) {
         ((Pilot)current.value()).reset();
      }

      current = this.storedWeapons.iterator();

      for(ListCursor end = this.storedWeapons.endIterator(); !current.sharesNode(end); current.moveNext()) {
         ((Weapon)current.value()).refillAmmo();
      }

   }

   /**
    * Read order must mirror save: stage, money, total turns, pilots, units, pilot
    * indices, stored weapons, flags.
    */
   public final void load(DataInputStream stream) throws IOException {
      this.stage = stream.readByte();
      this.money = stream.readInt();
      this.totalTurns = stream.readInt();
      // Each list is cleared just before its entries are read, so loading into a used instance
      // replaces its contents rather than appending to them.
      this.pilots.clear();

      for(int count = stream.readInt(); count != 0; --count) {
         Pilot pilot;
         (pilot = new Pilot()).load(stream);
         // Freshly read pilots are reset here, and units are refreshed below, so both start in the
         // state releaseAll would put them in.
         pilot.reset();
         this.pilots.addLast(pilot);
      }

      int unitCount;
      this.units.clear();

      // unitCount is kept so that the link pass below reads exactly one byte per unit.
      for(int count = unitCount = stream.readInt(); count != 0; --count) {
         Unit unit;
         (unit = new Unit()).read(stream);
         unit.refreshStats();
         this.units.addLast(unit);
      }

      // pilot index per unit, -1 for none
      for(int i = 0; i != unitCount; ++i) {
         byte petIndex;
         if((petIndex = stream.readByte()) != -1) {
            ((Unit)this.units.get(i)).setPilot((Pilot)this.pilots.get(petIndex));
         }
      }

      this.storedWeapons.clear();

      for(int count = stream.readInt(); count != 0; --count) {
         Weapon stats;
         (stats = new Weapon()).readFrom(stream);
         this.storedWeapons.addLast(stats);
      }

      int flagCount = stream.readInt();
      this.flags = new int[flagCount];

      for(int i = 0; i != flagCount; ++i) {
         this.flags[i] = stream.readInt();
      }

   }

   public final void save(DataOutputStream stream) throws IOException {
      stream.writeByte(this.stage);
      stream.writeInt(this.money);
      stream.writeInt(this.totalTurns);
      // Each list is preceded by its size, which load uses as its loop count.
      stream.writeInt(this.pilots.size());
      ListCursor end = this.pilots.endIterator();

      for(ListCursor current = this.pilots.iterator(); !current.sharesNode(end); current.moveNext()) {
         Pilot pilot = (Pilot)current.value();
         // Fields are written inline and must stay in the order Pilot.load reads them.
         stream.writeUTF(pilot.name);
         stream.writeInt(pilot.experience);
         stream.writeShort(pilot.age);
         stream.writeByte(pilot.level);
         stream.writeByte(pilot.speciesId);
         stream.writeInt(pilot.melee);
         stream.writeInt(pilot.defense);
         stream.writeInt(pilot.spAttack);
         stream.writeInt(pilot.hit);
         stream.writeInt(pilot.spDefense);
         stream.writeInt(pilot.evade);
      }

      stream.writeInt(this.units.size());
      // end is reused by the second units pass below, so it must remain the units end until that
      // pass finishes.
      end = this.units.endIterator();

      ListCursor current;
      for(current = this.units.iterator(); !current.sharesNode(end); current.moveNext()) {
         ((Unit)current.value()).write(stream);
      }

      // A second pass over the units writes all pilot indices after every unit record, matching
      // the order load reads them in.
      current = this.units.iterator();

      while(!current.sharesNode(end)) {
         // The position in pilots is written as one signed byte, so it must fit that range. Load
         // treats -1 as no pilot.
         stream.writeByte(this.pilots.indexOf(((Unit)current.value()).pilot));
         current.moveNext();
      }

      stream.writeInt(this.storedWeapons.size());
      end = this.storedWeapons.endIterator();

      for(current = this.storedWeapons.iterator(); !current.sharesNode(end); current.moveNext()) {
         ((Weapon)current.value()).writeTo(stream);
      }

      // The flag count goes first so load can size the array it reads into.
      stream.writeInt(this.flags.length);

      for(int i = 0; i != this.flags.length; ++i) {
         stream.writeInt(this.flags[i]);
      }

   }
}
